/*
 * Shows a fixed list of trigger models in a RecyclerView. Each cell gets its item's title,
 * description and an icon, and a tap reports the item's position to selectionListener. The icon
 * comes from comparing the title text with localized string resources, not from the model's type.
 * This means a title that matches no resource still shows the event icon. selectionListener must
 * be assigned before any bound cell is tapped.
 */
package app.rules.trigger

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat.getDrawable
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R

class TriggerAdapter(private val triggerList: List<TriggerModel>) :
    RecyclerView.Adapter<TriggerAdapter.TriggerViewHolder>() {

    /**
     * This is lateinit, so a click before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var selectionListener: OnSelectionListener

    interface OnSelectionListener {
        fun onSelected(position: Int)
    }

    override fun onBindViewHolder(holder: TriggerViewHolder, position: Int) {
        holder.apply {
            label.text = triggerList[position].title
            info.text = triggerList[position].description
            // The listener captures the position at bind time. If the list shifts without a
            // rebind, a tap reports the old position.
            holder.itemView.setOnClickListener {
                selectionListener.onSelected(position)
            }
            image.setImageDrawable(getTriggerIcon(holder.image.context, position))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TriggerViewHolder {
        val cellView =
            LayoutInflater.from(parent.context).inflate(R.layout.cell_trigger, parent, false)
        return TriggerViewHolder(cellView)
    }

    /**
     * The branches are checked in order, and the first string resource equal to the title wins.
     * Time-of-day and time-condition titles share one icon, and both home-state titles share
     * another. Any other title falls to the event icon. Each !! throws if a drawable cannot be
     * loaded.
     */
    fun getTriggerIcon(context: Context, position: Int): Drawable {
        val title = triggerList[position].title
        return when (title) {
            context.getString(R.string.rules_engine_time_of_day_title) -> {
                getDrawable(
                    context,
                    R.drawable.rule_time_of_day
                )!!
            }
            context.getString(R.string.rules_engine_device_event_title) -> {
                getDrawable(
                    context,
                    R.drawable.rule_event
                )!!
            }
            context.getString(R.string.rules_engine_home_state_title) -> {
                getDrawable(
                    context,
                    R.drawable.rule_home_state
                )!!
            }
            context.getString(R.string.rules_engine_time_condition_title) -> {
                getDrawable(
                    context,
                    R.drawable.rule_time_of_day
                )!!
            }
            context.getString(R.string.rules_engine_home_state_trigger_home_title) -> {
                getDrawable(
                    context,
                    R.drawable.rule_home_state
                )!!
            }
            else -> {
                getDrawable(
                    context,
                    R.drawable.rule_event
                )!!
            }
        }

    }

    override fun getItemCount(): Int = triggerList.size

    /**
     * Looks up the three child views once per inflated cell, so each later bind reuses them.
     */
    class TriggerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: AppCompatTextView = view.findViewById(R.id.trigger_label)
        val info: AppCompatTextView = view.findViewById(R.id.trigger_info)
        val image: ImageView = view.findViewById(R.id.rule_trigger_image)
    }
}
