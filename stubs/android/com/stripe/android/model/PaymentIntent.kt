// Stand-in for Stripe's com.stripe.android.model.PaymentIntent (stripe-android can't be assembled
// here).
package com.stripe.android.model

class PaymentIntent(val clientSecret: String?, override val status: StripeIntent.Status?) : StripeIntent
