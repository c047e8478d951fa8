// Stand-in for the Alipay SDK's com.alipay.sdk.app.H5PayCallback (the SDK is not served here).
package com.alipay.sdk.app

import com.alipay.sdk.util.H5PayResultModel

fun interface H5PayCallback {
    fun onPayResult(result: H5PayResultModel)
}
