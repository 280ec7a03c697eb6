package app.rules.deviceevent

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.home.HomeStateAdapter
import app.home.HomeStateItem
import app.rules.RulesEngineDescription
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.model.Event

/**
 * The home events that can trigger a rule, one radio row each; Select hands the chosen one back as
 * an Event whose key names it (the label is rules_engine_home_state_trigger_<key>).
 */
class DeviceEventFragment : Fragment() {

    interface OnDeviceEventSelectedListener {
        fun onDeviceEventSelected(homeEvent: Event)
    }

    private var listener: OnDeviceEventSelectedListener? = null
    private var eventKey: String? = null
    private val keys = listOf("home")

    fun setOnDeviceEventSelectedListener(listener: OnDeviceEventSelectedListener) {
        this.listener = listener
    }

    /** Preselects the event chosen before. */
    fun setEventKey(key: String) {
        eventKey = key
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_general_list, container, false)
        (activity as? RulesEngineDescription)?.setTitle(getString(R.string.rules_engine_trigger_home_state))
        var selected = keys.indexOf(eventKey).coerceAtLeast(0)
        val items = keys.map { HomeStateItem("trigger_$it", getString(R.string.rules_engine_home_state_trigger_home_description)) }
        val list = view.findViewById<RecyclerView>(R.id.general_list_recycler)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = HomeStateAdapter(items).apply {
            setSelectedIndex(selected)
            selectionListener = object : HomeStateAdapter.SelectionListener {
                override fun onSelected(position: Int) {
                    selected = position
                }
            }
        }
        view.findViewById<Button>(R.id.back_button).setOnClickListener { parentFragmentManager.popBackStack() }
        view.findViewById<Button>(R.id.option_button).apply {
            visibility = View.VISIBLE
            setText(R.string.general_select)
            setOnClickListener {
                listener?.onDeviceEventSelected(Event(keys[selected], "", null))
                parentFragmentManager.popBackStack()
            }
        }
        return view
    }
}
