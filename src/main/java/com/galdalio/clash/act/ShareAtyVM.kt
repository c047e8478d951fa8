/*
 * Requests app share info for a phone number together with the ph_token stored in MMKV. The call
 * runs through the inherited doAsync, tagged APPSHAREINFO, whose status ShareActivity observes.
 */
package com.galdalio.clash.act

import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class ShareAtyVM: PublicViewMode() {
    fun share(phone: String) {
        val shareApi = NetService.getInstances().createHttps(HttpApi::class.java)
        // If no token is stored, the empty default is sent as phToken.
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val param = mutableMapOf(
            "phoneNumber" to phone,
            "phToken" to phToken
        )
        doAsync(
            reqType = HttpReqType.APPSHAREINFO,
            doInAsync = { shareApi.appShareInfo(param) }
        )
    }
}
