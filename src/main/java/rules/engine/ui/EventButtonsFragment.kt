/*
 * Lets the user pick one event for a device and hands the result to fragmentListener as an Event.
 * onCreate reads the device id, event names and optional button names from the arguments, and
 * onCreateView lists the events through EventSelectionAdapter. Picking a button press or hold
 * event while button names were supplied pushes a SelectionFragment, and the button chosen there
 * is sent back as an Event with AdditionalButtonProperties. Picking any other event enables the
 * assign button, which sends an Event with no extra properties. Both paths then pop the back
 * stack.
 */
package rules.engine.ui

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
import app.rules.RulesEngineDescription
import app.rules.RulesEngineViewModel
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.model.AdditionalButtonProperties
import com.nordelia.viva.rulesEngine.model.Event

/**
 * A fragment representing a list of Items.
 */
class EventButtonsFragment : Fragment() {
    /**
     * Set in onAttach from the host activity, which must implement RulesEngineDescription; used to
     * set the screen title and description.
     */
    lateinit var mListener: RulesEngineDescription

    /**
     * Must be set by whoever creates this fragment before an event is chosen, because both result
     * paths call it.
     */
    lateinit var fragmentListener: EventListener

    private var buttons: List<String>? = null

    private var events: List<String>? = null

    private var adapter: EventSelectionAdapter? = null

    /**
     * Index into events of the last tapped row; it is read when the assign button or a button
     * selection reports the result.
     */
    private var selectedIndex = 0

    private var deviceId: String = ""

    private lateinit var optionButton: Button

    private lateinit var backButton: Button

    private lateinit var viewModel: RulesEngineViewModel

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RulesEngineDescription) {
            mListener = context
        } else {
            throw ClassCastException("$context must implement RulesEngineDescription")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // Events and deviceId are read only when both keys are present; without them events
            // stays null and onCreateView fails at events!!.
            if (it.containsKey("deviceId") && it.containsKey("events")) {
                events = it.getStringArrayList("events")
                deviceId = it.getString("deviceId")!!
            }
            if (it.containsKey("buttons")) {
                buttons = it.getStringArray("buttons")!!.toList()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_general_list, container, false)

        val list = view.findViewById<RecyclerView>(R.id.general_list_recycler)

        // set up the UI for this fragment
        mListener.apply {
            setTitle(getString(R.string.rules_engine_event_device_assign_device_event_title))
            setDescription(getString(R.string.rules_engine_event_device_assign_device_event_description))
        }

        optionButton = view.findViewById(R.id.option_button)
        backButton = view.findViewById(R.id.back_button)

        optionButton.visibility = View.VISIBLE
        // Starts disabled so the assign button cannot report an event before a row is tapped;
        // onSelected enables it.
        optionButton.isEnabled = false
        optionButton.setTextColor(Color.parseColor("#e7e9e9"))
        optionButton.setText(R.string.rules_engine_assign_button)

        backButton.visibility = View.VISIBLE

        viewModel = ViewModelProvider(this).get(RulesEngineViewModel::class.java)

        adapter?.notifyDataSetChanged()

        // initialize the adapter and RecyclerView
        list.layoutManager = LinearLayoutManager(activity)
        adapter = EventSelectionAdapter(
            events!!
        ).apply {
            selectionListener =
                object : EventSelectionAdapter.EventSelectionListener {
                    override fun onSelected(position: Int) {
                        selectedIndex = position
                        buttons?.let {
                            // Button events need a chosen button, so they go to SelectionFragment
                            // instead of enabling the assign button; when buttons is null this
                            // block is skipped and they enable the button like any other event.
                            if (events!![position] == "device_button_pressed" || events!![position] == "device_button_held") {
                                val selectionFragment = SelectionFragment()
                                selectionFragment.fragmentListener =
                                    object : SelectionFragment.SelectionListener {
                                        override fun onButtonSelected(button: String) {
                                            fragmentListener.onEventSelected(
                                                Event(
                                                    events!![selectedIndex],
                                                    deviceId,
                                                    AdditionalButtonProperties(button)
                                                )
                                            )
                                            // SelectionFragment also pops the back stack after
                                            // calling this listener, so one button choice requests
                                            // two pops.
                                            parentFragmentManager.popBackStack()
                                        }
                                    }
                                selectionFragment.arguments =
                                    Bundle().apply { putStringArray("buttons", it.toTypedArray()) }
                                val transaction = parentFragmentManager.beginTransaction()
                                transaction.replace(
                                    R.id.rules_fragment_container,
                                    selectionFragment
                                )
                                transaction.addToBackStack(null)
                                transaction.commit()
                                // Returns from onSelected itself, so the assign button stays
                                // disabled while the button choice is pending.
                                return
                            }

                        }
                        optionButton.isEnabled = true
                        optionButton.setTextColor(
                            ContextCompat.getColor(
                                context!!,
                                R.color.getStartedButton
                            )
                        )
                    }
                }
        }
        list.adapter = adapter
        list.itemAnimator = DefaultItemAnimator()

        optionButton.setOnClickListener {
            onOptionClicked(it)
        }

        backButton.setOnClickListener {
            onBackClicked(it)
        }

        return view
    }

    private fun onOptionClicked(view: View) {
        // Sends the event with null button properties; selectedIndex is valid here because the
        // button is enabled only after a row is selected.
        fragmentListener.onEventSelected(Event(events!![selectedIndex], deviceId, null))
        parentFragmentManager.popBackStack()
    }

    private fun onBackClicked(view: View) {
        parentFragmentManager.popBackStack()
    }


    interface EventListener {
        fun onEventSelected(event: Event)
    }

    companion object
}
