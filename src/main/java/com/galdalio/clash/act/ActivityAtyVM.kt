/*
 * Builds the query for a paged activity list from the phone number and token saved in MMKV, then
 * runs the HTTP call through doAsync under HttpReqType.GetActivity. The two overloads send the
 * same parameters, except for the page number and moduleType.
 */
package com.galdalio.clash.act

import com.tencent.mmkv.MMKV
import com.galdalio.clash.act.MemberRechargeActivity.PageInfo
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class ActivityAtyVM : PublicViewMode() {

    /**
     * Requests page page.page, five items per page, with no moduleType.
     */
    fun getActivity(page: PageInfo) {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val params = hashMapOf(
            "phoneNumber" to username,
            "phToken" to token,
            "pageNum" to page.page.toString(),
            "pageSize" to "5",
            "clientTypeArray" to "1"
        )
        // The call is passed as a block, so doAsync decides when to run it.
        doAsync(HttpReqType.GetActivity){
            api.getActivity(params)
        }
    }

    /**
     * Always requests page 1, five items, with moduleType "home".
     */
    fun getActivity() {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val params = hashMapOf(
            "phoneNumber" to username,
            "phToken" to token,
            "pageNum" to "1",
            "pageSize" to "5",
            "clientTypeArray" to "1",
            "moduleType" to "home",
        )
        doAsync(HttpReqType.GetActivity){
            api.getActivity(params)
        }
    }
}
