/*
 * Shows each command key as a one-line row with a radio icon and reports taps through
 * selectionListener. A tap stores the position, rebinds every row so that only that row shows the
 * selected icon, and then calls the listener, which must be assigned before the first tap.
 */
package rules

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R

class CommandAdapter(private val commands: List<String>) :
    RecyclerView.Adapter<CommandAdapter.CommandViewHolder>() {

    lateinit var selectionListener: SelectionListener
    /**
     * -1 matches no row, so every row draws the unselected icon until the first tap.
     */
    private var selectedPosition = -1

    // Selection Listener
    interface SelectionListener {
        fun onSelected(position: Int)
    }

    private fun onItemClick(position: Int, view: View) {
        selectedPosition = position
        // A full rebind is what clears the icon on the row that was selected before.
        notifyDataSetChanged()
        selectionListener.onSelected(position)
    }

    // RecyclerView
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CommandViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_selection_one_line, parent, false)

        return CommandViewHolder(view)
    }

    override fun getItemCount() = commands.size

    override fun onBindViewHolder(
        holder: CommandViewHolder,
        position: Int
    ) {
        holder.radioButton.visibility = View.VISIBLE
        holder.bind(selectedPosition == position)
        val commandName = commands[position]
        val context = holder.label.context
        // Looks up a string resource named from the key; for example, set_tilt looks up
        // rules_engine_slug_set_tilt, and getIdentifier returns 0 when no such resource exists.
        val id = context.resources.getIdentifier("rules_engine_slug_" + commandName, "string", context.packageName)
        holder.label.text = context.getString(id)
        // The click handler captures the position of this bind, so it is set again each time the
        // holder is rebound.
        holder.itemView.setOnClickListener {
            onItemClick(position, it)
        }
    }

    class CommandViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val label: AppCompatTextView = itemView.findViewById(R.id.single_label)
        val radioButton: ImageView = itemView.findViewById(R.id.radio_button)

        /**
         * Chooses between the selected and unselected drawables; rows are recycled, so both cases
         * must set the image.
         */
        fun bind(isSelected: Boolean) {
            if (isSelected) {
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
}
