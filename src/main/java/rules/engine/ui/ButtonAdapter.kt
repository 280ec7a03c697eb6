/*
 * Shows a list of strings as single-choice radio rows and reports the tapped row's index. Each
 * bind shows the radio icon, marks the row selected when its position equals selectedPosition, and
 * sets the label from a string resource whose name is built from the list size and the row's
 * string. A tap stores the position, tells selectionListener, then rebinds every row so only the
 * new row shows the selected icon.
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

class ButtonAdapter(
    private val buttonsList: List<String>
) : RecyclerView.Adapter<ButtonAdapter.ViewHolder>() {

    /**
     * Index of the tapped row; -1 means nothing is selected yet, so no row matches on first
     * display.
     */
    private var selectedPosition: Int = -1
    /**
     * Must be assigned before any row is tapped, or onItemClicked throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selectionListener: OnItemSelectedListener

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val labelView = view.findViewById<AppCompatTextView>(R.id.single_label)
        val radioButton = view.findViewById<ImageView>(R.id.radio_button)

        /**
         * Only swaps the radio icon between the selected and not-selected drawables; the adapter
         * sets the label.
         */
        fun bind(selected: Boolean) {
            if (selected) {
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

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ButtonAdapter.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_selection_one_line, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.apply {
            radioButton.visibility = View.VISIBLE
            bind(selectedPosition == position)
            labelView.text = buttonsList[position]

            val slug = buttonsList[position]
            // The resource name depends on how many entries the list has: one entry uses a fixed
            // name, eight entries use the four_slug prefix and any other count uses the plain
            // prefix, so an eight-entry list with entry x looks up rules_engine_four_slug_x. If no
            // string has that name, getIdentifier returns 0 and getString throws
            // Resources.NotFoundException.
            when (buttonsList.size) {
                1 -> {
                    labelView.text =
                        labelView.context.getString(
                            labelView.context.resources.getIdentifier(
                                "rules_engine_slug_only_button",
                                "string",
                                labelView.context.packageName
                            )
                        )
                }

                8 -> {
                    labelView.text =
                        labelView.context.getString(
                            labelView.context.resources.getIdentifier(
                                "rules_engine_four_slug_$slug",
                                "string",
                                labelView.context.packageName
                            )
                        )
                }

                else -> {
                    labelView.text =
                        labelView.context.getString(
                            labelView.context.resources.getIdentifier(
                                "rules_engine_slug_$slug",
                                "string",
                                labelView.context.packageName
                            )
                        )
                }
            }

            // The listener captures this bind's position, which stays correct because each tap
            // calls notifyDataSetChanged and so rebinds every row.
            itemView.setOnClickListener { onItemClicked(position, it) }
        }
    }

    private fun onItemClicked(position: Int, view: View) {
        selectedPosition = position
        selectionListener.onItemSelected(position)

        notifyDataSetChanged()
    }

    interface OnItemSelectedListener {
        fun onItemSelected(position: Int)
    }

    override fun getItemCount(): Int = buttonsList.size
}
