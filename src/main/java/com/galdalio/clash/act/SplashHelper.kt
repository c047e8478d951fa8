/*
 * Resolves the host by trying getHost first and falling back to getHostByAWS only when the first
 * reports err. The caller's callback gets true from whichever attempt succeeds, and false only
 * when both fail. Each outcome is logged under the "data" tag.
 */
package com.galdalio.clash.act

import android.util.Log
import com.galdalio.clash.base.PublicViewMode
import com.galdalio.clash.listener.AsyncCallback

class SplashHelper(private val splashAtyVM: PublicViewMode) {

    fun getHostWithFallback(callback: (success: Boolean) -> Unit) {
        // 先用 getHost 获取域名，失败后改用 AWS
        tryGetHost(
            { splashAtyVM.getHost(it) },
            { splashAtyVM.getHostByAWS(it) },
            callback
        )
    }

    private fun tryGetHost(
        firstMethod: (AsyncCallback) -> Unit,
        secondMethod: (AsyncCallback) -> Unit,
        callback: (Boolean) -> Unit
    ) {
        // The first callback's failure lambda starts the second attempt, so the two run one after
        // the other, never in parallel.
        firstMethod(
            createCallback("getHost method success", "getHost method failed", callback) {
                secondMethod(
                    createCallback("getHostByAWS method success", "getHostByAWS method failed", callback) {
                        callback(false)
                    }
                )
            }
        )
    }

    private fun createCallback(
        successLog: String,
        errorLog: String,
        callback: (Boolean) -> Unit,
        onFailure: () -> Unit
    ): AsyncCallback {
        return object : AsyncCallback {
            /**
             * suc is a suspend function, so callback(true) runs in whatever coroutine invokes it.
             */
            override suspend fun suc() {
                Log.e("data", successLog)
                callback(true)
            }

            override fun err() {
                Log.e("data", errorLog)
                onFailure()
            }
        }
    }
}
