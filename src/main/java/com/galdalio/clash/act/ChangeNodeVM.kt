/*
 * Builds node-request parameters from the token and username saved in the default MMKV store,
 * using the encoded-string HTTPS client. getNodes prepares the phToken/phoneNumber map.
 * getAirNodes builds the same map and sends it through doAsync to fetch airport nodes.
 */
package com.galdalio.clash.act

import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class ChangeNodeVM : PublicViewMode() {


    fun getNodes() {
        val  api = NetService.getInstances().createHttpsEncodeStr( HttpApi::class.java)
        val mmkv = com.tencent.mmkv.MMKV.defaultMMKV()!!
        val phToken = mmkv.decodeString("ph_token", "")

        val username = mmkv.decodeString("remember_username", "")

        val paramsSetting = mutableMapOf<String, String>()
        paramsSetting["phToken"] = phToken!!
        paramsSetting["phoneNumber"] = username!!

    }


    fun getAirNodes() {
        val  api = NetService.getInstances().createHttpsEncodeStr( HttpApi::class.java)
        val mmkv = com.tencent.mmkv.MMKV.defaultMMKV()!!
        // Absent keys fall back to empty strings, which are then put into the map as they are.
        val phToken = mmkv.decodeString("ph_token", "")

        val username = mmkv.decodeString("remember_username", "")

        val paramsSetting = mutableMapOf<String, String>()
        paramsSetting["phToken"] = phToken!!
        paramsSetting["phoneNumber"] = username!!
        Log.d("changeNode getAirportNode" )

        // The result is reported under GET_AIRNODES, which lets observers of the base view model
        // tell it apart from other requests.
        doAsync(HttpReqType.GET_AIRNODES) {
            api.getAirportNode(paramsSetting)
        }

    }






}
