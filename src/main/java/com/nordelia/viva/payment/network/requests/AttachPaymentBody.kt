/*
 * Holds customer ID, payment method ID and partner as non-null strings.
 */
package com.nordelia.viva.payment.network.requests

class AttachPaymentBody(
    val customerId: String,
    val paymentMethodId: String,
    val partner: String,
)
