/*
 * Lets the user pick one command for a device and turn it into a rule action. onCreate reads the
 * device id, the command list and the editing flag from the arguments. onCreateView builds a
 * CommandAdapter over those commands and routes its selection callback into openCommandDialog.
 * Commands that need extra values open a RulesActionPopupFragment, whose submitted properties go
 * straight to saveCommand; the others enable the select button, whose click calls saveCommand with
 * the current properties field. saveCommand either hands the action to editActionCommandListener
 * and pops back, or adds it to the JSON action list in preferences and shows a fresh
 * RulesListFragment.
 */
package rules

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.nordelia.viva.R
import rules.ActionsFragment as RulesListFragment
import com.nordelia.viva.rulesEngine.model.Action
import com.nordelia.viva.rulesEngine.model.ActionList
import com.nordelia.viva.rulesEngine.model.AdditionalProperties
import com.nordelia.viva.rulesEngine.model.SimplifiedCommand
import app.rules.RulesEngineDescription
import app.rules.RulesEngineViewModel
import app.util.AppUtils as PreferenceUtils

class AssignDeviceActionFragment : Fragment() {
    // Define the listener for the fragment
    lateinit var mListener: RulesEngineDescription

    /**
     * Command keys taken from the arguments; saveCommand reads the chosen key from here by
     * selectedIndex.
     */
    private var commands: List<String>? = null
    private var adapter: CommandAdapter? = null
    /**
     * Only assigned in saveCommand, and only when preferences already hold a stored action list.
     */
    private lateinit var listAction: ActionList

    // Views
    private lateinit var optionButton: Button
    private lateinit var backButton: Button

    // Properties
    private var additionalProperties: AdditionalProperties? = null
    private lateinit var viewModel: RulesEngineViewModel
    private var deviceId: String = ""
    /**
     * Stays -1 until the adapter reports a tap, which is why the select button starts disabled;
     * saveCommand indexes commands with it.
     */
    private var selectedIndex = -1
    /**
     * When true, saveCommand passes the action to editActionCommandListener instead of writing it
     * to preferences.
     */
    private var isRuleEditing = false

    // Interfaces
    interface EditActionCommandListener {
        fun onActionSaved(action: Action)
    }

    /**
     * The host must assign this before a save happens with isRuleEditing true, or the lateinit
     * access throws.
     */
    lateinit var editActionCommandListener: EditActionCommandListener

    companion object {}

    // Lifecycle methods
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws at attach time if the host does not implement RulesEngineDescription, since
        // onCreateView calls it unconditionally.
        mListener = if (context is RulesEngineDescription) {
            context
        } else {
            throw ClassCastException("$context must implement RulesEngineDescription")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            // Both keys must be present for either value to load; otherwise commands stays null
            // and deviceId stays empty.
            if (containsKey("deviceId") && containsKey("commands")) {
                commands = getStringArrayList("commands")
                deviceId = getString("deviceId")!!
            }
            if (containsKey("isRuleEditing")) {
                isRuleEditing = getBoolean("isRuleEditing")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_general_list, container, false)
        val recyclerView = view.findViewById<View>(R.id.general_list_recycler) as RecyclerView
        val inputTitle = getString(R.string.rules_engine_assign_device_action_title)
        mListener.setTitle(inputTitle)
        val inputDescription =
            getString(R.string.rules_engine_assign_device_action_description)
        mListener.setDescription(inputDescription)

        // Views setup
        viewModel = ViewModelProvider(this).get(RulesEngineViewModel::class.java)
        optionButton = view.findViewById(R.id.option_button)
        optionButton.visibility = View.VISIBLE
        // Disabled at first because no row is selected yet, so selectedIndex would still be -1 on
        // a save.
        optionButton.isEnabled = false
        optionButton.setText(R.string.general_select)
        optionButton.setTextColor(Color.parseColor("#e7e9e9"))
        optionButton.setOnClickListener { onOptionButtonClick(it) }

        backButton = view.findViewById(R.id.back_button)
        backButton.visibility = View.VISIBLE
        backButton.setOnClickListener { onBackButtonClick(it) }

        // Adapter
        adapter?.notifyDataSetChanged()
        recyclerView.layoutManager = LinearLayoutManager(activity)
        adapter = CommandAdapter(commands!!)
        adapter!!.selectionListener = object : CommandAdapter.SelectionListener {
            // Enables the button and records the index, then openCommandDialog decides; for dialog
            // commands it disables the button again straight away.
            override fun onSelected(position: Int) {
                with(optionButton) {
                    isEnabled = true
                    setTextColor(
                        ContextCompat.getColor(
                            this@AssignDeviceActionFragment.context!!,
                            R.color.getStartedButton
                        )
                    )
                }
                selectedIndex = position
                openCommandDialog(commands!![position])
            }
        }

        recyclerView.adapter = adapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        return view
    }

