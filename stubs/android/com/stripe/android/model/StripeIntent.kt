// Stand-in for Stripe's com.stripe.android.model.StripeIntent (stripe-android can't be assembled
// here).
package com.stripe.android.model

interface StripeIntent {
    val status: Status?

    enum class Status {
        RequiresAction,
        Succeeded
    }
}
