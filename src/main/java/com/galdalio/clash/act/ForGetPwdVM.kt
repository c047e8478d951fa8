/*
 * Sends the two forgot-password requests: one asks for an SMS code for a phone number, the other
 * submits the new password together with that code. Each method builds an HttpApi proxy, packs its
 * arguments into a map and passes the API call as a block to doAsync from BaseViewMode, tagged
 * with an HttpReqType.
 */
package com.galdalio.clash.act

import com.pelvarel.vpn.common.log.Log
import com.galdalio.clash.base.BaseViewMode
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

/**
 * 忘记密码的viewModel
 */
class ForGetPwdVM:BaseViewMode(){
    /**
     * 忘记密码的确认修改密码
     */
    fun phChangeForget(phoneNum:String,newPwd:String,checkPwd:String,smsCode:String){
        val api = NetService.getInstances().createHttps(HttpApi::class.java)

        // These keys and values are passed unchanged to the API call, so renaming a key changes
        // what is sent.
        val map= hashMapOf(
            "phoneNumber" to phoneNum,
            "newPassword" to newPwd,
            "checkPassword" to checkPwd,
            "SMSCode" to smsCode
        )

        // Only the keys are logged, so the phone number, passwords and code stay out of the log.
        Log.d("phChangeForget params==>${map.keys}")
        // The API call runs inside the block given to doAsync, not at this point.
        doAsync(HttpReqType.ChangeForget){
            api.phChangeForget(
                map
            )
        }
    }


    /**
     * 获取忘记密码的短信验证码
     */
    fun phPwdSMSCode(phoneNum:String){
        val api = NetService.getInstances().createHttps(HttpApi::class.java)

        val map= hashMapOf(
            "phoneNumber" to phoneNum
        )

        doAsync(HttpReqType.PwdSMSCode){
            api.phPwdSMSCode(
                map
            )
        }

    }
}
