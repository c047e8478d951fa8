// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (the SDK is not served here). There is
// no Alipay to pay with, so every payment ends unpaid: payV2 answers resultStatus "6001" (user
// cancelled) and payInterceptorWithUrl does not take the URL over. Only a test may set
// h5ResultCode to have H5 payment URLs taken over and answered with that code.
package com.alipay.sdk.app

import android.app.Activity
import com.alipay.sdk.util.H5PayResultModel

class PayTask(private val activity: Activity) {

    companion object {
        /** Test hook: when set, payInterceptorWithUrl takes the URL and answers this code. */
        @Volatile
        var h5ResultCode: String? = null
    }

    /** Blocks like the real call; the order is never paid here. */
    fun payV2(orderInfo: String, isShowPayLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "6001", "result" to "", "memo" to "")

    /** Returns true when the URL was taken over; the callback then runs on a worker thread. */
    fun payInterceptorWithUrl(url: String, isShowPayLoading: Boolean, callback: H5PayCallback): Boolean {
        val code = h5ResultCode ?: return false
        Thread { callback.onPayResult(H5PayResultModel(code, "")) }.start()
        return true
    }
}
