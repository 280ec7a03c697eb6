package installed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.bridge.PageListener
import app.devicesetup.DeviceSetup
import app.installed.InstalledDevicesAdapter
import app.installed.InstalledDevicesViewModel
import com.nordelia.viva.R

/**
 * The installed devices of a room (all rooms unless one is named), as the page lists them. A tap
 * opens the device on the page; with selection enabled, each row's checkbox tells the page listener
 * (or the activity) that the device is picked instead.
 */
class InstalledDevicesFragment : Fragment() {
    var pageListener: PageListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_installed_devices_list, container, false)
        val recycler = view.findViewById<RecyclerView>(R.id.installed_devices_recycler)
        recycler.layoutManager = LinearLayoutManager(context)
        val selectionEnabled = requireArguments().getBoolean(SELECTION_ENABLED)
        val viewModel = ViewModelProvider(requireActivity())[InstalledDevicesViewModel::class.java]
        viewModel.getDevicesLiveData(requireContext(), true)?.observe(viewLifecycleOwner) { rooms ->
            val room = requireArguments().getString(ROOM) ?: getString(R.string.device_category_all_rooms)
            val devices = rooms.find { it.roomLabel == room } ?: return@observe
            val adapter = InstalledDevicesAdapter(devices.devices, selectionEnabled)
            if (selectionEnabled) {
                (pageListener ?: activity as? PageListener)?.let { adapter.removeSelectionListener = it }
            } else {
                adapter.selectionListener = object : InstalledDevicesAdapter.SelectionListener {
                    override fun onDeviceChosen(deviceId: String?) {
                        deviceId?.let { DeviceSetup.selectInstalledDevice(it) }
                    }
                }
            }
            recycler.adapter = adapter
        }
        return view
    }

    companion object {
        private const val SELECTION_ENABLED = "selectionEnabled"
        private const val ROOM = "room"

        fun newInstance(selectionEnabled: Boolean, room: String? = null) = InstalledDevicesFragment().apply {
            arguments = Bundle().apply {
                putBoolean(SELECTION_ENABLED, selectionEnabled)
                putString(ROOM, room)
            }
        }
    }
}
