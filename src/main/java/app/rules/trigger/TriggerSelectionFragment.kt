/*
 * Lets the user set up one rule trigger of the kind given in the "triggerType" argument, shown as
 * a list of option rows whose summaries reflect the current choices. onCreate loads the installed
 * device mapping from preferences and builds the fixed rows for that kind. onCreateView binds the
 * rows to a TriggerAdapter and sends a tapped row index to a picker fragment, which replaces this
 * one on the back stack. Each picker reports back through a listener that stores the choice in a
 * field and rewrites the matching row's description. Next saves the choices as a Trigger in JSON
 * preferences and moves on to the next step.
 */
package app.rules.trigger

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rules.RulesEngineDescription
import app.rules.RulesEngineViewModel
import app.rules.deviceevent.DeviceEventFragment
import rules.DeviceSelectionFragment as NextStepFragment
import app.rules.timecondition.TimeConditionFragment
import app.rules.ui.TimeTriggerFragment
import app.home.HomeStateFragment
import app.util.AppUtils as PreferenceUtils
import com.google.gson.Gson
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.model.Condition
import com.nordelia.viva.rulesEngine.model.DailyLocalInterval
import com.nordelia.viva.rulesEngine.model.DailyLocalTime
import com.nordelia.viva.rulesEngine.model.Event
import com.nordelia.viva.rulesEngine.model.SupportedCommandsAndEventsList
import com.nordelia.viva.rulesEngine.model.Trigger
import com.nordelia.viva.rulesEngine.model.TriggerList
import com.nordelia.viva.rulesEngine.model.TriggerType
import rules.engine.ui.DeviceSelectionFragment
import java.text.DateFormatSymbols
import java.util.Locale

/**
 * Fields outlive this fragment's own view while a picker is on top, because replace with
 * addToBackStack keeps the fragment instance but destroys its view; that is how picks survive the
 * round trip.
 */
class TriggerSelectionFragment : Fragment() {
    companion object {
    }

    /**
     * Host activity, set in onAttach; it receives the screen title and description.
     */
    lateinit var mListener: RulesEngineDescription
    private var adapter: TriggerAdapter? = null
    /**
     * Rows shown by the adapter. Their positions are fixed per trigger kind, and picker callbacks
     * write into them by index, so any reordering must be matched in onSelected and in each
     * callback.
     */
    private var options: List<TriggerModel>? = null
    private var triggerType: TriggerType? = null
    private lateinit var nextButton: Button
    private lateinit var backButton: Button
    private lateinit var viewModel: RulesEngineViewModel
    private lateinit var installedDevices: SupportedCommandsAndEventsList
    /**
     * Chosen time of day for timeOfDay triggers; it stays null until picked, which keeps Next
     * disabled.
     */
    private var dailyTime: DailyLocalTime? = null
    /**
     * Optional active interval; null means no limit and shows as the always text.
     */
    private var timeCondition: DailyLocalInterval? = null
    /**
     * Device or home event picked for deviceEvents or homeStateChange triggers.
     */
    private var event: Event? = null
    private lateinit var trigger: Trigger
    /**
     * Selected home state condition, kept lowercase here and uppercased when saved, so always
     * becomes ALWAYS.
     */
    private var homeState = "always"


