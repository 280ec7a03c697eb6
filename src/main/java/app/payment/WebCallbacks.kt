package app.payment

import com.stripe.android.model.PaymentMethod

/** What PaymentViewModel tells the payment screen. */
interface WebCallbacks {
    fun onPaymentMethodSelected(paymentMethod: PaymentMethod?)
    fun onUrlChanged(error: String?)
    fun onTitleChanged(scriptTitle: String?)
    fun onMessageReceived(message: String)
    fun onScriptError(paymentIntentClientSecret: String)
    fun onReady()
    fun onRetry()
    fun onNavigate(alert: String?)
    fun onClose()
    fun onPaymentSuccess()

    /** A subscription that could not be created: its error, shown as a payment error. */
    fun onPageLoaded(error: String?) = onTitleChanged(error)

    /** A new paid subscription ends as a successful payment. */
    fun onSubscriptionCreated() = onPaymentSuccess()
}
