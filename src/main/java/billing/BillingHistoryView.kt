package billing

import com.nordelia.viva.payment.network.responses.BillingHistoryResponse

/** The billing-history screen as PaymentViewModel reports to it. */
interface BillingHistoryView {
    fun showHistory(history: BillingHistoryResponse)
    fun showError(message: String?)
}
