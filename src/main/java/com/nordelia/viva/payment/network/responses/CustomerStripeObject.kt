/*
 * Describes a mutable customer record with ids, email, plan, subscription, address and card.
 */
package com.nordelia.viva.payment.network.responses

/**
 * Every property is a nullable var, so callers can fill it in place.
 */
data class CustomerStripeObject(
        var stripeId: String?,
        var email: String?,
        var planId: String?,
        var planName: String?,
        var subscriptionId:String?,
        var address: CustomerStripeAddress?,
        var card: String?)
