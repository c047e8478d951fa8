// Stand-in for Stripe's com.stripe.android.Stripe (stripe-android can't be assembled here).
// Payments made through it end unpaid; only a test may set answerPaid.
package com.stripe.android

import android.content.Context

class Stripe(context: Context, val publishableKey: String) {

    companion object {
        /** Test hook: when true, a confirmed payment answers Succeeded. */
        @Volatile
        var answerPaid = false
    }
}
