/*
 * Holds customer, subscription, partner and plan strings; none may be null.
 */
package com.nordelia.viva.payment.network.requests

class UpdateSubscriptionBody(
    val customerId: String,
    val subscriptionId: String,
    val partner: String,
    val planId: String
)
