package payment.plans

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.RecyclerView
import app.ui.binding.PlanBinding
import com.nordelia.viva.R
import com.nordelia.viva.payment.models.SubscriptionPlan
import plans.SubscriptionPlansCallbacks
import java.util.Locale

/** The plan list: name and price of each plan; the customer's own plan offers its cancellation, any other plan is chosen. */
class SubscriptionPlanAdapter(
    private val plans: List<SubscriptionPlan>,
    private val customerSubscription: String?,
    private val callbacks: SubscriptionPlansCallbacks
) : RecyclerView.Adapter<SubscriptionPlanAdapter.PlanHolder>() {

    class PlanHolder(val binding: PlanBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PlanHolder(
        DataBindingUtil.inflate(LayoutInflater.from(parent.context), R.layout.subscription_plan_list_item, parent, false)
    )

    override fun getItemCount() = plans.size

    override fun onBindViewHolder(holder: PlanHolder, position: Int) {
        val plan = plans[position]
        val binding = holder.binding
        binding.planTitle.text = plan.nickname
        binding.planCost.text = String.format(Locale.getDefault(), "%.2f %s / %s", plan.amount / 100.0,
            plan.currency.uppercase(Locale.ROOT), plan.interval)
        val current = plan.id == customerSubscription
        binding.planButton.setText(if (current) R.string.general_cancel else R.string.general_select)
        binding.planButton.setOnClickListener {
            if (current) callbacks.onCancelSubscriptionRequested() else callbacks.onPlanFetched(plan)
        }
    }
}
