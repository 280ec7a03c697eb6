/*
 * Lets the user pick a device for a rule action, then opens the action editor for that device's
 * commands. In editing mode, set by the "isRuleEditing" argument, the list is parsed from the
 * "EditActions" preference JSON. Otherwise the view model supplies the devices, and commands
 * already used by the actions stored under "RulesActions" are removed, along with any device left
 * without commands. Picking a row replaces rules_fragment_container with the editor on the back
 * stack, passing "commands" and "deviceId". The host activity must implement
 * RulesEngineDescription, and in editing mode editActionListener must be set before a row is
 * picked.
 */
package rules

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rules.RulesEngineDescription
import app.rules.RulesEngineViewModel
import app.util.AppUtils
import com.google.gson.Gson
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.model.Action
import com.nordelia.viva.rulesEngine.model.ActionList
import com.nordelia.viva.rulesEngine.model.SupportedCommandsAndEventsList
import com.nordelia.viva.rulesEngine.model.SupportedCommandsAndEventsModel
import rules.AssignDeviceActionFragment as RuleEditorFragment

class DeviceSelectionFragment : Fragment() {
    private lateinit var viewModel: RulesEngineViewModel
    /**
     * Set in onAttach; receives the screen title and description when the view is created.
     */
    lateinit var mListener: RulesEngineDescription
    private var adapter: DeviceAdapter? = null
    private lateinit var backButton: Button
    /**
     * Read in onCreate, so it is known before onCreateView chooses where the device list comes
     * from.
     */
    private var ruleEditing: Boolean = false
    /**
     * Receives the action saved in the editor; it is only called in editing mode.
     */
    lateinit var editActionListener: EditActionListener
    /**
     * The list shown by the adapter and indexed by the selection callbacks; removeCommandForDevice
     * replaces its products.
     */
    private var supportedList: SupportedCommandsAndEventsList? = null
    private var actionList: ActionList? = null
    /**
     * Tracks the inserted empty-state label so that a later list update can remove it before a new
     * one may be added.
     */
    private var emptyMessageView: TextView? = null

    companion object {}

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing at attach time exposes a host that lacks RulesEngineDescription before any view
        // work uses mListener.
        if (context is RulesEngineDescription) {
            mListener = context
        } else {
            throw ClassCastException("$context must implement RulesEngineDescription")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the key, ruleEditing keeps its default of false; the !! relies on arguments
        // being non-null, which the key check has already shown.
        if (arguments?.containsKey("isRuleEditing") == true) {
            ruleEditing = arguments?.getBoolean("isRuleEditing")!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_general_list, container, false)
        val recyclerView = view.findViewById<View>(R.id.general_list_recycler) as RecyclerView

        val title = getString(R.string.rules_engine_select_device_title)
        mListener.setTitle(title)

        val description = getString(R.string.rules_engine_select_device_description)
        mListener.setDescription(description)

        backButton = view.findViewById(R.id.back_button)
        backButton.visibility = View.VISIBLE

        // The editing path reads its list synchronously from preferences and does not filter out
        // commands already used by actions.
        if (ruleEditing) {
            val actionsList = AppUtils.getPref(context, "EditActions")
            var listOfActions = Gson().fromJson(actionsList, SupportedCommandsAndEventsList::class.java)
            supportedList = listOfActions
            adapter?.notifyDataSetChanged()

            recyclerView.layoutManager = LinearLayoutManager(activity)
            adapter = DeviceAdapter(supportedList!!.products)
            if (supportedList!!.products.isEmpty()) {
                showEmptyState(view)
            }
            adapter!!.selectionListener = object : DeviceAdapter.SelectionListener {
                override fun onItemSelected(position: Int) {
                    val bundle = Bundle()
                    // putStringArrayList needs an ArrayList, so the product's command list is
                    // copied into one.
                    bundle.putStringArrayList(
                        "commands",
                        ArrayList(supportedList!!.products[position].commands)
                    )
                    bundle.putString("deviceId", supportedList!!.products[position].id)
                    val fragment = RuleEditorFragment()
                    if (ruleEditing) {
                        bundle.putBoolean("isRuleEditing", true)
                        // Routes the editor's save back out: editActionListener gets the action,
                        // then popping the back stack removes the editor and returns to this list.
                        fragment.editActionCommandListener = (object : RuleEditorFragment.EditActionCommandListener {
                            override fun onActionSaved(action: Action) {
                                editActionListener.onActionSelected(action)
                                parentFragmentManager.popBackStack()
                            }
                        })
                    }
                    fragment.arguments = bundle
                    val transaction = parentFragmentManager.beginTransaction()
                    transaction.replace(
                        R.id.rules_fragment_container,
                        fragment
                    )
                    // Putting the transaction on the back stack lets back navigation return to the
                    // device list.
                    transaction.addToBackStack(null)
                    transaction.commit()
                }
            }

            recyclerView.adapter = adapter
            recyclerView.itemAnimator = DefaultItemAnimator()
        } else {
            viewModel = ViewModelProvider(this).get(RulesEngineViewModel::class.java)

            // Observed with viewLifecycleOwner, so updates stop once the view is destroyed. Each
            // emission rebuilds the list, and a null LiveData leaves the list unset.
            viewModel.getAvailableDevices(requireContext())?.observe(viewLifecycleOwner) { list ->
                setupDeviceList(recyclerView, view, list)
            }
        }

        backButton.setOnClickListener {
            onBackClicked(it)
        }

        return view
    }

