/*
 * Shows trigger choices in a RecyclerView, with one cell_add_rule row per TriggerModel holding its
 * title, description and an icon. The icon is chosen from the model's type field, but a tap is
 * mapped back to a TriggerType by comparing the row's title with localized string resources. The
 * matched type is then reported to selectionListener, which must be assigned before the first tap.
 */
package app.rules.wizard

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.rules.trigger.TriggerModel
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.model.TriggerType

internal class TriggerListAdapter(triggerList: List<TriggerModel>) :
    RecyclerView.Adapter<TriggerListAdapter.TriggerViewHolder>() {
    /**
     * Nullable, but always assigned from the non-null constructor argument, so the !! checks below
     * hold.
     */
    private val mTriggers: List<TriggerModel>? = triggerList
    /**
     * Lateinit, so a tap before this is set throws UninitializedPropertyAccessException.
     */
    lateinit var selectionListener: SelectionListener

    interface SelectionListener {
        fun onTriggerSelected(triggerType: TriggerType)
    }

    override fun onBindViewHolder(holder: TriggerViewHolder, position: Int) {
        holder.label.text = mTriggers!![position].title
        holder.info.text = mTriggers!![position].description
        // A title that matches none of the three strings makes the tap do nothing. Changing a
        // trigger's title text or a translation changes which type is reported.
        holder.itemView.setOnClickListener(View.OnClickListener {
            if (mTriggers!![position].title == holder.itemView.context
                    .getString(R.string.rules_engine_trigger_type_time_of_day)
            ) {
                selectionListener.onTriggerSelected(TriggerType.timeOfDay)
            } else if (mTriggers!![position].title == holder.itemView.context
                    .getString(R.string.rules_engine_trigger_type_device_event)
            ) {
                selectionListener.onTriggerSelected(TriggerType.deviceEvents)
            } else if (mTriggers!![position].title == holder.itemView.context
                    .getString(R.string.rules_engine_home_state_trigger_home_title)
            ) {
                selectionListener.onTriggerSelected(TriggerType.homeStateChange)
            }
        })
        // Compares with identity; a type other than these three leaves whatever drawable the
        // ImageView already holds.
        val triggerType: TriggerType = mTriggers!![position].type
        if (triggerType === TriggerType.timeOfDay) {
            holder.icon.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.icon.context,
                    R.drawable.rule_time_of_day
                )
            )
        } else if (triggerType === TriggerType.deviceEvents) {
            holder.icon.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.icon.context,
                    R.drawable.rule_event
                )
            )
        } else if (triggerType === TriggerType.homeStateChange) {
            holder.icon.setImageDrawable(
                ContextCompat.getDrawable(
                    holder.icon.context,
                    R.drawable.rule_home_state
                )
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TriggerViewHolder {
        return TriggerViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.cell_add_rule, parent, false)
        )
    }

    override fun getItemCount(): Int {
        // Returns 0 when the list is null.
        return mTriggers?.size ?: 0
    }

    /**
     * Looks up the three child views once per holder, so binding does not search the row each
     * time; a view of the wrong class throws ClassCastException.
     */
    internal class TriggerViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val label: AppCompatTextView
        val info: AppCompatTextView
        val icon: ImageView

        init {
            label = itemView.findViewById<View>(R.id.rule_label_add) as AppCompatTextView
            info = itemView.findViewById<View>(R.id.rule_info_add) as AppCompatTextView
            icon = itemView.findViewById<View>(R.id.rule_icon) as ImageView
        }
    }
}
