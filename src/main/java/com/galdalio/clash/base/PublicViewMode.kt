/*
 * Fetches an encrypted host list from one of three base URLs, decrypts it and saves it to MMKV; it
 * also fetches a domain list and turns it into proxy rule lines. The three host methods differ
 * only in the URL and the API call. Each one writes the same keys, "first_host" and "router_host",
 * so the call that finishes last sets the stored hosts.
 */
package com.galdalio.clash.base

import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.galdalio.clash.entity.DomainRsp
import com.galdalio.clash.listener.AsyncCallback
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService
import com.galdalio.clash.util.AESUtil
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

open class PublicViewMode : BaseViewMode() {

    /**
     * 请求并保存域名列表
     */
    fun getHost(callback: AsyncCallback) {
        val httpsApi = NetService.getInstances().createFreeBaseUrl("https://host-list.example/")

        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                // A blank body becomes null, so nothing is stored and err() is reported below.
                val respStr = httpsApi.getHost()?.run { this.ifEmpty { null } }?.let {
                    // If decrypt returns null, the !! throws; the catch below turns that into
                    // callback.err().
                    AESUtil.decrypt(it)!!
                }

                respStr?.let {
                    // For example, "a.com+b.com+a.com" stores first_host "a.com" and router_host
                    // {"a.com", "b.com"}.
                    val split = it.split("+")
                    if (split.isNotEmpty()){
                        MMKV.defaultMMKV().encode("first_host",split[0])
                        // toSet drops repeated hosts, so only the first entry keeps its
                        // order-based role, in first_host.
                        MMKV.defaultMMKV().encode("router_host",split.toSet())
                    }
                }
                // suc() is reported only when a non-empty body was decrypted and stored.
                if (respStr != null) callback.suc() else callback.err()
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }

    /**
     * Same steps as getHost against a different base URL and API call.
     */
    fun getHostByGithub(callback: AsyncCallback) {
        val httpsApi = NetService.getInstances().createFreeBaseUrl("https://raw.githubusercontent.com/")

        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val respStr = httpsApi.getHostGithub()?.run { this.ifEmpty { null } }?.let {
                    AESUtil.decrypt(it)!!
                }

                respStr?.let {
                    val split = it.split("+")
                    if (split.isNotEmpty()){
                        MMKV.defaultMMKV().encode("first_host",split[0])
                        MMKV.defaultMMKV().encode("router_host",split.toSet())
                    }
                }
                if (respStr != null) callback.suc() else callback.err()
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }

    /**
     * Same steps as getHost against a third base URL and API call.
     */
    fun getHostByAWS(callback: AsyncCallback) {
        val httpsApi = NetService.getInstances().createFreeBaseUrl("https://host-list-mirror.example/")

        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                val respStr = httpsApi.getHostAWS()?.run { this.ifEmpty { null } }?.let {
                    AESUtil.decrypt(it)!!
                }

                respStr?.let {
                    val split = it.split("+")
                    if (split.isNotEmpty()){
                        MMKV.defaultMMKV().encode("first_host",split[0])
                        MMKV.defaultMMKV().encode("router_host",split.toSet())
                    }
                }
                if (respStr != null) callback.suc() else callback.err()
            }catch (e : Exception){
                e.printStackTrace()
                callback.err()
            }
        }
    }


    /**
     * 获取分流服务器列表
     */
    fun getServiceAclAndSet(){
        val api = NetService.getInstances().createHttpsEncodeStr(HttpApi::class.java)

        // GlobalScope is not bound to this view model, so the request keeps running after the
        // screen that started it is gone.
        GlobalScope.launch {
            val result =
                doAsyncEncodeStrBg(DomainRsp::class.java) {
                    api.getDomain()
                }
            Logger.d("~~~~~! $result")
            val strList = mutableListOf<String>()
            // A null data or proxyPattern fails the == 0 test, so that case takes the
            // bypass_all/proxy_list branch.
            if ((result as DomainRsp).data?.proxyPattern == 0) {
                //全局模式
                strList.add("[proxy_all]")
                strList.add("[bypass_list]")
            }else{
                strList.add("[bypass_all]")
                strList.add("[proxy_list]")
            }
            result.data?.domain?.forEach {
                var domainFormat = it
                Logger.d("domainFormat : $domainFormat")
                if (domainFormat.startsWith("https://www.", true)){
                    domainFormat = domainFormat.replaceFirst("https://www.","",true)
                    Logger.d("domainFormat 1 : $domainFormat")
                }else{
                    Logger.d("domainFormat 2 : $domainFormat")
                }
                // Only one trailing slash is removed, so "foo.com//" becomes "foo.com/".
                if (domainFormat.endsWith("/")){
                    domainFormat = domainFormat.substring(0,domainFormat.lastIndex)
                    Logger.d("domainFormat 3 : $domainFormat")
                }
                Logger.d("domainFormat 11 : $domainFormat")
                strList.add(domainFormat)
            }
        }

    }
}
