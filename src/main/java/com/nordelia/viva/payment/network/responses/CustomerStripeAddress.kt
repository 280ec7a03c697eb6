/*
 * Groups a customer's four nullable address strings, including country and post code.
 */
package com.nordelia.viva.payment.network.responses

data class CustomerStripeAddress(val address: String?, val city: String?, val country: String?, val postCode: String?)
