package app.subscription

/** Told when the person asks to cancel the gateway's subscription. */
interface SubscriptionListener {
    fun openCancelSubscription()
}
