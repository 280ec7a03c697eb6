/*
 * Shows one row per billing history entry with its date, plan name, and amount followed by
 * currency. When an entry has no plan, the row falls back to a plan name stored in shared
 * preferences. That stored name is treated as a string resource name so the text shown is
 * localized. If nothing is stored, the row shows the free-level title instead.
 */
package billing

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R
import com.nordelia.viva.payment.network.responses.BillingHistoryData

class BillingHistoryAdapter(private var history: List<BillingHistoryData>) :
    RecyclerView.Adapter<BillingHistoryAdapter.BillingViewHolder>() {

    override fun onBindViewHolder(holder: BillingViewHolder, position: Int) {
        holder.dateView.text = history[position].date
        // Both a null plan and an empty plan take the fallback path.
        if (history[position].plan.isNullOrEmpty()) {
            //if it's null or empty, get plan name from shared preferences
            val sharedPreferences =
                holder.planView.context.getSharedPreferences("StripePrefs", Context.MODE_PRIVATE)
            // A missing key returns the default empty string, so a missing key and a stored empty
            // value both lead to the free-level title.
            val currentPlanName = sharedPreferences.getString("currentPlanName", "")
            holder.planView.text = if (currentPlanName.isNullOrEmpty()) {
                holder.planView.context.getString(R.string.payment_subscription_plan_free_level_title)
            } else {
                //get resource ID so it is localized
                holder.planView.context.getString(
                    holder.planView.context.resources.getIdentifier(
                        currentPlanName,
                        "string",
                        holder.planView.context.packageName
                    )
                )
            }
        } else {
            holder.planView.text = history[position].plan
        }
        // For example, an amount of 9.99 with currency "EUR" is shown as "9.99 EUR".
        holder.priceView.text = "${history[position].amount} ${history[position].currency}"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BillingViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_billing_history, parent, false)

        return BillingViewHolder(view)
    }

    override fun getItemCount(): Int = history.size

    /**
     * Looks up the three text views once, when the holder is created, so binding a row only sets
     * their text.
     */
    class BillingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val dateView: AppCompatTextView =
            view.findViewById<AppCompatTextView>(R.id.billing_history_date)
        val planView: AppCompatTextView =
            view.findViewById<AppCompatTextView>(R.id.billing_history_plan_name)
        val priceView: AppCompatTextView =
            view.findViewById<AppCompatTextView>(R.id.billing_history_price)
    }
}
