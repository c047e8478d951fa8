/*
 * Sends an account registration request by building the HttpApi client from NetService and handing
 * the call to the inherited doAsync, tagged HttpReqType.REGISTER.
 */
package com.galdalio.clash.act

import android.util.Log
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class RegisterAtyVM : PublicViewMode() {

    // 账户注册
    fun registerByEncryption(params: Map<String, String>) {
        Log.e("data", "register ....")
        val registerApi = NetService.getInstances().createHttps(HttpApi::class.java)

        // The API call sits inside the lambda, so it is made only when doAsync invokes it, with
        // params passed through unchanged.
        doAsync(
            reqType = HttpReqType.REGISTER,
            doInAsync = { registerApi.registerByEncryption(params) }
        )
    }
}
