/*
 * Fetches a single host string from a fixed base URL and reports it through the given callback
 * instead of the view model's usual result path, reusing the GET_HOST request type.
 */
package com.galdalio.clash.vm

import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.listener.AsyncBodyCallback
import com.galdalio.clash.net.http.HttpApi
import com.galdalio.clash.net.http.HttpReqType
import com.galdalio.clash.net.http.NetService

class WebViewAtyVM: PublicViewMode() {

    fun getKefuHost(callback: AsyncBodyCallback) {
        val api =
            NetService.getInstances().createFreeBaseUrl("https://host-config.example/")
        doAsyncNoNeedReturn(HttpReqType.GET_HOST){
            try {
                // Any exception from the request or from suc itself leads to err().
                val host = api.getKefuHost()
                callback.suc(host)
            } catch (e : Exception) {
                e.printStackTrace()
                callback.err()
            }

        }
    }

}