    /**
     * Runs once per emitted list. It loads the stored actions, strips the commands they already
     * use, then builds a fresh adapter and a fresh selection callback over the filtered products.
     */
    private fun setupDeviceList(
        recyclerView: RecyclerView,
        view: View,
        list: SupportedCommandsAndEventsList?,
    ) {
        // "RulesActions" holds ActionList JSON; each action's command target and key name a device
        // and a command to hide.
        val actionsList = AppUtils.getPref(context, "RulesActions")
        actionList = Gson().fromJson(actionsList, ActionList::class.java)
        supportedList = list
        adapter?.notifyDataSetChanged()

        // isNullOrEmpty covers both a null parse result and an empty actions list, so no filtering
        // runs in either case.
        if (!actionList?.actions.isNullOrEmpty()) {
            for (action in actionList!!.actions) {
                removeCommandForDevice(action.command.target, action.command.key)
            }

            adapter?.notifyDataSetChanged()
        }

        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The adapter is created after filtering so that it shows the reduced product list.
        adapter = DeviceAdapter(supportedList!!.products)
        // Removing the earlier label keeps repeated emissions from stacking several empty-state
        // messages.
        emptyMessageView?.let { (view as ViewGroup).removeView(it) }
        emptyMessageView = null
        if (supportedList!!.products.isEmpty()) {
            showEmptyState(view)
        }
        adapter!!.selectionListener = object : DeviceAdapter.SelectionListener {
            override fun onItemSelected(position: Int) {
                val bundle = Bundle()
                // The position indexes supportedList.products, the same list the adapter displays,
                // so the row and the device match.
                bundle.putStringArrayList("commands", ArrayList(supportedList!!.products[position].commands))
                bundle.putString("deviceId", supportedList!!.products[position].id)
                val fragment = RuleEditorFragment()
                if (ruleEditing) {
                    bundle.putBoolean("isRuleEditing", true)
                    fragment.editActionCommandListener = (object : RuleEditorFragment.EditActionCommandListener {
                        override fun onActionSaved(action: Action) {
                            editActionListener.onActionSelected(action)
                            parentFragmentManager.popBackStack()
                        }
                    })
                }
                fragment.arguments = bundle
                val transaction = parentFragmentManager.beginTransaction()
                transaction.replace(
                    R.id.rules_fragment_container,
                    fragment
                )
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }

        recyclerView.adapter = adapter
        recyclerView.itemAnimator = DefaultItemAnimator()
    }

    /**
     * Rebuilds the product list, replacing the matching device with a copy that lacks the given
     * command. On and off are removed as a pair, and so are color and color temperature: for
     * device "d1" with commands [device_on, device_off, set_level], the command "device_on" leaves
     * [set_level]. A null id or command copies every product unchanged.
     */
    private fun removeCommandForDevice(deviceId: String?, command: String?) {
        val newProducts = ArrayList<SupportedCommandsAndEventsModel>()
        for (product in supportedList!!.products) {
            if (deviceId != null && command != null) {
                if (product.id == deviceId) {
                    // The commands are copied into a mutable list so that the original product's
                    // list is left as it was; the product is then rebuilt around the copy.
                    var mutable = product.commands.toMutableList()
                    when {
                        command == "device_on" || command == "device_off" -> {
                            if (product.commands.contains("device_on")) {
                                mutable.removeAll {
                                    it == "device_on"
                                }
                            }
                            if (product.commands.contains("device_off")) {
                                mutable.removeAll {
                                    it == "device_off"
                                }
                            }
                        }
                        command == "set_color" || command == "set_color_temperature" -> {
                            if (product.commands.contains("set_color")) {
                                mutable.removeAll {
                                    it == "set_color"
                                }
                            }
                            if (product.commands.contains("set_color_temperature")) {
                                mutable.removeAll {
                                    it == "set_color_temperature"
                                }
                            }
                        }
                        else -> {
                            // For any other command, only its first occurrence is removed, since
                            // indexOf finds the first match.
                            if (product.commands.contains(command)) {
                                val index = product.commands.indexOf(command)
                                mutable.removeAt(index)
                            }
                        }
                    }
                    val newProduct = SupportedCommandsAndEventsModel(
                        product.id,
                        product.label,
                        product.buttons,
                        product.icon,
                        product.events,
                        mutable,
                        product.room
                    )
                    newProducts.add(newProduct)
                } else {
                    newProducts.add(product)
                }
            } else {
                newProducts.add(product)
            }
        }

        // This runs even when nothing matched, so a device with no commands left is dropped; for
        // example, a device with only [device_on, device_off] disappears once an on action exists.
        newProducts.removeAll { it.commands.isEmpty() }
        supportedList!!.products = newProducts
    }

    /**
     * Requires the fragment's root view to be a ConstraintLayout, or the cast throws
     * ClassCastException. The label goes in at index 0, so it is drawn beneath the other children.
     */
    private fun showEmptyState(view: View) {
        val constraintLayout = view as ConstraintLayout
        val constraintSet = ConstraintSet()

        val emptyMessage = TextView(requireContext()).apply {
            // ConstraintSet addresses views by id, so the new label needs a generated one.
            id = View.generateViewId()
            text = getString(R.string.rules_engine_no_actions_available)
            gravity = Gravity.CENTER
            // Context.getColor needs API 23; older devices keep the default text color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setTextColor(requireContext().getColor(R.color.bodyTextColor))
            }
            textSize = 18f
        }

        constraintLayout.addView(emptyMessage, 0)
        emptyMessageView = emptyMessage
        // Cloning after addView captures the layout's existing constraints together with the new
        // label before the new ones are added.
        constraintSet.clone(constraintLayout)
        // Top and bottom to the parent center the label vertically; the left and right links add a
        // 24 pixel margin on each side.
        constraintSet.connect(
            emptyMessage.id,
            ConstraintSet.TOP,
            ConstraintSet.PARENT_ID,
            ConstraintSet.TOP
        )
        constraintSet.connect(
            emptyMessage.id,
            ConstraintSet.BOTTOM,
            ConstraintSet.PARENT_ID,
            ConstraintSet.BOTTOM
        )
        constraintSet.connect(
            emptyMessage.id,
            ConstraintSet.LEFT,
            ConstraintSet.PARENT_ID,
            ConstraintSet.LEFT,
            24
        )
        constraintSet.connect(
            emptyMessage.id,
            ConstraintSet.RIGHT,
            ConstraintSet.PARENT_ID,
            ConstraintSet.RIGHT,
            24
        )
        constraintSet.applyTo(constraintLayout)
    }

    private fun onBackClicked(view: View) {
        parentFragmentManager.popBackStack()
    }

    /**
     * Implemented by the fragment's owner to receive an action edited from this screen.
     */
    interface EditActionListener {
        fun onActionSelected(action: Action)
    }

}
