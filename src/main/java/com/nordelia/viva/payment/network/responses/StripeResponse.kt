/*
 * Holds the optional Stripe error carried by a payment network response.
 */
package com.nordelia.viva.payment.network.responses

import com.stripe.android.StripeError

data class StripeResponse (val error: StripeError?)
