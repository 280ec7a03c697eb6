/*
 * Pairs a customer ID with a partner string; neither may be null.
 */
package com.nordelia.viva.payment.network.requests

class BillingHistoryBody(
    val customerId: String,
    val partner: String,
)
