/*
 * Lets the user edit an existing rule: its trigger, its home-state and time conditions, its name
 * and its list of actions, and then save or delete it. The caller must pass the rule to setRule
 * before the fragment is created. onCreate then loads the installed-device catalog from
 * preferences and builds the summary rows for the rule's trigger type. onCreateView binds the
 * views, adapters and listeners. Tapping a row opens a picker fragment in the shared container,
 * and the picker's callback writes the choice into rule.triggers[0] and refreshes that row's text.
 * Saving and deleting go through RulesEngineViewModel, and server errors come back to onError
 * because the fragment registers itself as the view model's error callback.
 */
package app.rulesengine.edit

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.RulesEngineActivity
import com.nordelia.viva.rulesEngine.model.Action
import com.nordelia.viva.rulesEngine.model.Condition
import com.nordelia.viva.rulesEngine.model.DailyLocalInterval
import com.nordelia.viva.rulesEngine.model.DailyLocalTime
import com.nordelia.viva.rulesEngine.model.Event
import com.nordelia.viva.rulesEngine.model.RulesEngineDataModel
import com.nordelia.viva.rulesEngine.model.SupportedCommandsAndEventsList
import com.nordelia.viva.rulesEngine.model.SupportedCommandsAndEventsModel
import rules.engine.ui.DeviceSelectionFragment as DeviceTriggerFragment
import app.rules.deviceevent.DeviceEventFragment
import app.home.HomeStateFragment
import selvetro.RulesDataCallback
import java.text.DateFormatSymbols
import java.util.Arrays
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import rules.DeviceSelectionFragment
import app.rules.RulesEngineDescription
import app.rules.RulesEngineViewModel
import app.rules.timecondition.TimeConditionFragment
import app.rules.ui.TimeTriggerFragment
import app.util.AppUtils as PrefUtils

/**
 * Host screen for rule editing; implements RulesDataCallback so the view model can report failed
 * saves or deletes back here.
 */
class EditRuleFragment : Fragment(), RulesDataCallback {

    companion object {}

    /**
     * Set in onAttach from the host activity and used in onCreateView to set the toolbar title and
     * navigation icon.
     */
    lateinit var mListener: RulesEngineDescription
    private lateinit var viewModel: RulesEngineViewModel

    /**
     * View references are assigned in onCreateView and are only valid while the view exists.
     */
    private lateinit var ruleName: EditText
    private lateinit var saveRule: Button
    private lateinit var deleteRule: TextView
    private lateinit var addAction: AppCompatImageButton
    private lateinit var removeAction: AppCompatImageButton

    /**
     * The rule being edited, assigned by setRule; every picker callback and the save handler read
     * and change this object.
     */
    private lateinit var rule: RulesEngineDataModel
    /**
     * One row per editable part of the trigger; the row order must match the positions handled in
     * onTriggerSelected, and the time-condition row, when present, is always last.
     */
    private var summaryItems: List<SummaryItem>? = null
    private var triggerAdapter: TriggerAdapter? = null
    private var actionAdapter: ActionAdapter? = null

    /**
     * True while the action list is in remove mode; it decides the remove button's look and is
     * passed to the action adapter.
     */
    private var removingActions: Boolean = false

    /**
     * Full device catalog parsed from the "RulesMapping" preference; used for labels and by the
     * action adapter, and never filtered.
     */
    private lateinit var installedDevices: SupportedCommandsAndEventsList
    /**
     * Working copy of the catalog that filterDeviceCommands narrows before the action picker
     * opens; reset to the full catalog in onCreateView.
     */
    private lateinit var copyInstalledDevices: SupportedCommandsAndEventsList

    /**
     * Styles the remove button for the current mode, and lets the user save only when the rule has
     * at least one action.
     */
    private fun updateButton() {
        if(removingActions) {
            removeAction.setImageDrawable(requireContext().getDrawable(R.drawable.ic_minus_white))
            removeAction.setBackground(requireContext().getDrawable(R.drawable.button_remove_rules_actions))
        } else {
            removeAction.setBackground(requireContext().getDrawable(R.drawable.button_add_rules_actions))
            removeAction.setImageDrawable(requireContext().getDrawable(R.drawable.ic_minus_grey))
        }

        // With no actions there is nothing to remove, so the remove button is hidden and saving is
        // blocked (dimmed to 30% alpha).
        if(rule.actions.size > 0) {
            removeAction.visibility = View.VISIBLE
            saveRule.isEnabled = true
            saveRule.alpha = 1f
        } else {
            removeAction.visibility = View.INVISIBLE
            saveRule.isEnabled = false
            saveRule.alpha = 0.3f
        }
    }

