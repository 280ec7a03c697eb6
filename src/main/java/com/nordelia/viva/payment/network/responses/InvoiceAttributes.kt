/*
 * Describes one invoice, with a numeric Int amount and a Long creation value.
 */
package com.nordelia.viva.payment.network.responses

data class InvoiceAttributes(val plan:String?, val amount:Int?, val currency: String?, val created: Long?)
