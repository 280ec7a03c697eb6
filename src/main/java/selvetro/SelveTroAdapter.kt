/*
 * Shows a list of rules as rows, each with the rule's name and an on/off switch, and passes row
 * taps and switch taps to two listeners. The owner must set both listeners before the first row is
 * bound. The adapter keeps no state of its own apart from the list, and each bind sets the switch
 * from the model's active flag.
 */
package selvetro

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.model.RulesEngineDataModel

class SelveTroAdapter(private val rules: List<RulesEngineDataModel>) :
    RecyclerView.Adapter<SelveTroAdapter.RuleViewHolder>() {

    interface OnRuleSelectedListener {
        fun onRuleSelected(rule: RulesEngineDataModel)
    }

    interface OnSwitchListener {
        fun onSwitch(position: Int)
    }

    lateinit var selectionListener: OnRuleSelectedListener
    lateinit var switchListener: OnSwitchListener

    override fun onBindViewHolder(holder: RuleViewHolder, position: Int) {
        holder.label.text = rules[position].name

        // The click handler is set again on every bind, so a recycled row reports the rule at the
        // position it now shows.
        holder.itemView.setOnClickListener({ view -> selectionListener.onRuleSelected(rules[position]) })

        holder.switchView.isChecked = rules[position].active

        // If the rule's warningMessage is one of the two address-not-found values, the switch is
        // unchecked again right away. The listener is still called so the owner can respond to the
        // tap.
        holder.switchView.setOnClickListener({ view ->
            if ((
                    rules[position].warningMessage == "event.address.not-found" ||
                        rules[position].warningMessage == "address.not-found"
                    )
            ) {
                holder.switchView.isChecked = false
            }
            switchListener.onSwitch(position)
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RuleViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.cell_installed_rules, parent, false)
        return RuleViewHolder(view)
    }

    override fun getItemCount(): Int {
        return rules.size
    }

    /**
     * Looks up the label and the switch once for each inflated row, so binding does not search the
     * view tree again.
     */
    class RuleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: AppCompatTextView
        val switchView: Switch

        init {
            label = view.findViewById(R.id.rules_label)
            switchView = view.findViewById(R.id.installed_rule_switch)
        }
    }
}
