/*
 * Reports a payment outcome with flags, action secret, invoice id and errors.
 */
package com.nordelia.viva.payment.network.responses

import com.stripe.android.StripeError

/**
 * The three flags are nullable Booleans, so an absent value differs from false.
 */
data class PaymentResponse(val paymentFailed: Boolean?, val hasActiveSubscription: Boolean?, val actionRequired:Boolean?, val actionSecret:String?, val invoiceId: String?, val errorMessage: String?, val error:StripeError?)
