/*
 * Holds customer, subscription and partner strings; all three are non-null.
 */
package com.nordelia.viva.payment.network.requests

class CancelSubscriptionBody(
    val customerId: String,
    val subscriptionId: String,
    val partner: String,
)
