package payment.plans

import com.nordelia.viva.payment.models.SubscriptionPlan

/** The plans screen as PaymentViewModel reports to it. */
interface PlansView {
    fun showLoading()
    fun showPlans(plans: List<SubscriptionPlan>?, customerSubscription: String?)
    fun onSuccess()
    fun onCancelled(endsAt: Long)
    fun onError(message: String)
}
