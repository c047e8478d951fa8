/*
 * Sends an app-data request for a phone number, pairing it with the stored ph_token and running
 * the HTTPS API call through doAsync tagged APPDATAINFO.
 */
package com.galdalio.clash.fragment.mine

import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class MineViewModel : PublicViewMode() {

    fun appDataInfo(phone: String) {
        // A missing token decodes as an empty string, not null.
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val request = mutableMapOf<String, String>().apply {
            put("phoneNumber", phone)
            put("phToken", phToken)
        }
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.APPDATAINFO) {
            api.appDataInfo(request)
        }
    }
}
