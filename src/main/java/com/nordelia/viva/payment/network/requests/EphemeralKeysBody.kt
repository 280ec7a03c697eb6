/*
 * Four non-null strings; partner comes first, so positional constructor calls must follow this
 * order.
 */
package com.nordelia.viva.payment.network.requests

class EphemeralKeysBody(
    val partner: String,
    val customerId: String,
    val stripeId: String,
    val apiVersion: String,
)
