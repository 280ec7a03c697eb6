/*
 * Shows one page of devices as a vertical list. newInstance packs devices, control states and
 * pulsing row identifiers into the argument bundle, and onCreate reads back whichever keys are
 * present. onCreateView then hands all three to a ControlRecyclerAdapter, passing any absent list
 * as null.
 */
package app.bottompopup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R
import com.nordelia.viva.control.models.ControlState
import com.nordelia.viva.models.gateway.Device

class InstalledDevicesFragment : Fragment() {
    private var devices: ArrayList<Device>? = null
    private var states: ArrayList<ControlState>? = null
    private var rowPulsing: ArrayList<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments are read once into a local for the three checks below.
        val arguments = arguments
        // Each list is read only when its key exists, so a missing key leaves the field null.
        if (arguments != null && arguments.containsKey(DEVICES)) {
            devices = arguments.getParcelableArrayList(DEVICES)
        }
        if (arguments != null && arguments.containsKey(STATES)) {
            states = arguments.getParcelableArrayList(STATES)
        }
        if (arguments != null && arguments.containsKey(ROW_PULSING)) {
            rowPulsing = arguments.getStringArrayList(ROW_PULSING)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_installed_devices_list, container, false)

        val recycler = view.findViewById<RecyclerView>(R.id.installed_devices_recycler)
        with(recycler) {
            layoutManager = LinearLayoutManager(
                this@InstalledDevicesFragment.context,
                LinearLayoutManager.VERTICAL,
                false
            )
            // The recycler itself is passed along with the activity and the three lists, any of
            // which may be null.
            adapter = ControlRecyclerAdapter(
                requireActivity(),
                recycler,
                devices,
                states,
                rowPulsing
            )
            itemAnimator = DefaultItemAnimator()

        }
        return view
    }

    companion object {
        private const val DEVICES = "devices"
        private const val STATES = "states"
        private const val ROW_PULSING = "rowPulsing"

        fun newInstance(
            devices: ArrayList<Device>?,
            states: List<ControlState>?,
            rowPulsing: List<String>?
        ): InstalledDevicesFragment {
            val fragment = InstalledDevicesFragment()
            // 1 is only a starting capacity; the bundle grows to hold all three keys.
            val arguments = Bundle(1)
            // Devices is always put, even as null, so its key is present while the value can still
            // be null.
            arguments.putParcelableArrayList(DEVICES, devices)
            // States and rowPulsing are stored only when non-null, and are copied into ArrayList
            // because the bundle methods require one.
            if (states != null) {
                val arrayList = ArrayList<ControlState>()
                arrayList.addAll(states)
                arguments.putParcelableArrayList(STATES, arrayList)
            }
            if (rowPulsing != null) {
                val arrayList = ArrayList<String>()
                arrayList.addAll(rowPulsing)
                arguments.putStringArrayList(ROW_PULSING, arrayList)
            }
            fragment.arguments = arguments
            return fragment
        }
    }
}
