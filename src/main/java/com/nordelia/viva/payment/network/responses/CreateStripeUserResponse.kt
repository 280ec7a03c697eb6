/*
 * Carries a Stripe customer id, its plans and a StripeError, each nullable.
 */
package com.nordelia.viva.payment.network.responses

import com.nordelia.viva.payment.models.SubscriptionPlan
import com.stripe.android.StripeError

data class CreateStripeUserResponse(val stripeId: String?, val plans: List<SubscriptionPlan>?,val error: StripeError?)
