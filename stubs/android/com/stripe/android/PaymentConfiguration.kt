// Stand-in for Stripe's com.stripe.android.PaymentConfiguration (stripe-android can't be assembled
// here): holds the publishable key given to init(), kept in SharedPreferences as the real one does.
package com.stripe.android

import android.content.Context

class PaymentConfiguration(val publishableKey: String) {

    companion object {
        private const val PREFS = "PaymentConfiguration"
        private const val KEY = "key_publishable_key"
        private var instance: PaymentConfiguration? = null

        @JvmStatic
        fun init(context: Context, publishableKey: String) {
            instance = PaymentConfiguration(publishableKey)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, publishableKey).apply()
        }

        /** Throws IllegalStateException when init() was never called, as the real one does. */
        @JvmStatic
        fun getInstance(context: Context): PaymentConfiguration =
            instance ?: context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null)?.let { PaymentConfiguration(it) }?.also { instance = it }
            ?: throw IllegalStateException(
                "PaymentConfiguration was not initialized. Call PaymentConfiguration.init()."
            )
    }
}