    private fun onOptionButtonClick(view: View) {
        saveCommand(additionalProperties)
    }

    private fun onBackButtonClick(view: View) {
        // Returns to the previous screen without saving anything.
        parentFragmentManager.popBackStack()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Command Management
    fun openCommandDialog(command: String) {
        // Command actions summary
        // Showing dialog for each action that needs an additional property
        when (command) {
            "set_device_temperature", "set_brightness", "set_color_temperature", "set_color", "set_shutter_position", "set_tilt" -> {
                val transaction = parentFragmentManager.beginTransaction()
                // Any fragment already tagged "dialog" is removed in the same transaction, so only
                // one popup is shown at a time.
                val prev = parentFragmentManager.findFragmentByTag("dialog")
                if (prev != null) {
                    transaction.remove(prev)
                }
                val actionName = command
                val fragment = RulesActionPopupFragment.newInstance(actionName)
                fragment.setFragmentListener(object : RulesActionPopupFragment.ActionListener {
                    // Submitting properties saves at once, without going through the select
                    // button.
                    override fun onPropertiesSubmitted(additionalProperties: AdditionalProperties) {
                        this@AssignDeviceActionFragment.additionalProperties = additionalProperties
                        saveCommand(this@AssignDeviceActionFragment.additionalProperties)
                    }
                })
                // Putting the transaction on the back stack lets Back dismiss the popup.
                transaction.addToBackStack(null)
                fragment.show(transaction, "dialog")

                // With a popup command, saving happens from the popup callback, so the select
                // button is turned off.
                optionButton.isEnabled = false
                optionButton.setTextColor(Color.parseColor("#e7e9e9"))
            }
            else -> {
                // Commands without additional properties can be saved right away
                additionalProperties = null
                // The properties field was cleared just above, so a value left over from an
                // earlier popup command is not attached to this command when the button saves it.
                optionButton.isEnabled = true
                optionButton.setTextColor(
                    ContextCompat.getColor(requireContext(), R.color.getStartedButton)
                )
            }
        }
    }

    fun saveCommand(additionalProperties: AdditionalProperties?) {
        // this else is when adding a new action
        if (isRuleEditing) {
            // Builds the action from the chosen key, the device id and the given properties, and
            // returns to the editor without touching stored actions.
            editActionCommandListener.onActionSaved(
                Action(
                    SimplifiedCommand(
                        key = commands!![selectedIndex],
                        target = deviceId, additionalProperties = additionalProperties
                    ), true
                )
            )
            parentFragmentManager.popBackStack();
        } else {
            val mActionList: ArrayList<Action> = ArrayList()
            val gson = Gson()
            val rulesActionsJson: String =
                PreferenceUtils.getStringPref(context, "RulesActions")

            // Instantiate the new action
            val newAction = Action(
                SimplifiedCommand(
                    key = commands!![selectedIndex],
                    target = deviceId, additionalProperties = additionalProperties
                ),
                true
            )

            //---- Update json ---------------------------------
            mActionList.add(newAction)
            // The new action was added before the stored ones, so a stored list [A, B] is saved as
            // [new, A, B]; an empty stored string gives just [new].
            if (rulesActionsJson.isNotEmpty()) {
                // retrieve the actions stored
                listAction = gson.fromJson(rulesActionsJson, ActionList::class.java)
                for (action in listAction.actions) {
                    mActionList.add(action)
                }

            }

            // The whole list is rewritten under the same RulesActions key, replacing the previous
            // JSON.
            val finalJson = gson.toJson(ActionList(mActionList))
            PreferenceUtils.setStringPref(context, "RulesActions", finalJson)

            // -------------------------------------------------------

            // Go back to rules engine fragment
            val activeRulesFragment = RulesListFragment()
            // Replaces the container with a new list screen and keeps this step on the back stack.
            val transaction = parentFragmentManager.beginTransaction()
            transaction.replace(R.id.rules_fragment_container, activeRulesFragment)
            transaction.addToBackStack(null)
            transaction.commit()
        }
    }
}
