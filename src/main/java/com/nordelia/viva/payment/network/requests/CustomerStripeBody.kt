/*
 * Holds customer ID and partner, the same two fields as BillingHistoryBody.
 */
package com.nordelia.viva.payment.network.requests

class CustomerStripeBody(
    val customerId: String,
    val partner: String,
)
