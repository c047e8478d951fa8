/*
 * Builds the parameters for the two requests the withdrawal screen makes and runs each one through
 * doAsync, tagged with its HttpReqType so the screen's observer can tell the responses apart.
 */
package com.galdalio.clash.act

import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.net.http.entity.AppDataInfoRsp
import com.galdalio.clash.net.http.entity.GetSMSCodeRsp

class ZFBTXAtyVM : PublicViewMode() {
    fun appRewardAmount(phone: String, rewardAmount: String, payAccount: String) {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        // Falls back to the default when no token is stored, so the request is still sent.
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val params = mutableMapOf(
            "phoneNumber" to phone,
            "rewardAmount" to rewardAmount,
            "payAccount" to payAccount,
            "phToken" to phToken
        )
        // The activity treats any status not tagged APPDATAINFO as the result of this withdrawal.
        doAsync(HttpReqType.APPREWARDAMOUNT) {
            api.appRewardAmount(params)
        }
    }

    fun appDataInfo(phone: String) {
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val params = mutableMapOf(
            "phoneNumber" to phone,
            "phToken" to phToken
        )
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.APPDATAINFO) {
            api.appDataInfo(params)
        }
    }

}
