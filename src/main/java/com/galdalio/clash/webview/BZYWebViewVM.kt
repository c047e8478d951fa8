/*
 * Asks the server, after a delay, for the payment status of one order, sending the stored
 * username, the stored ph_token and the given trade number.
 */
package com.galdalio.clash.webview

import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class BZYWebViewVM : BaseViewMode() {

    fun wxCheckPayStatus(outTradeNo: String) {
        val u = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        // The values are read and captured now, so MMKV changes during the delay are not seen; a
        // missing key is sent as an empty string.
        val reqParams = hashMapOf(
            "phoneNumber" to "${u}",
            "outTradeNo" to "${outTradeNo}",
            "phToken" to "${phToken}"
        )

        val apiService = NetService.getInstances().createHttps(HttpApi::class.java)
        // 延迟 2 秒查询支付状态
        doAsyncDelay(HttpReqType.APP_WX_PAY_STATUS, 2000) {
            apiService.pcPayStatus(reqParams)
        }
    }
}
