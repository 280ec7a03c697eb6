/*
 * Holds one billing-history row, with every field a nullable string.
 */
package com.nordelia.viva.payment.network.responses

data class BillingHistoryData(val date: String?, val plan: String?, val amount: String?, val currency: String?, val year: String?)
