/*
 * Customer and partner are required; plan ID and invoice ID may be null.
 */
package com.nordelia.viva.payment.network.requests

class SubscriptionPlanPaymentBody(
    val customerId: String,
    val planId: String?,
    val invoiceId: String?,
    val partner: String
)
