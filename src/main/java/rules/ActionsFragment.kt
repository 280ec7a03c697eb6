/*
 * Shows a rule's actions, read as JSON from the "RulesActions" preference, in a list, and reads
 * supported commands from the "RulesMapping" preference. Toggles and removals change only the
 * in-memory list. Adding or saving writes the list back to the same preference, then swaps the
 * container to the next fragment on the back stack. The host must implement
 * RulesEngineDescription, which is checked in onAttach before onCreateView uses it.
 */
package rules

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rules.RulesEngineDescription
import app.rules.wizard.CreateRuleFragment
import app.util.AppUtils as VivaUtils
import com.google.gson.Gson
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.model.ActionList
import com.nordelia.viva.rulesEngine.model.SupportedCommandsAndEventsList

class ActionsFragment : Fragment() {

    companion object

    /**
     * Sums the commands of every product, subtracts the actions whose key is one of four special
     * keys, and compares the result with the action count. For example, products with 3 and 2
     * commands give 5; two actions, one of them "device_on", give 5 - 1 = 4, and since 2 differs
     * from 4 the add button stays shown. Needs actions to be loaded, or the lateinit read throws.
     */
    internal fun updateSaveState(supportedCommandsAndEventsList: SupportedCommandsAndEventsList) {
        var globalCommandsCount = 0
        supportedCommandsAndEventsList.products.forEach { model ->
            globalCommandsCount += model.commands.size
        }
        var specialCommandFound = 0
        val actionCount = actions.actions.size
        actions.actions.forEach { action ->
            when (action.command.key) {
                "device_on",
                "device_off",
                "set_color",
                "set_color_temperature" -> {
                    specialCommandFound += 1
                }
            }
        }

        globalCommandsCount -= specialCommandFound

        // The add button stays visible while the action count differs from the available commands
        adapter?.addButtonVisible = actionCount != globalCommandsCount
        // Rebinds the list so the add row picks up the new flag.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Assigned in onAttach and used in onCreateView to set the title and description.
     */
    internal lateinit var mListener: RulesEngineDescription
    private lateinit var saveButton: Button
    /**
     * Every listener changes this one object, and saveActions serializes it.
     */
    private lateinit var actions: ActionList
    /**
     * Null until onCreateView creates it.
     */
    private var adapter: RuleActionsAdapter? = null

    /**
     * Writes the whole list under the key that onCreateView reads, so toggles and removals last
     * only once this runs.
     */
    internal fun saveActions() {
        val gson = Gson()
        val sActions = gson.toJson(actions)
        VivaUtils.setStringPref(context, "RulesActions", sActions)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RulesEngineDescription) {
            mListener = context
        } else {
            throw ClassCastException(context.toString() + " must implement RulesEngineDescription")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_general_list, container, false)

        val rv = v.findViewById<View>(R.id.general_list_recycler) as RecyclerView
        mListener.setTitle(getString(R.string.rules_engine_recap_actions_title))
        mListener.setDescription(getString(R.string.rules_engine_recap_actions_description))

        // SHARED DATA
        var sActions = VivaUtils.getPref(context, "RulesActions")
        val gson = Gson()
        // Read again each time the view is created, so actions saved before navigating away show
        // up on return.
        actions = gson.fromJson(sActions, ActionList::class.java)

        sActions = VivaUtils.getPref(context, "RulesMapping")
        val mCommandsAndEventsList = gson.fromJson(sActions, SupportedCommandsAndEventsList::class.java)

        // FABRICATE DATA
        val mLayoutManager = LinearLayoutManager(activity)
        rv.layoutManager = mLayoutManager

        adapter = RuleActionsAdapter(actions, mCommandsAndEventsList)
        rv.adapter = adapter
        rv.itemAnimator = DefaultItemAnimator()

        // Runs after the adapter is assigned, because it sets the adapter's add-button flag.
        updateSaveState(mCommandsAndEventsList)

        // CLICKS
        adapter!!.addActionListener = (object : RuleActionsAdapter.OnAddListener {
            override fun onAdd() {
                // Saves first, so the list survives while the next screen replaces this one.
                saveActions()

                val newFragment = DeviceSelectionFragment()
                val transaction = parentFragmentManager.beginTransaction()
                transaction.replace(R.id.rules_fragment_container, newFragment)

                // To make it fully work with Back button.
                // Add this transaction to the back stack
                transaction.addToBackStack(null)

                // Commit the transaction
                transaction.commit()
            }
        })

        adapter!!.switchListener = (object : RuleActionsAdapter.OnToggleListener {
            override fun onToggle(position: Int) {
                // Flips the flag only in memory; it is stored on the next save.
                actions.actions[position].active = !actions.actions[position].active
            }
        })

        adapter!!.removeActionListener = (object : RuleActionsAdapter.OnRemoveListener {
            override fun onRemove(position: Int) {
                // saveButton is assigned further down, which is fine because removals only happen
                // after onCreateView has returned.
                actions.actions.removeAt(position)
                adapter!!.notifyDataSetChanged()
                // Shows the add button again without recounting through updateSaveState.
                adapter?.addButtonVisible = true
                // Save is enabled only while at least one action remains, and is dimmed to 0.3
                // alpha otherwise.
                if (actions.actions.size > 0) {
                    saveButton.isEnabled = true
                    saveButton.alpha = 1F
                } else {
                    saveButton.isEnabled = false
                    saveButton.alpha = 0.3F
                }
            }
        })

        saveButton = v.findViewById(R.id.save_button)
        saveButton.text = getString(R.string.rules_engine_save_actions_button)
        saveButton.visibility = View.VISIBLE
        // Stores the current actions, then moves on to CreateRuleFragment.
        saveButton.setOnClickListener { view1 ->
            saveActions()

            val newFragment = CreateRuleFragment()
            val transaction = parentFragmentManager.beginTransaction()
            transaction.replace(R.id.rules_fragment_container, newFragment)

            // To make it fully work with Back button.
            // Add this transaction to the back stack
            transaction.addToBackStack(null)

            // Commit the transaction
            transaction.commit()
        }

        return v
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
