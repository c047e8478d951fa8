/*
 * Login-screen view model that builds request parameter maps and passes each HTTP call to async
 * helpers inherited from PublicViewMode, tagged with an HttpReqType value. login sends the entered
 * credentials. checkLogin re-sends a token and phone number that were stored in MMKV earlier. The
 * two host lookups hand their results straight to a caller-supplied AsyncBodyCallback instead of
 * returning them.
 */
package com.galdalio.clash.vm

import com.pelvarel.vpn.common.log.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.app.MainApplication
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.listener.AsyncBodyCallback
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class LoginAtyVM : PublicViewMode() {

    fun login(
        username: String,
        password: String,
    ){
        Log.d("login.....")

        // idfa is always sent as an empty string, while oaid comes from MainApplication at call
        // time.
        val apiParams = mutableMapOf(
            "phoneNumber" to username,
            "password" to password,
            "osType" to "android",
            "idfa" to "",
            "oaid" to MainApplication.getOAID()
        )

        // the password is left out of the log
        Log.d("login params==>${apiParams - "password"}")

        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.LOGIN) {
            // The lambda returns the call's result so doAsync can deliver it under the LOGIN tag.
            return@doAsync api.login(apiParams)
        }
    }


    fun checkLogin(){
        Log.d("checkLogin.....")
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)

        // A missing key falls back to the empty-string default, so the request is still sent with
        // empty values when nothing has been stored.
        val phToken = MMKV.defaultMMKV().decodeString("ph_token","")!!
        val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username","")!!

        val apiParams = mutableMapOf(
            "phToken" to phToken,
            "phoneNumber" to phoneNumber
        )
        // the token is left out of the log
        Log.d("checkLogin params==>${apiParams - "phToken"}")

        // CheckLoginRsp is passed as the expected response type for this string-encoded call.
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN, CheckLoginRsp::class.java){
            api.checkLogin(apiParams)
        }
    }


    fun getRegisterHost(callback: AsyncBodyCallback){
        val api = NetService.getInstances()
            .createFreeBaseUrl("https://app-config.example/")

        // This uses the same GET_HOST tag as getKefuHost, so the caller can only tell the two
        // results apart through the callback it passed in.
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val registerHost = api.getRegister()
                callback.suc(registerHost)
            }catch (e: Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }


    fun getKefuHost(callback: AsyncBodyCallback){

        val api = NetService.getInstances()
            .createFreeBaseUrl("https://app-config.example/")

        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val kefuHost = api.getKefuHost()
                callback.suc(kefuHost)
            }catch (e: Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }
}
