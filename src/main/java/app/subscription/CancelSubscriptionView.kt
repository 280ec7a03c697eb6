package app.subscription

/** The cancel-subscription screen as PaymentViewModel reports to it. */
interface CancelSubscriptionView {
    fun onCancelSucceeded(endsAt: Long)
    fun onCancelFailed()
}
