// Stand-in for the Alipay SDK's com.alipay.sdk.util.H5PayResultModel (the SDK is not served
// here): the result an H5 payment hands to H5PayCallback.
package com.alipay.sdk.util

class H5PayResultModel(val resultCode: String, val returnUrl: String)
