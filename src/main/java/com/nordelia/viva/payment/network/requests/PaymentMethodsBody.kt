/*
 * Holds API key, customer and type strings, with no partner field.
 */
package com.nordelia.viva.payment.network.requests

class PaymentMethodsBody(
    val apiKey: String,
    val customer: String,
    val type: String
)
