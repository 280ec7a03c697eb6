package app.rulesengine.edit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R

/** The trigger rows of the rule editor; a tap names the row's position. */
class TriggerAdapter(private val items: List<SummaryItem>) : RecyclerView.Adapter<TriggerAdapter.ViewHolder>() {

    interface TriggerSelectedListener {
        fun onTriggerSelected(position: Int)
    }

    private var listener: TriggerSelectedListener? = null

    fun setOnTriggerSelectedListener(listener: TriggerSelectedListener) {
        this.listener = listener
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: AppCompatTextView = view.findViewById(R.id.trigger_label)
        val info: AppCompatTextView = view.findViewById(R.id.trigger_info)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_trigger, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.label.text = items[position].title
        holder.info.text = items[position].summary
        holder.itemView.setOnClickListener { listener?.onTriggerSelected(position) }
    }

    override fun getItemCount() = items.size
}