    /**
     * Removes from the working catalog the commands an existing action already uses, so the action
     * picker cannot offer a duplicate command for the same device. Each call filters the current
     * copy rather than the full catalog, so calling it once per action narrows the list step by
     * step. With null arguments only the trigger-device and empty-device filters run.
     */
    private fun filterDeviceCommands(sourceId: String?, actionType: String?) {
        val filteredList: ArrayList<SupportedCommandsAndEventsModel> = ArrayList()

        copyInstalledDevices.products.forEach { product ->
            var filteredProduct: SupportedCommandsAndEventsModel = product
            // if there is already an action targeting this specific device
            // remove the commands that action already uses from its list
            if (sourceId != null && actionType != null && product.id == sourceId) {
                // Filtering a mutable copy leaves the product's own command list unchanged, and so
                // installedDevices as well.
                val filteredCommands = product.commands.toMutableList()
                // On and off count as one pair: an action using either removes both. For example,
                // a device_on action on device A leaves A with neither device_on nor device_off.
                if (actionType == "device_on" || actionType == "device_off") {
                    if (product.commands.contains("device_on")) {
                        filteredCommands.removeAll { it.equals("device_on") }
                    }
                    if (product.commands.contains("device_off")) {
                        filteredCommands.removeAll { it.equals("device_off") }
                    }
                } else if (actionType == "set_color" || actionType == "set_color_temperature") {
                    if (product.commands.contains("set_color")) {
                        filteredCommands.removeAll { it.equals("set_color") }
                    }
                    if (product.commands.contains("set_color_temperature")) {
                        filteredCommands.removeAll { it.equals("set_color_temperature") }
                    }

                } else if (product.commands.contains(actionType)) {
                    // The index found in the original list is valid in the copy, since nothing has
                    // been removed from the copy in this branch.
                    filteredCommands.removeAt(product.commands.indexOf(actionType))
                }
                // A new model is built with the reduced commands so the catalog entries themselves
                // are not changed.
                filteredProduct = SupportedCommandsAndEventsModel(
                    product.id,
                    product.label,
                    product.buttons,
                    product.icon,
                    product.events,
                    filteredCommands,
                    product.room
                )
            }
            filteredList.add(filteredProduct)

        }
        // if the rule already contains an event always remove the device that it refers to from the list
        if (rule.triggers[0].event != null) {
            // A device that is the source of the rule's trigger event cannot also be an action
            // target, so it is dropped whatever commands it has left.
            filteredList.removeAll { it.id == rule.triggers[0].event!!.source }
        }
        // remove every device that has no commands
        filteredList.removeAll { it.commands.isEmpty() }
        //update the installed devices copy
        copyInstalledDevices = SupportedCommandsAndEventsList(filteredList)
    }


    /**
     * Builds "device label, event name" for the trigger event. The event key selects a string
     * resource by name, so a key of "motion" would look up rules_engine_slug_motion. If no
     * installed device matches the event source, the not-installed text is returned.
     */
    private fun buildDeviceEventLabel(): String {
        installedDevices.products.forEach { product ->
            if (product.id == rule.triggers[0].event!!.source) {
                val resId = requireContext().resources.getIdentifier(
                    "rules_engine_slug_" + rule.triggers[0].event!!.key, "string",
                    requireContext().packageName
                )
                return product.label + ", " + getString(resId)
            }
        }
        return getString(R.string.rules_engine_device_not_installed)
    }

    /**
     * Reads the home state from the first condition, which must be non-null. States are stored in
     * upper case and lower-cased here to form the resource name; a state of "AWAY" is looked up as
     * rules_engine_home_state_away.
     */
    private fun buildHomeStateLabel(): String {
        var homeState = rule.triggers[0].conditions[0].homeState!!
        homeState = homeState.lowercase()
        val resourceId = resources.getIdentifier(
            "rules_engine_home_state_" + homeState, "string", requireContext().packageName
        )
        return requireContext().getString(resourceId)
    }

