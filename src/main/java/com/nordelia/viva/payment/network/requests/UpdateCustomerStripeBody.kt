/*
 * Holds eight non-null strings: contact and address details plus payment, customer and partner
 * IDs.
 */
package com.nordelia.viva.payment.network.requests

class UpdateCustomerStripeBody(
    val email: String,
    val address: String,
    val postalCode: String,
    val city: String,
    val country: String,
    val paymentId: String,
    val customerId: String,
    val partner: String,
)
