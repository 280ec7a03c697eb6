/*
 * Shows a single-choice list of event slugs, each row with a radio icon. Each label is looked up
 * as a string resource named after its slug, and the raw slug is shown when no such resource
 * exists. Tapping a row stores its position, tells selectionListener, and redraws every row so
 * that only that row shows the selected icon. selectionListener must be assigned before the first
 * tap.
 */
package rules.engine.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R

class EventSelectionAdapter(private val events: List<String>) : RecyclerView.Adapter<EventSelectionAdapter.EventViewHolder>() {

    class EventViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val radioButton: ImageView = view.findViewById(R.id.radio_button)
        val label: AppCompatTextView = view.findViewById(R.id.single_label)

        /**
         * Only the icon changes with selection; the label is set in onBindViewHolder.
         */
        fun bind(currentlySelected: Boolean) {
            if (currentlySelected) {
                radioButton.setImageDrawable(
                    ContextCompat.getDrawable(
                        radioButton.context,
                        R.drawable.radio_buttom_selected
                    )
                )
            } else {
                radioButton.setImageDrawable(
                    ContextCompat.getDrawable(
                        radioButton.context,
                        R.drawable.radio_button_not_selected
                    )
                )
            }
        }
    }

    lateinit var selectionListener: EventSelectionListener
    /**
     * -1 matches no position, so no row looks selected until the first tap.
     */
    private var selectedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        val view: View = inflater.inflate(R.layout.cell_selection_one_line, parent, false)

        return EventViewHolder(view)
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        holder.radioButton.visibility = View.VISIBLE
        holder.bind(selectedPosition == position)

        val text = events[position]
        // Event slugs are shown through their localized "rules_engine_slug_*" string resources
        val resId = holder.label.context.resources.getIdentifier("rules_engine_slug_$text", "string", holder.label.context.packageName)
        // getIdentifier returns 0 when the name does not exist: for slug "door_open" it looks up
        // rules_engine_slug_door_open, and if that is missing the row shows "door_open".
        val translatedString = if (resId != 0) holder.label.context.getString(resId) else text
        holder.label.text = translatedString

        // The position is captured at bind time; this holds because the events list passed to the
        // constructor is never replaced.
        holder.itemView.setOnClickListener { selectItem(position, it) }
    }

    override fun getItemCount(): Int {
        return events.size
    }

    private fun selectItem(position: Int, view: View) {
        selectedPosition = position
        selectionListener.onSelected(position)
        // A full rebind is needed so the previously selected row changes back to the unselected
        // icon, not just the new row.
        notifyDataSetChanged()
    }

    // selection listener
    interface EventSelectionListener {
        fun onSelected(position: Int)
    }
}
