/*
 * Sends the two phone-binding requests through the HTTPS client from NetService. One asks for an
 * SMS code for a number; the other submits alteration parameters built by the caller.
 */
package com.galdalio.clash.act

import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class BandphoneAtyVM : PublicViewMode() {

    fun getSMSCode(phone: String) {
        val  api = NetService.getInstances().createHttps( HttpApi::class.java)
        val params = mutableMapOf<String, String>()
        params["phoneNumber"] = phone
        // Each call goes through the base class's doAsync with its own HttpReqType, so GETSMSCODE
        // and APPDATAALTER results can be told apart.
        doAsync(HttpReqType.GETSMSCODE) {
            api.appDataSMSCode(params)
        }
    }


    fun bandPhone(params: MutableMap<String, String>) {
        val  api = NetService.getInstances().createHttps( HttpApi::class.java)
        // The caller's map is passed unchanged to appDataAlter, so the caller must supply every
        // field, including the phone number.
        doAsync(HttpReqType.APPDATAALTER){
            api.appDataAlter(params)
        }

    }




}
