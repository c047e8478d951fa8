// Stand-in for Stripe's confirmAlipayPayment extension (stripe-android can't be assembled here).
// With no Stripe account behind it the intent stays RequiresAction (unpaid) unless a test set
// Stripe.answerPaid.
package com.stripe.android

import com.stripe.android.model.ConfirmPaymentIntentParams
import com.stripe.android.model.PaymentIntent
import com.stripe.android.model.StripeIntent

/**
 * Ignores stripeAccountId, which the real call sends to Stripe.
 */
suspend fun Stripe.confirmAlipayPayment(
    confirmPaymentIntentParams: ConfirmPaymentIntentParams,
    authenticator: AlipayAuthenticator,
    stripeAccountId: String? = null
): PaymentIntentResult {
    // The Alipay step runs as in the real flow; its answer can't make the intent paid here.
    authenticator.onAuthenticationRequest(confirmPaymentIntentParams.clientSecret)
    val paid = Stripe.answerPaid
    return PaymentIntentResult(
        PaymentIntent(
            confirmPaymentIntentParams.clientSecret,
            if (paid) StripeIntent.Status.Succeeded else StripeIntent.Status.RequiresAction
        )
    )
}
