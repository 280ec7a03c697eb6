/*
 * Shows one row per action in the ActionList, followed by one footer row. Each row finds its
 * device label and command text by matching the action's command target against the product ids in
 * the supported list. The footer's minus button flips an edit mode flag and rebinds the whole
 * list, so every row switches between an active checkbox and a remove button. Row and footer
 * clicks go by position to the listeners, which are lateinit and must be assigned before the first
 * click or Kotlin throws UninitializedPropertyAccessException.
 */
package rules

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.model.ActionList
import com.nordelia.viva.rulesEngine.model.SupportedCommandsAndEventsList

/**
 * Adapter for the actions list
 */
class RuleActionsAdapter(private val actions: ActionList,
                         private val devices: SupportedCommandsAndEventsList) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type for action rows; onCreateViewHolder treats every other type as the footer.
     */
    private var actionViewType = 0
    private val footerViewType = 1

    /**
     * Read at bind time; only the footer's minus button changes it, through toggleEditMode.
     */
    private var editMode = false
    lateinit var addActionListener: OnAddListener

    /**
     * Read only when the footer is bound, so a change shows after the footer is rebound; false
     * hides the add button with INVISIBLE, which keeps its layout space.
     */
    var addButtonVisible = true

    interface OnToggleListener {
       fun onToggle(position: Int)
    }

    interface OnAddListener {
        fun onAdd()
    }

    interface OnRemoveListener {
        fun onRemove(position: Int)
    }

    /**
     * Each row's checkbox and remove button call these with the row's position.
     */
    lateinit var switchListener: OnToggleListener
    lateinit var removeActionListener: OnRemoveListener

    class ActionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val deviceLabel: AppCompatTextView = view.findViewById(R.id.edit_rule_action_device_label)
        val commandLabel: AppCompatTextView = view.findViewById(R.id.edit_rule_action_command)
        val checkbox: AppCompatCheckBox = view.findViewById(R.id.edit_rule_action_checkbox)
        val removeButton: Button = view.findViewById(R.id.edit_rule_remove_actions_cell)
    }

    class AddActionFooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val addButton: AppCompatImageButton = view.findViewById(R.id.rule_add_actions_button)
        val removeButton: AppCompatImageButton = view.findViewById(R.id.rule_remove_actions_button)
    }

    /**
     * The footer sits at the index equal to the action count, the last slot because getItemCount
     * adds one: with 3 actions, positions 0 to 2 are actions and 3 is the footer; with none,
     * position 0 is the footer.
     */
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            actions.actions.size -> footerViewType
            else -> actionViewType
        }
    }

    /**
     * Builds a string resource name from the prefix and the command key, so key "on" gives
     * "rules_engine_slug_on", and looks it up at runtime. If no string has that name,
     * getIdentifier returns 0 and getString throws Resources.NotFoundException. Returns an empty
     * string when no product id matches the target.
     */
    fun getSlugLabel(position: Int, context: Context): String {
        for (device in devices.products) {
            if (device.id == actions.actions[position].command.target) {
                val slug = "rules_engine_slug_" + actions.actions[position].command.key
                return context.getString(context.resources.getIdentifier(slug, "string", context.packageName))
            }
        }
        return ""
    }

    /**
     * Returns the label of the first product whose id equals the action's target, or an empty
     * string when none does.
     */
    fun getDeviceLabel(position: Int): String {
        for (device in devices.products) {
            if (device.id == actions.actions[position].command.target) {
                return device.label
            }
        }
        return ""
    }

    /**
     * In edit mode the button stays enabled so the user can leave edit mode. Outside it, the
     * button is grey and disabled only when there are no actions, so edit mode cannot start on an
     * empty list.
     */
    fun updateActionsButton(button: AppCompatImageButton, context: Context) {
        if (editMode) {
            button.setImageDrawable(context.getDrawable(R.drawable.ic_minus_white))
            button.background = context.getDrawable(R.drawable.button_remove_rules_actions)
            button.isEnabled = true
        } else {
            if (actions.actions.size == 0) {
                button.background = context.getDrawable(R.drawable.button_add_rules_actions)
                button.setImageDrawable(context.getDrawable(R.drawable.ic_minus_grey))
                button.isEnabled = false
            } else {
                button.background = context.getDrawable(R.drawable.button_add_rules_actions)
                button.setImageDrawable(context.getDrawable(R.drawable.ic_minus_grey))
                button.isEnabled = true
            }
        }
    }

    fun setButtonVisibility(button: AppCompatImageButton) {
        if (addButtonVisible) {
            button.visibility = View.VISIBLE
        } else {
            button.visibility = View.INVISIBLE
        }
    }

    /**
     * The click lambdas capture the position at bind time, so they stay right only if the list is
     * rebound after actions are added or removed.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ActionViewHolder) {
            if (editMode) {
                // Show the delete button, hide the active checkbox
                holder.checkbox.visibility = View.INVISIBLE
                holder.removeButton.visibility = View.VISIBLE

                // Register on listener for the delete button
                holder.removeButton.setOnClickListener { view -> onRemoveClick(view, position) }

            } else {
                // Hide the delete button, show the active checkbox
                holder.removeButton.visibility = View.INVISIBLE
                holder.checkbox.visibility = View.VISIBLE

                // Set value of active checkbox
                holder.checkbox.isChecked = actions.actions[position].active

                // Register on listener for the active checkbox
                holder.checkbox.setOnClickListener { view -> onSwitchClick(view, position) }
            }
            // Fill in texts
            holder.commandLabel.text = getSlugLabel(position, holder.deviceLabel.context)
            holder.deviceLabel.text = getDeviceLabel(position)

        } else if (holder is AddActionFooterViewHolder) {
            updateActionsButton(holder.removeButton, holder.removeButton.context)
            setButtonVisibility(holder.addButton)
            holder.addButton.setOnClickListener { view -> onAddButtonClick(view) }
            // The footer's minus button does not remove anything itself; it only enters or leaves
            // edit mode.
            holder.removeButton.setOnClickListener { view -> toggleEditMode(view) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == actionViewType) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.cell_edit_rule_actions, parent, false)
            return ActionViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.footer_add_actions_rule, parent, false)
            return AddActionFooterViewHolder(view)
        }
    }

    private fun onAddButtonClick(view: View) {
        addActionListener.onAdd()
    }

    private fun toggleEditMode(view: View) {
        editMode = !editMode // flip
        // Rebinds every row so each one swaps its checkbox and remove button, and the footer
        // redraws its minus button.
        notifyDataSetChanged()
    }

    private fun onRemoveClick(view: View, position: Int) {
        removeActionListener.onRemove(position)
    }

    private fun onSwitchClick(view: View, position: Int) {
        switchListener.onToggle(position)
    }

    override fun getItemCount(): Int {
        return actions.actions.size + 1; // Plus one which is used as footer button
    }
}
