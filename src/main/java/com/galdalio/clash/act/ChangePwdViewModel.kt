/*
 * Builds the password-change request from the phone number, both passwords, the saved ph_token and
 * a fixed osType of android, then runs the HTTPS changePwd call through doAsync.
 */
package com.galdalio.clash.act

import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class ChangePwdViewModel: PublicViewMode() {
    fun changePwd(userName:String,newPwd:String,oldPwd:String){
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        val changePwdMap= mutableMapOf<String,String>()
        val phToken = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        changePwdMap["phoneNumber"] = userName
        changePwdMap["newPassword"] = newPwd
        changePwdMap["oldPassword"] = oldPwd
        changePwdMap["phToken"] =phToken
        changePwdMap["osType"] = "android"
        // The call is passed as a lambda, so it runs only when doAsync invokes it, under the
        // CHANGE_PWD request type.
        doAsync(HttpReqType.CHANGE_PWD) { api.changePwd(changePwdMap) }
    }
}
