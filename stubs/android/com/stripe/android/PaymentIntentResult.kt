// Stand-in for Stripe's com.stripe.android.PaymentIntentResult (stripe-android can't be assembled
// here).
package com.stripe.android

import com.stripe.android.model.PaymentIntent

class PaymentIntentResult(val intent: PaymentIntent)
