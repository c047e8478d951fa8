// Stand-in for Stripe's com.stripe.android.AlipayAuthenticator (stripe-android can't be assembled
// here): hands the Alipay order data to the Alipay SDK and returns its result map.
package com.stripe.android

fun interface AlipayAuthenticator {
    fun onAuthenticationRequest(data: String): Map<String, String>
}
