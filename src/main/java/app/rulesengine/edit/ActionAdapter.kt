package app.rulesengine.edit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.model.Action
import com.nordelia.viva.rulesEngine.model.SupportedCommandsAndEventsList

/**
 * The actions of the rule editor: each row names the command and its device, with a checkbox that
 * toggles the action or, in remove mode, a button that removes it.
 */
class ActionAdapter(private val actions: List<Action>, private val devices: SupportedCommandsAndEventsList) :
    RecyclerView.Adapter<ActionAdapter.ViewHolder>() {

    interface ToggleListener {
        fun onToggle(position: Int)
    }

    interface RemoveListener {
        fun onRemove(position: Int)
    }

    private var toggleListener: ToggleListener? = null
    private var removeListener: RemoveListener? = null
    private var removeMode = false

    fun setOnToggleListener(listener: ToggleListener) {
        toggleListener = listener
    }

    fun setOnRemoveListener(listener: RemoveListener) {
        removeListener = listener
    }

    fun setRemoveMode(enabled: Boolean) {
        removeMode = enabled
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val checkbox: AppCompatCheckBox = view.findViewById(R.id.edit_rule_action_checkbox)
        val command: AppCompatTextView = view.findViewById(R.id.edit_rule_action_command)
        val device: AppCompatTextView = view.findViewById(R.id.edit_rule_action_device_label)
        val remove: Button = view.findViewById(R.id.edit_rule_remove_actions_cell)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cell_edit_rule_actions, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val action = actions[position]
        val context = holder.itemView.context
        val slug = context.resources.getIdentifier("rules_engine_slug_" + action.command.key, "string", context.packageName)
        holder.command.text = if (slug != 0) context.getString(slug) else action.command.key
        holder.device.text = devices.products.find { it.id == action.command.target }?.label ?: ""
        holder.checkbox.visibility = if (removeMode) View.INVISIBLE else View.VISIBLE
        holder.remove.visibility = if (removeMode) View.VISIBLE else View.INVISIBLE
        holder.checkbox.isChecked = action.active
        holder.checkbox.setOnClickListener { toggleListener?.onToggle(position) }
        holder.remove.setOnClickListener { removeListener?.onRemove(position) }
    }

    override fun getItemCount() = actions.size
}
