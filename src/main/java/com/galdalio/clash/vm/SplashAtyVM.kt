/*
 * Builds request parameters from MMKV storage or from arguments and hands each network call to a
 * PublicViewMode async helper, tagged with an HttpReqType so responses can be told apart. The
 * login check sends the stored token and username. The host fetch writes a set of hosts back into
 * MMKV and then runs a caller-supplied step.
 */
package com.galdalio.clash.vm

import android.text.TextUtils
import android.util.Log
import com.tencent.mmkv.MMKV
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.entity.CheckLoginRsp
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import kotlinx.coroutines.Job

class SplashAtyVM: PublicViewMode() {

    // 检查登录状态
    fun checkLogin() {
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)
        // With the empty-string default, a missing key still sends the check-login request, only
        // with empty values.
        val token = MMKV.defaultMMKV().decodeString("ph_token", "")!!
        val username = MMKV.defaultMMKV().decodeString("remember_username", "")!!
        val params = mutableMapOf(
            "phToken" to token,
            "phoneNumber" to username,
        )
        doAsyncEncodeStr(HttpReqType.CHECK_LOGIN, CheckLoginRsp::class.java) {
            api.checkLogin(params)
        }
    }

    // 获取可用的服务器地址
    fun getHost(function: () -> Job?) {
        val api =
            NetService.getInstances().createFreeBaseUrl("https://host-config.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                // 返回值为以 "+" 分隔的多个地址
                val host = api.getHost()
                // isEmpty is true for both null and "", so an empty reply leaves earlier stored
                // hosts in place.
                if(!TextUtils.isEmpty(host)) {
                    // For example, "a+b+a" splits to [a, b, a] and is stored as the set {a, b}.
                    val split = host?.split("+")
                    MMKV.defaultMMKV().encode("router_host", split?.toSet())
                }
            } catch (e : Exception) {
                // The exception is swallowed so the follow-up call below still happens.
                e.printStackTrace()
            }
            // The follow-up step runs once the fetch has ended, with whatever hosts are stored.
            function()
        }
    }

    // 注册
    fun register(params: MutableMap<String, String>) {
        Log.e("data", "register ....")
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.REGISTER) {
            api.register(params)
        }
    }

    fun registerByEncryption(params: MutableMap<String, String>) {
        Log.e("data", "register ....")
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        // This shares the REGISTER type with register, so a handler keyed on the type cannot tell
        // which variant ran.
        doAsync(HttpReqType.REGISTER) {
            api.encryptionRegister(params)
        }
    }

    // 登录
    fun login(username: String, password: String) {
        val params = mutableMapOf(
            "phoneNumber" to username,
            "password" to password,
            "osType" to "android",
        )
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.LOGIN) {
            api.login(params)
        }
    }

    // 获取启动页
    fun getSplashBg() {
        val api = NetService.getInstances().createHttps(HttpApi::class.java)
        doAsync(HttpReqType.SplashBg) {
            api.splashBg()
        }
    }
}
