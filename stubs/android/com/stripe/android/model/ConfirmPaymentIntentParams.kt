// Stand-in for Stripe's com.stripe.android.model.ConfirmPaymentIntentParams (stripe-android can't
// be assembled here).
package com.stripe.android.model

class ConfirmPaymentIntentParams private constructor(val clientSecret: String) {

    companion object {
        @JvmStatic
        fun createAlipay(clientSecret: String): ConfirmPaymentIntentParams =
            ConfirmPaymentIntentParams(clientSecret)
    }
}
