/*
 * Wraps the invoice list, which may be null as well as empty.
 */
package com.nordelia.viva.payment.network.responses

data class BillingHistoryResponse(val invoices: List<InvoiceAttributes>?)
