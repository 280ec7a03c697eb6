/*
 * Shows a fixed list of home states as rows with a radio image, a label and a description, and
 * tracks one selected row. A single selectedIndex drives every bind. A row tap stores the index,
 * redraws all rows and then tells selectionListener, so the host must assign that listener before
 * any tap. setSelectedIndex only stores the value and leaves redrawing to the caller.
 */
package app.home

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R

class HomeStateAdapter(
    private val homeStates: List<HomeStateItem>
) : RecyclerView.Adapter<HomeStateAdapter.ViewHolder>() {
    lateinit var selectionListener: SelectionListener

    private var selectedIndex = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_home_state, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder) {
            radioButton.visibility = View.VISIBLE
            // Only the row whose position equals selectedIndex gets the selected image, so an
            // index of -1 leaves every row unselected.
            bind(selectedIndex == position)
            // The label comes from a string resource named after the title, so "empty" looks up
            // rules_engine_home_state_empty; each title must have such a resource in the app
            // package.
            labelView.text =
                labelView.context.getString(labelView.context.resources.getIdentifier("rules_engine_home_state_" + homeStates[position].title, "string", labelView.context.packageName))
            infoView.text = homeStates[position].description
            itemView.setOnClickListener { onItemClick(position, it) }
        }
    }

    private fun onItemClick(index: Int, view: View) {
        selectedIndex = index
        // Redraws every row because the previously selected row, whose position is not kept, must
        // switch its image back.
        notifyDataSetChanged()
        selectionListener.onSelected(index)
    }

    override fun getItemCount() = homeStates.size

    fun setSelectedIndex(index: Int) {
        selectedIndex = index
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val labelView: AppCompatTextView = view.findViewById(R.id.home_state_label)
        val infoView: AppCompatTextView = view.findViewById(R.id.home_state_info)
        val radioButton: ImageView = view.findViewById(R.id.radio_button)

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

    interface SelectionListener {
        fun onSelected(position: Int)
    }
}
