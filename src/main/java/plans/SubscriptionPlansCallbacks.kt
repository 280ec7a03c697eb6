package plans

import com.nordelia.viva.payment.models.SubscriptionPlan

/** What a row of the plan list asks of its screen. */
interface SubscriptionPlansCallbacks {
    fun onPlanFetched(plan: SubscriptionPlan?)
    fun onCancelSubscriptionRequested()
}