    /**
     * Next is usable only once a time of day or an event has been chosen, since the other
     * conditions are optional. It is called from onCreateView, so it picks up choices made while a
     * picker was on top.
     */
    private fun updateNextButtonState() {
        if (dailyTime == null && event == null) {
            // Disable the button and set text color to gray
            nextButton.isEnabled = false
            nextButton.setTextColor(Color.parseColor("#e7e9e9"))
        } else {
            // Enable the button and restore its regular text color
            nextButton.isEnabled = true
            nextButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.getStartedButton))
        }
    }

    /**
     * Opens the device event picker; the callback stores the event and refreshes row 0, which is
     * the event row for deviceEvents.
     */
    private fun openDeviceEventPicker() {
        val deviceEventFragment = DeviceSelectionFragment()
        deviceEventFragment.fragmentListener = (object : DeviceSelectionFragment.DeviceEventListener {
            override fun onEventSelected(deviceEvent: Event) {
                event = deviceEvent
                options!![0].description = buildDeviceEventSummary()
            }
        })
        parentFragmentManager.commit {
            replace(R.id.rules_fragment_container, deviceEventFragment)
            addToBackStack(null)
        }
    }

    /**
     * Opens the home event picker and preselects the current event's key, so a returning user sees
     * the earlier choice.
     */
    private fun openHomeEventPicker() {
        val deviceEventFragment = DeviceEventFragment()
        deviceEventFragment.setOnDeviceEventSelectedListener(object : DeviceEventFragment.OnDeviceEventSelectedListener{
            override fun onDeviceEventSelected(homeEvent: Event) {
                event = homeEvent
                options!![0].description = buildHomeStateTriggerSummary()
            }
        })
        if(event != null){
            deviceEventFragment.setEventKey(event!!.key);
        }
        parentFragmentManager.commit {
            replace(R.id.rules_fragment_container, deviceEventFragment)
            addToBackStack(null)
        }
    }

    /**
     * Row 1 is the home state row for both timeOfDay and deviceEvents, the only kinds whose
     * onSelected opens this picker.
     */
    private fun openHomeStatePicker() {
        val homeStateFragment = HomeStateFragment()
        homeStateFragment.fragmentListener = (object : HomeStateFragment.FragmentListener {
            override fun onHomeStateSelected(state: String) {
                homeState = state
                options!![1].description = buildHomeStateSummary()
            }
        })
        homeStateFragment.homeStateSelected = homeState
        parentFragmentManager.commit {
            replace(R.id.rules_fragment_container, homeStateFragment)
            addToBackStack(null)
        }
    }

    private fun openTimeConditionPicker() {
        val timeFragment = TimeConditionFragment()
        timeFragment.fragmentListener = (object : TimeConditionFragment.OnIntervalSelectedListener {
            override fun onIntervalSelected(dailyLocal: DailyLocalInterval) {
                timeCondition = dailyLocal
                // The interval row is at index 2 for device events but at index 1 for home state
                // changes, matching the option lists built in onCreate.
                if (triggerType == TriggerType.deviceEvents) {
                    options!![2].description = buildTimeConditionSummary()
                } else if (triggerType == TriggerType.homeStateChange) {
                    options!![1].description = buildTimeConditionSummary()
                }
            }
        })
        // Seeds the picker with the existing interval, so editing starts from it.
        if (timeCondition != null) {
            timeFragment.interval = timeCondition!!
        }
        parentFragmentManager.commit {
            replace(R.id.rules_fragment_container, timeFragment)
            addToBackStack(null)
        }
    }

    /**
     * Opens the time picker seeded with any saved time; the callback updates row 0.
     */
    private fun openTimeOfDayPicker() {
        val timeFragment = TimeTriggerFragment()
        timeFragment.fragmentListener = (object : TimeTriggerFragment.TimeSelectionListener {
            override fun onTimeSelected(timeTrigger: DailyLocalTime) {
                dailyTime = timeTrigger
                options!![0].description = buildTimeOfDaySummary()
            }
        })
        if (dailyTime != null) {
            timeFragment.setSelectedTime(dailyTime!!)
        }
        parentFragmentManager.commit {
            replace(R.id.rules_fragment_container, timeFragment)
            addToBackStack(null)
        }
    }

    /**
     * Saves the trigger first, then replaces this screen with the next step on the back stack, so
     * Back returns here.
     */
    private fun onNextClicked(cView: View) {
        saveTrigger()
        val nextFrag = NextStepFragment()
        parentFragmentManager.commit {
            replace(R.id.rules_fragment_container, nextFrag)
            addToBackStack(null)
        }
    }

    /**
     * Builds one Trigger from the fields for the current kind and stores a one-element TriggerList
     * as JSON under RulesTrigger, replacing any earlier value. Time triggers carry a home state
     * condition and the daily time. Device event triggers carry the event and a home state
     * condition limited by the optional interval. Home state change triggers carry the event and
     * only a time period condition. Each branch also calls removeDevice on the view model and
     * passes the event's source only for device events.
     */
    private fun saveTrigger() {
        when (triggerType) {
            TriggerType.timeOfDay -> {
                val conditions =
                    mutableListOf(Condition("HOME_STATE_CONDITION", homeState.uppercase(Locale.ROOT), null))
                trigger = Trigger("TIME_TRIGGER", null, conditions, dailyTime)
                viewModel.removeDevice(requireContext(), null)
            }
            TriggerType.deviceEvents -> {
                val conditions = mutableListOf(
                    Condition("HOME_STATE_CONDITION", homeState.uppercase(Locale.ROOT), timeCondition)
                )
                trigger = Trigger("EVENTS_TRIGGER", event, conditions, null)
                // On this path Next is enabled only after an event is picked, because dailyTime is
                // set only by the time of day picker.
                viewModel.removeDevice(requireContext(), event!!.source)
            }
            TriggerType.homeStateChange -> {
                val conditions =
                    mutableListOf(Condition("TIME_PERIOD_CONDITION", null, timeCondition))
                trigger = Trigger("HOME_EVENTS_TRIGGER", event, conditions, null)
                viewModel.removeDevice(requireContext(), null)
            }
            else -> {}
        }
        val gson = Gson()
        val triggers = listOf(trigger)
        val triggerStr = gson.toJson(TriggerList(triggers))
        PreferenceUtils.setStringPref(context, "RulesTrigger", triggerStr)
    }

    /**
     * Pushes the title and description for the current kind to the host; an unknown kind changes
     * nothing.
     */
    private fun updateTriggerTitle() {
        if (triggerType === TriggerType.timeOfDay) {
            mListener.setTitle(getString(R.string.rules_engine_time_of_day_trigger_home_title))
            mListener.setDescription(
                getString(R.string.rules_engine_time_of_day_trigger_home_description)
            )
        } else if (triggerType === TriggerType.deviceEvents) {
            mListener.setTitle(getString(R.string.rules_engine_event_device_trigger_home_title))
            mListener.setDescription(
                getString(R.string.rules_engine_event_device_trigger_home_description)
            )
        } else if (triggerType === TriggerType.homeStateChange) {
            mListener.setTitle(getString(R.string.rules_engine_home_state_trigger_home_title))
            mListener.setDescription(
                getString(R.string.rules_engine_home_state_trigger_home_description)
            )
        }
    }

    /**
     * Finds the installed product whose id equals the event's source, then joins its label with
     * the event name, looked up as a string resource by name; for example, key k resolves
     * rules_engine_slug_k. With no event or no matching product, it shows the not-selected text.
     */
    private fun buildDeviceEventSummary(): String {
        if (event != null) {
            for (product in installedDevices.products) {
                if (product.id == event!!.source) {
                    val resources = resources
                    val resourceId = resources.getIdentifier(
                        "rules_engine_slug_" + event!!.key,
                        "string",
                        requireContext().packageName
                    )
                    val displayName = getString(resourceId)
                    return product.label + ", " + displayName
                }
            }
        }
        return getString(R.string.rules_engine_trigger_not_selected)
    }

    /**
     * Maps the state to a string resource by name; for example, always resolves
     * rules_engine_home_state_always.
     */
    private fun buildHomeStateSummary(): String {
        val homeStateKey = homeState.lowercase(Locale.ROOT)
        val resources = requireContext().resources
        val resourceId = resources.getIdentifier(
            "rules_engine_home_state_$homeStateKey",
            "string",
            requireContext().packageName
        )
        return requireContext().getString(resourceId)
    }

    /**
     * Uses the same lookup by name for the home event, with rules_engine_home_state_trigger_
     * followed by the event key.
     */
    private fun buildHomeStateTriggerSummary(): String {
        return if (event != null) {
            val resources = resources
            val resourceId = resources.getIdentifier(
                "rules_engine_home_state_trigger_" + event!!.key,
                "string",
                requireContext().packageName
            )
            getString(resourceId).toString()
        } else {
            getString(R.string.rules_engine_trigger_not_selected)
        }
    }

    /**
     * Formats the interval as HH:mm - HH:mm followed by short day names. Each character of days is
     * a digit from 1 to 7, with Monday first. For example, 7:05 to 18:30 with days 15 gives "07:05
     * - 18:30, Mon, Fri" in an English locale. Without an interval it shows the always text.
     */
    private fun buildTimeConditionSummary(): String {
        if (timeCondition != null) {
            var fromHour = timeCondition!!.from.hour.toString()
            var fromMinute = timeCondition!!.from.minute.toString()
            var toHour = timeCondition!!.to.hour.toString()
            var toMinute = timeCondition!!.to.minute.toString()
            var days = ""
            for (d in timeCondition!!.days.toCharArray()) {
                // weekdays is indexed by the Calendar day constants, Sunday at 1 through Saturday
                // at 7. After the shift below, index 1 is Monday and index 7 is Sunday.
                val weekDays = DateFormatSymbols().weekdays
                val weekDaysList =
                    weekDays.toMutableList()
                // Move Sunday to the end so that day digits 1..7 map to Monday..Sunday
                weekDaysList.add(weekDaysList[1])
                weekDaysList.removeAt(1)
                // Keeps the first three letters and capitalizes the first one for locales whose
                // day names are lowercase.
                days += ", " + weekDaysList[Character.getNumericValue(d)].substring(0, 3)
                    .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
            }
            // Pads to two digits: 9 becomes 09, while 10 and above stay as they are.
            if (fromHour.toInt() < 10) {
                fromHour = "0$fromHour"
            }
            if (fromMinute.toInt() < 10) {
                fromMinute = "0$fromMinute"
            }
            if (toHour.toInt() < 10) {
                toHour = "0$toHour"
            }
            if (toMinute.toInt() < 10) {
                toMinute = "0$toMinute"
            }
            return "$fromHour:$fromMinute - $toHour:$toMinute$days"
        }
        return getString(R.string.general_always)
    }

    /**
     * Applies the same formatting to a single time; for example, 8:00 on days 67 gives "08:00,
     * Sat, Sun". It shows the not-selected text until a time is picked.
     */
    private fun buildTimeOfDaySummary(): String {
        if (dailyTime != null) {
            var hour = dailyTime!!.hour.toString()
            var minute = dailyTime!!.minute.toString()
            var days = ""
            for (d in dailyTime!!.days.toCharArray()) {
                val weekDays = DateFormatSymbols().weekdays
                val weekDaysList =
                    weekDays.toMutableList()
                // Move Sunday to the end so that day digits 1..7 map to Monday..Sunday
                weekDaysList.add(weekDaysList[1])
                weekDaysList.removeAt(1)
                days += ", " + weekDaysList[Character.getNumericValue(d)].substring(0, 3)
                    .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
            }
            if (hour.toInt() < 10) {
                hour = "0$hour"
            }
            if (minute.toInt() < 10) {
                minute = "0$minute"
            }
            return "$hour:$minute$days"
        }
        return getString(R.string.rules_engine_trigger_not_selected)
    }

    /**
     * The host must implement RulesEngineDescription; otherwise attaching fails with
     * ClassCastException.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RulesEngineDescription) {
            mListener = context
        } else {
            throw ClassCastException(context.toString() + " must implement RulesEngineDescription")
        }
    }

    /**
     * Runs before onCreateView, which needs the options built here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Parses the RulesMapping JSON into the installed products that buildDeviceEventSummary
        // matches against.
        val installedDevicesStr = PreferenceUtils.getPref(getContext(), "RulesMapping")
        installedDevices =
            Gson().fromJson(
                installedDevicesStr,
                SupportedCommandsAndEventsList::class.java
            )
        val bundle = arguments
        if (bundle != null) {
            if (bundle.containsKey("triggerType")) {
                // Compares by identity, which works for enum constants; a missing or unknown kind
                // leaves options null.
                val type = bundle.getSerializable("triggerType")
                if (type === TriggerType.timeOfDay) {
                    triggerType = TriggerType.timeOfDay
                    // Row 0 is the time of day and row 1 is the home state.
                    options = listOf(
                        TriggerModel(
                            triggerType!!,
                            getString(R.string.rules_engine_time_of_day_title),
                            buildTimeOfDaySummary()
                        ),
                        TriggerModel(
                            triggerType!!,
                            getString(R.string.rules_engine_home_state_title),
                            buildHomeStateSummary()
                        )
                    )
                } else if (type === TriggerType.deviceEvents) {
                    triggerType = TriggerType.deviceEvents
                    // Row 0 is the device event, row 1 the home state and row 2 the interval.
                    options = listOf(
                        TriggerModel(
                            triggerType!!,
                            getString(R.string.rules_engine_device_event_title),
                            buildDeviceEventSummary()
                        ),
                        TriggerModel(
                            triggerType!!,
                            getString(R.string.rules_engine_home_state_title),
                            buildHomeStateSummary()
                        ),
                        TriggerModel(
                            triggerType!!,
                            getString(R.string.rules_engine_time_condition_title),
                            buildTimeConditionSummary()
                        )
                    )
                } else if (type === TriggerType.homeStateChange) {
                    triggerType = TriggerType.homeStateChange
                    // Row 0 is the home event and row 1 the interval.
                    options = listOf(
                        TriggerModel(
                            triggerType!!,
                            getString(R.string.rules_engine_trigger_home_state),
                            buildHomeStateTriggerSummary()
                        ),
                        TriggerModel(
                            triggerType!!,
                            getString(R.string.rules_engine_time_condition_title),
                            buildTimeConditionSummary()
                        )
                    )
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Runs again each time the user returns from a picker, rebuilding the adapter from options
        // so that rewritten descriptions appear.
        val rootView: View = inflater.inflate(R.layout.fragment_general_list, container, false)
        val recyclerView =
            rootView.findViewById<View>(R.id.general_list_recycler) as RecyclerView
        // Sets the host title here rather than in onCreate, so it is applied again each time the
        // view is recreated.
        updateTriggerTitle()
        // Scoped to this fragment, so the view model lasts as long as the fragment instance.
        viewModel = ViewModelProvider(this).get(RulesEngineViewModel::class.java)
        adapter?.notifyDataSetChanged()
        recyclerView.layoutManager = LinearLayoutManager(activity)
        adapter = TriggerAdapter(options!!)
        adapter!!.selectionListener = (object : TriggerAdapter.OnSelectionListener {
            // Dispatches by row index within the current kind; the indexes must match the lists
            // built in onCreate.
            override fun onSelected(index: Int) {
                if (triggerType === TriggerType.timeOfDay) {
                    when (index) {
                        0 -> openTimeOfDayPicker()
                        1 -> openHomeStatePicker()
                        else -> {}
                    }
                } else if (triggerType === TriggerType.deviceEvents) {
                    when (index) {
                        0 -> openDeviceEventPicker()
                        1 -> openHomeStatePicker()
                        2 -> openTimeConditionPicker()
                        else -> {}
                    }
                } else if (triggerType === TriggerType.homeStateChange) {
                    when (index) {
                        0 -> openHomeEventPicker()
                        1 -> openTimeConditionPicker()
                        else -> {}
                    }
                }
            }
        })
        nextButton = rootView.findViewById(R.id.next_button)
        nextButton.visibility = View.VISIBLE
        backButton = rootView.findViewById(R.id.back_button)
        backButton.visibility = View.VISIBLE
        // Evaluated after nextButton is bound, since it writes to it.
        updateNextButtonState()
        nextButton.setOnClickListener { onNextClicked(it) }
        backButton.setOnClickListener { onBackClicked(it) }
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = DefaultItemAnimator()
        return rootView
    }

    /**
     * Pops the back stack to leave this screen.
     */
    private fun onBackClicked(view: View) {
        parentFragmentManager.popBackStack()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
