/*
 * Lists billing history grouped by year. Each outer row shows a year header and holds its own
 * nested list, driven by a BillingHistoryAdapter over that year's entries. Rows appear in the
 * map's insertion order.
 */
package billing

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R
import com.nordelia.viva.payment.network.responses.BillingHistoryData

class BillingYearAdapter(private var items: LinkedHashMap<String, List<BillingHistoryData>>) :
    RecyclerView.Adapter<BillingYearAdapter.YearHeaderHolder>() {

    override fun onBindViewHolder(holder: YearHeaderHolder, position: Int) {
        // The keys are copied to a list on each bind so they can be indexed by position. A
        // LinkedHashMap keeps its insertion order, so a given position keeps mapping to the same
        // year.
        val keys = items.keys.toList()
        val year = keys[position]
        holder.yearView.text = year

        // A new layout manager and adapter are set on every bind. This replaces whatever year a
        // recycled holder showed before.
        holder.recyclerView.layoutManager = LinearLayoutManager(holder.recyclerView.context)
        // The year comes from the map's own keys, so the lookup finds an entry.
        holder.recyclerView.adapter = BillingHistoryAdapter(items[year]!!)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): YearHeaderHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.header_billing_history, parent, false)

        return YearHeaderHolder(view)
    }

    override fun getItemCount(): Int = items.size

    class YearHeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val yearView: AppCompatTextView =
            view.findViewById<AppCompatTextView>(R.id.header_billing_history_year)
        val recyclerView: RecyclerView =
            view.findViewById<RecyclerView>(R.id.header_billing_history_recycler)
    }
}