    /**
     * Shows the selected home event by looking up rules_engine_home_state_trigger_<key>, or a "not
     * selected" text while the trigger has no event yet.
     */
    private fun buildHomeEventLabel(): String {

        return if (rule.triggers[0].event != null) {
            "${getString(
                resources.getIdentifier(
                    "rules_engine_home_state_trigger_" + rule.triggers[0].event!!.key, "string",
                    requireContext().packageName
                )
            )}"
        } else
            getString(R.string.rules_engine_trigger_not_selected)
    }

    /**
     * Formats the time window as "HH:MM - HH:MM" followed by the selected days, or the "always"
     * text when no condition has a daily interval.
     */
    private fun buildTimeConditionLabel(): String {
        // The window is in the home-state condition of a device-event rule, in the time-period
        // condition of a home-event rule, and may be absent from either.
        val timeCondition = rule.triggers[0].conditions.find { it.dailyLocalInterval != null }

        return if (timeCondition != null) {
            var startHour = timeCondition.dailyLocalInterval!!.from.hour.toString()
            val startMinute = timeCondition.dailyLocalInterval!!.from.minute.toString()
            var finishHour = timeCondition.dailyLocalInterval!!.to.hour.toString()
            val finishMinute = timeCondition.dailyLocalInterval!!.to.minute.toString()
            // Days are stored as a string of digits, one per selected day, with 1 meaning Monday
            // and 7 meaning Sunday.
            val weekDaysIndexes = timeCondition.dailyLocalInterval!!.days.toCharArray()
            var formattedWeekDays = ""

            val dateSymbols = DateFormatSymbols()
            // DateFormatSymbols.weekdays has an empty entry at index 0 and Sunday through Saturday
            // at 1 to 7.
            val days = dateSymbols.weekdays.toMutableList()
            // move sunday to the end so that monday is index 1
            days.add(days[1])
            days.removeAt(1)

            weekDaysIndexes.forEach {
                val longDay = days[Character.getNumericValue(it)]
                val longDayShort = longDay.substring(0, 3)
                formattedWeekDays += ", " + longDayShort.capitalize()
            }

            // Zero-pads hours and minutes under 10; a window of 9:05 to 17:30 on days "13" becomes
            // "09:05 - 17:30, Mon, Wed".
            if(startHour.toInt() < 10)
                startHour = "0" + startHour
            val formattedStartMinutes = if (startMinute.toInt() < 10) ("0" + startMinute) else startMinute
            if(finishHour.toInt() < 10)
                finishHour = "0" + finishHour
            val formattedFinishMinutes = if (finishMinute.toInt() < 10) ("0" + finishMinute) else finishMinute

            return "$startHour:$formattedStartMinutes - $finishHour:$formattedFinishMinutes$formattedWeekDays"

        } else {
            getString(R.string.general_always)
        }
    }

    /**
     * Formats the time-of-day trigger as "HH:MM" followed by the selected days, using the same
     * digit coding (1 = Monday … 7 = Sunday); dailyLocalTime must be non-null.
     */
    private fun buildTimeTriggerLabel(): String {
        val hour = rule.triggers[0].dailyLocalTime!!.hour.toString()
        val minute = rule.triggers[0].dailyLocalTime!!.minute.toString()
        val weekDaysIndexes = rule.triggers[0].dailyLocalTime!!.days.toCharArray()
        var formattedWeekDays = ""
        val dateSymbols = DateFormatSymbols()
        // shortWeekdays has the same layout as weekdays: an empty entry first, then Sunday to
        // Saturday.
        var days = dateSymbols.shortWeekdays
        // drop the empty first entry and move sunday to the end so that monday is index 0
        days = Arrays.copyOfRange(days, 1, days.size)
        val first = days[0]
        // Shifts every entry left by one and puts Sunday last, giving [Mon, …, Sat, Sun]; digit d
        // then maps to index d-1.
        System.arraycopy(days, 1, days, 0, days.size - 1)
        days[days.size - 1] = first

        weekDaysIndexes.forEach {
            val shortDay = days.get(Character.getNumericValue(it)-1)
            var shortDayShort = shortDay.substring(0, 3)
            formattedWeekDays += ", " + shortDayShort.capitalize()
        }

        //Turn hour to string with leading zero if needed
        val formattedHour = if(hour.toInt() < 10) "0" + hour else hour
        val formattedMinute = if(minute.toInt() < 10) "0" + minute else minute

        // For example, 7:00 on days "67" gives "07:00, Sat, Sun".
        return "$formattedHour:$formattedMinute$formattedWeekDays"

    }

    /**
     * Called after a new trigger event is picked. For each action that targets the event's source
     * device, it shows a dialog that cannot be dismissed, so the user must either drop those
     * actions or choose another event.
     */
    private fun checkEventConflict(deviceEvent: Event) {
        rule.actions.forEach {
            if (it.command.target == deviceEvent.source) {
                val builder =
                    AlertDialog.Builder(requireContext())
                builder.setCancelable(false)
                builder.setTitle(getString(R.string.rules_engine_edit_rule_event_message))
                builder.setPositiveButton(getString(R.string.rules_engine_edit_rule_event_remove_action),
                    DialogInterface.OnClickListener { dialog, which ->
                        GlobalScope.launch(Dispatchers.Main) {
                            // Removes every action on that device at once, then refreshes the save
                            // and remove buttons and the list.
                            rule.actions.removeAll { it.command.target == deviceEvent.source }
                            updateButton()
                            actionAdapter!!.notifyDataSetChanged()
                        }
                    })

                builder.setNegativeButton(
                    getString(R.string.rules_engine_edit_rule_event_change_event),
                    DialogInterface.OnClickListener { dialog, which ->
                        GlobalScope.launch(Dispatchers.Main) {
                            // Reopens the device-event picker so a different event can replace the
                            // one just chosen.
                            openDevicePicker()
                        }
                    })

                builder.show()

            }
        }
    }

    /**
     * Opens the action picker in the shared container, with a back-stack entry so back returns
     * here. The chosen action is appended to the rule and the list and buttons are refreshed.
     */
    private fun openActionPicker() {
        var gson: Gson = Gson()
        val newFragment = DeviceSelectionFragment()
        newFragment.editActionListener = (object : DeviceSelectionFragment.EditActionListener {
            override fun onActionSelected(action: Action) {
                rule.actions.add(action)
                actionAdapter!!.notifyDataSetChanged()
                updateButton()
            }
        })
        val args = Bundle()
        args.putBoolean("isRuleEditing", true)
        newFragment.arguments = args
        // The filtered working catalog is stored as JSON under the "EditActions" preference; the
        // new fragment gets only the isRuleEditing flag through its arguments.
        var actionJson = gson.toJson(SupportedCommandsAndEventsList(copyInstalledDevices.products))
        PrefUtils.setStringPref(context, "EditActions", actionJson)
        parentFragmentManager.beginTransaction()
            .replace(R.id.rules_fragment_container, newFragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Opens the device-event picker; a picked event replaces the trigger event, updates the first
     * row, and is checked against the existing actions.
     */
    private fun openDevicePicker() {
        val newFragment = DeviceTriggerFragment()
        newFragment.fragmentListener = (object : DeviceTriggerFragment.DeviceEventListener {
            override fun onEventSelected(deviceEvent: Event) {
                rule.triggers[0].event = deviceEvent
                summaryItems!![0].summary = buildDeviceEventLabel()
                checkEventConflict(deviceEvent)
            }
        })

        parentFragmentManager.beginTransaction()
            .replace(R.id.rules_fragment_container, newFragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Opens the home-event picker; the picked event replaces the trigger event and the first row's
     * text is rebuilt.
     */
    private fun openHomeEventPicker() {
        val newFragment = DeviceEventFragment()
        newFragment.setOnDeviceEventSelectedListener(object :
            DeviceEventFragment.OnDeviceEventSelectedListener {
            override fun onDeviceEventSelected(homeEvent: Event) {
                rule.triggers[0].event = homeEvent
                summaryItems!![0].summary = buildHomeEventLabel()
            }
        })

        parentFragmentManager.beginTransaction()
            .replace(R.id.rules_fragment_container, newFragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Opens the home-state picker with the current state preselected; the first condition's home
     * state must be non-null here.
     */
    private fun openHomeStatePicker() {
        val newFragment = HomeStateFragment()
        newFragment.fragmentListener = (object : HomeStateFragment.FragmentListener {
            override fun onHomeStateSelected(homeState: String) {
                // Stored in upper case; buildHomeStateLabel relies on that when it lower-cases the
                // value to form a resource name. The home-state row is at position 1 in both
                // trigger types that show it.
                rule.triggers[0].conditions[0].homeState = homeState.uppercase()
                summaryItems!![1].summary = buildHomeStateLabel()
            }

        })
        newFragment.homeStateSelected = rule.triggers[0].conditions[0].homeState!!
        parentFragmentManager.beginTransaction()
            .replace(R.id.rules_fragment_container, newFragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Opens the time-window picker and writes the chosen interval into the rule's conditions.
     */
    private fun openTimeConditionPicker() {
        val newFragment = TimeConditionFragment()
        newFragment.fragmentListener = (object : TimeConditionFragment.OnIntervalSelectedListener {
            override fun onIntervalSelected(dailyLocalInterval: DailyLocalInterval) {
                // if there is already a time condition update it instead of creating a new one; a
                // rule's single condition holds the window, as the rule was created
                if (rule.triggers[0].conditions.size > 1) {
                    // With two or more conditions the window goes into the second one, and with
                    // exactly one it goes into that one; only an empty list gets a new
                    // TIME_PERIOD_CONDITION.
                    rule.triggers[0].conditions[1].dailyLocalInterval = dailyLocalInterval
                } else if (rule.triggers[0].conditions.size == 1) {
                    rule.triggers[0].conditions[0].dailyLocalInterval = dailyLocalInterval
                } else {
                    rule.triggers[0].conditions.add(
                        Condition(
                            "TIME_PERIOD_CONDITION",
                            null,
                            dailyLocalInterval
                        )
                    )
                }
                // Only device-event and home-event rules reach this picker, and in both the
                // time-condition row is the last one.
                summaryItems!![summaryItems!!.lastIndex].summary = buildTimeConditionLabel()
            }

        })
        parentFragmentManager.beginTransaction()
            .replace(R.id.rules_fragment_container, newFragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Opens the time-of-day picker; the picked time replaces the trigger time and the first row is
     * rebuilt.
     */
    private fun openTimeTriggerPicker() {
        val newFragment = TimeTriggerFragment()
        newFragment.fragmentListener = (object :
            TimeTriggerFragment.TimeSelectionListener {
            override fun onTimeSelected(timeTrigger: DailyLocalTime) {
                rule.triggers[0].dailyLocalTime = timeTrigger
                summaryItems!![0].summary = buildTimeTriggerLabel()
            }
        })
        parentFragmentManager.beginTransaction()
            .replace(R.id.rules_fragment_container, newFragment)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Asks before deleting. On "yes" the rule is deleted through the view model, and once the
     * returned LiveData emits, the current activity finishes and a fresh RulesEngineActivity is
     * started from the main activity instance.
     */
    private fun showDeleteConfirmDialog() {
        val builder =
            AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.rules_engine_dialog_delete_rules_message))
        builder.setPositiveButton(getString(R.string.general_yes),
            DialogInterface.OnClickListener { dialog, which ->
                GlobalScope.launch(Dispatchers.Main) {
                    val response = viewModel.deleteRule(requireContext(), rule.id)
                    response?.observe(viewLifecycleOwner) {
                        activity?.finish()
                        val intent = Intent(context, RulesEngineActivity::class.java)
                        MainActivity.getInstance2().startActivity(intent)
                    }
                }
            })

        // "No" only closes the dialog.
        builder.setNegativeButton(
            getString(R.string.general_no),
            DialogInterface.OnClickListener { dialog, which ->

                GlobalScope.launch(Dispatchers.Main) {
                }
            })
        builder.show()
    }


    /**
     * The host must implement RulesEngineDescription; any other host fails at attach time with
     * ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RulesEngineDescription) {
            mListener = context
        } else {
            throw ClassCastException("$context must implement RulesEngineDescription")
        }
    }

    /**
     * rule is lateinit, so setRule must have been called before this point or the first access
     * throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        var gson: Gson = Gson()
        var json = PrefUtils.getPref(context, "RulesMapping")
        // The device catalog comes from the "RulesMapping" preference as JSON; the working copy
        // starts as the full catalog.
        installedDevices = gson.fromJson(json, SupportedCommandsAndEventsList::class.java);
        copyInstalledDevices = installedDevices
        // Builds the summary rows for the three trigger types handled here; for any other type
        // summaryItems stays null, and onCreateView requires it to be non-null.
        when (rule.triggers[0].type) {
            "EVENTS_TRIGGER" -> {
                summaryItems = listOf(
                    SummaryItem(
                        getString(R.string.rules_engine_device_event_title),
                        buildDeviceEventLabel()
                    ),
                    SummaryItem(
                        getString(R.string.rules_engine_home_state_title),
                        buildHomeStateLabel()
                    ),
                    SummaryItem(
                        getString(R.string.rules_engine_time_condition_title),
                        buildTimeConditionLabel()
                    )
                )
            }

            "HOME_EVENTS_TRIGGER" -> {
                summaryItems = listOf(
                    SummaryItem(
                        getString(R.string.rules_engine_trigger_home_state),
                        buildHomeEventLabel()
                    ),
                    SummaryItem(
                        getString(R.string.rules_engine_time_condition_title),
                        buildTimeConditionLabel()
                    )
                )
            }

            "TIME_TRIGGER" -> {
                summaryItems = listOf(
                    SummaryItem(
                        getString(R.string.rules_engine_trigger_type_time_of_day),
                        buildTimeTriggerLabel()
                    ),
                    SummaryItem(
                        getString(R.string.rules_engine_home_state_title),
                        buildHomeStateLabel()
                    )
                )
            }
        }
    }

    /**
     * Builds the edit screen, fills it from the rule, and wires every control to edit the rule in
     * place.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_edit_rule, container, false)

        val triggersList = view.findViewById<View>(R.id.rules_edit_triggers_list) as RecyclerView
        val actionsList = view.findViewById<View>(R.id.rules_edit_actions_list) as RecyclerView
        ruleName = view.findViewById(R.id.edit_rule_name)
        saveRule = view.findViewById(R.id.edit_rule_save_button)
        deleteRule = view.findViewById(R.id.edit_rule_delete_button)
        addAction = view.findViewById(R.id.edit_rule_add_actions)
        removeAction = view.findViewById(R.id.edit_rule_remove_actions)


        // Sets up the host toolbar for this screen; invalidateOptionsMenu makes the activity
        // rebuild its options menu.
        mListener.setToolbarTitle(getString(R.string.rules_engine_edit_rule_title))
        mListener.hideExplanation()
        mListener.showCloseNavigationIcon()
        requireActivity().invalidateOptionsMenu()

        viewModel = ViewModelProvider(this).get(RulesEngineViewModel::class.java)

        // Registering this fragment makes failed view-model calls arrive at onError.
        viewModel.errorCallbackProperty = this

        triggersList.layoutManager = LinearLayoutManager(activity)
        actionsList.layoutManager = LinearLayoutManager(activity)

        triggerAdapter = TriggerAdapter(summaryItems!!)
        triggersList.adapter = triggerAdapter
        triggersList.itemAnimator = DefaultItemAnimator()

        // The action adapter shows rule.actions directly, so in-place changes to that list only
        // need a notifyDataSetChanged.
        actionAdapter = ActionAdapter(rule.actions, installedDevices)
        actionAdapter!!.setRemoveMode(removingActions)
        actionsList.adapter = actionAdapter
        actionsList.itemAnimator = DefaultItemAnimator()

        // Resets the working catalog to the full catalog each time the view is built, so earlier
        // filtering is dropped.
        copyInstalledDevices = installedDevices


        ruleName.setText(rule.name)
        updateButton()

        // Hides the soft keyboard when the name field loses focus.
        ruleName.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                var imm: InputMethodManager =
                    requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(this@EditRuleFragment.view?.windowToken, 0)
            }
        }

        ruleName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Keeps rule.name in step with the field as the user types.
                rule.name = ruleName.text.toString()
            }

        })

        triggerAdapter!!.setOnTriggerSelectedListener(object :
            TriggerAdapter.TriggerSelectedListener {
            // Maps the tapped row to its picker; the positions follow the row order built in
            // onCreate for each trigger type.
            override fun onTriggerSelected(position: Int) {
                if (rule.triggers[0].type.equals("TIME_TRIGGER")) {
                    when (position) {
                        0 -> openTimeTriggerPicker()
                        1 -> openHomeStatePicker()
                    }
                } else if (rule.triggers[0].type.equals("EVENTS_TRIGGER")) {
                    when (position) {
                        0 -> openDevicePicker()
                        1 -> openHomeStatePicker()
                        2 -> openTimeConditionPicker()
                    }
                } else if (rule.triggers[0].type.equals("HOME_EVENTS_TRIGGER")) {
                    when (position) {
                        0 -> openHomeEventPicker()
                        1 -> openTimeConditionPicker()
                    }
                }

            }

        })

        actionAdapter!!.setOnToggleListener(object : ActionAdapter.ToggleListener {
            override fun onToggle(position: Int) {
                // Flips the action's active flag in place; it is sent with the next save.
                rule.actions[position].active = !rule.actions[position].active
            }
        })

        actionAdapter!!.setOnRemoveListener(object : ActionAdapter.RemoveListener {
            override fun onRemove(position: Int) {
                // Removing the last action hides the remove button and disables save through
                // updateButton.
                rule.actions.removeAt(position)
                updateButton()
                actionAdapter!!.notifyDataSetChanged()
            }

        })

        // Tapping add leaves remove mode, filters the working catalog by every existing action (or
        // only by the trigger device when there are none), then opens the picker.
        addAction.setOnClickListener {
            removingActions = false
            if (rule.actions.size > 0) {
                rule.actions.forEach { action ->
                    filterDeviceCommands(action.command.target, action.command.key)
                }
            } else {
                filterDeviceCommands(null, null)
            }
            openActionPicker()
        }


        // Toggles remove mode and redraws the action list so rows show or hide their remove
        // control.
        removeAction.setOnClickListener {
            removingActions = !removingActions
            updateButton()
            actionAdapter!!.setRemoveMode(removingActions)
            actionAdapter!!.notifyDataSetChanged()
        }

        deleteRule.setOnClickListener {
            showDeleteConfirmDialog()
        }

        // Save is disabled at once to block repeated submissions; onError enables it again when
        // the request fails.
        saveRule.setOnClickListener {
            saveRule.isEnabled = false
            // The name is read straight from the field, and the last constructor argument is null
            // as in setRule.
            val ruleRequest = RulesEngineDataModel(
                rule.customerId,
                rule.gatewayId,
                rule.id,
                ruleName.text.toString(),
                rule.active,
                rule.triggers,
                rule.actions,
                null
            )

            val context = requireContext()
            val response = viewModel.editRule(context, ruleRequest)
            // Observed with the fragment as lifecycle owner; when a result arrives the screen goes
            // back.
            response?.observe(this) {
                activity?.onBackPressed()
            }
        }
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Re-enables saving, then shows a dialog for the two known errors: a missing device offers to
     * delete the rule, and a circular-rule error just explains. Any other message shows no dialog.
     */
    override fun onError(errorMessage: String) {
        saveRule.isEnabled = true
        val builder =
            AlertDialog.Builder(requireContext())

        when (errorMessage) {
            "device.not-found", "event.address.not-found" -> {
                builder.setMessage(getString(R.string.rules_engine_device_not_found))
                builder.setNegativeButton(getString(R.string.rules_engine_delete_rule_button),
                    DialogInterface.OnClickListener { dialog, which ->
                        showDeleteConfirmDialog()
                    })
                builder.setPositiveButton(getString(R.string.ok),
                    DialogInterface.OnClickListener { dialog, which ->
                    })
                builder.show()
            }
            "Invalid rules: No circular rules allowed" -> {
                builder.setMessage(getString(R.string.rules_engine_cyclic_error_message))

                builder.setPositiveButton(getString(R.string.ok),
                    DialogInterface.OnClickListener { dialog, which ->
                    })
                builder.show()
            }
        }
    }

    /**
     * Takes the rule to edit from the caller and must run before onCreate. It builds a new model
     * from the displayed rule's fields, with the last argument set to null.
     */
    fun setRule(displayedRule: RulesEngineDataModel) {
        rule = RulesEngineDataModel(
            displayedRule.customerId,
            displayedRule.gatewayId,
            displayedRule.id,
            displayedRule.name,
            displayedRule.active,
            displayedRule.triggers,
            displayedRule.actions,
            null
        )
    }

}
