/*
 * Shows the devices that can raise events, and when one is tapped it opens an event picker for
 * that device. Device data comes from the LiveData that RulesEngineViewModel returns, observed for
 * the life of the view, and every emission rebuilds the adapter. A tapped device's events, id and
 * optional buttons go as arguments to EventButtonsFragment, which replaces this fragment on the
 * back stack. When an event is chosen there, it is passed to fragmentListener and the picker is
 * popped. The host context must implement RulesEngineDescription, which receives this screen's
 * title and description.
 */
package rules.engine.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.rules.RulesEngineDescription
import app.rules.RulesEngineViewModel
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.model.Event
import com.nordelia.viva.rulesEngine.model.SupportedCommandsAndEventsModel

class DeviceSelectionFragment : Fragment() {
    interface DeviceEventListener {
        fun onEventSelected(event: Event)
    }

    /**
     * Set in onAttach, so it is available when onCreateView sets the title and description.
     */
    lateinit var mListener: RulesEngineDescription
    private lateinit var viewModel: RulesEngineViewModel
    private lateinit var backButton: Button
    private var devices: List<SupportedCommandsAndEventsModel>? = null
    private var deviceAdapter: InstalledDeviceAdapter? = null
    /**
     * Has no default, so whoever creates this fragment must set it before the user picks an event,
     * or forwarding the event throws.
     */
    lateinit var fragmentListener: DeviceEventListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any other host fails at once with ClassCastException, instead of failing later when
        // mListener is first read.
        if (context is RulesEngineDescription) {
            mListener = context
        } else {
            throw ClassCastException("$context must implement RulesEngineDescription")
        }
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val layoutView = inflater.inflate(R.layout.fragment_general_list, container, false)

        val listView = layoutView.findViewById<View>(R.id.general_list_recycler) as RecyclerView

        val title = getString(R.string.rules_engine_event_device_select_device_title)
        mListener.setTitle(title)
        val description = getString(R.string.rules_engine_event_device_select_device_description)
        mListener.setDescription(description)
        backButton = layoutView.findViewById(R.id.back_button)
        backButton.visibility = View.VISIBLE

        // Scoped to this fragment, so this ViewModel instance is not shared with the activity or
        // with other fragments.
        viewModel = ViewModelProvider(this)[RulesEngineViewModel::class.java]
        // If getEventRules returns null, nothing is observed and the list stays empty.
        viewModel.getEventRules(requireContext())?.observe(viewLifecycleOwner) {
            populateDevices(listView, it)
        }

        backButton.setOnClickListener { goBack(it) }
        return layoutView
    }

    /**
     * Each call stores the new list and installs a new layout manager and adapter, so the list
     * always shows the latest emission.
     */
    private fun populateDevices(
        listView: RecyclerView, it: List<SupportedCommandsAndEventsModel>
    ) {
        devices = it

        if (deviceAdapter != null) {
            deviceAdapter!!.notifyDataSetChanged()
        }

        listView.layoutManager = LinearLayoutManager(activity)

        deviceAdapter = InstalledDeviceAdapter(devices!!)
        deviceAdapter!!.selectionListener = object : InstalledDeviceAdapter.InstalledDeviceListener {
            override fun onSelected(position: Int) {
                val eventList = devices!!
                val args = Bundle()
                args.putStringArrayList("events", ArrayList(eventList[position].events))
                args.putString("deviceId", eventList[position].id)
                // The "buttons" key is only put in the arguments when the device has buttons, so
                // the picker must allow for the key being absent.
                if (eventList[position].buttons != null) {
                    args.putStringArray("buttons", eventList[position].buttons?.toTypedArray())
                }
                val eventButtonsFragment = EventButtonsFragment()
                eventButtonsFragment.fragmentListener = object : EventButtonsFragment.EventListener {
                    override fun onEventSelected(event: Event) {
                        fragmentListener.onEventSelected(event)
                        // Pops the transaction added below, which brings back this device list
                        // after the event has been forwarded.
                        parentFragmentManager.popBackStack()
                    }
                }
                eventButtonsFragment.arguments = args
                val transaction = parentFragmentManager.beginTransaction()
                transaction.replace(R.id.rules_fragment_container, eventButtonsFragment)
                // Being on the back stack lets Back, or the pop after a selection, return to the
                // device list.
                transaction.addToBackStack(null)
                transaction.commit()
            }
        }

        listView.adapter = deviceAdapter
        listView.itemAnimator = DefaultItemAnimator()
    }

    /**
     * Pops the parent manager's most recent back-stack entry; the clicked view is not used.
     */
    private fun goBack(it: View) {
        val fragmentManager = parentFragmentManager
        fragmentManager.popBackStack()
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
