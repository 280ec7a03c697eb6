/*
 * Shows the installed rooms in tabs, keeps a local list of control states for each device in step
 * with MQTT reports, and sends room-wide light commands. Rooms and states come from
 * ControlViewModel as LiveData in updateDataWhenViewLoaded. MQTT messages arrive through
 * onMessage, which moves to the main thread and routes each report through receiveMqttReport and
 * handleDeviceReport into controlStates, then pushes that list to RoomPagerAdapter. Devices the
 * user has just switched are held in updatedDeviceIds, which the adapter receives for pulsing
 * rows, and a report for such a device is applied only once its value matches the requested one.
 * The fragment subscribes to MqttBus when it is constructed, so onCreateView must run before any
 * method that touches the lateinit views or the adapter.
 */
package com.nordelia.viva.control.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.capabilities.Capabilities
import com.google.android.material.tabs.TabLayout
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.DeviceActions
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.control.models.ControlState
import com.nordelia.viva.devices.DevicesActivity
import com.nordelia.viva.devices.models.RoomDevices
import com.nordelia.viva.iot.awsiot.messages.BrightnessReport
import com.nordelia.viva.iot.awsiot.messages.BusDeviceStates
import com.nordelia.viva.iot.awsiot.messages.ColorReport
import com.nordelia.viva.iot.awsiot.messages.ColorTemperatureReport
import com.nordelia.viva.iot.awsiot.messages.CommandResult
import com.nordelia.viva.iot.awsiot.messages.Connected
import com.nordelia.viva.iot.awsiot.messages.Disconnected
import com.nordelia.viva.iot.awsiot.messages.MqttMessage
import com.nordelia.viva.iot.awsiot.messages.Off
import com.nordelia.viva.iot.awsiot.messages.OffReport
import com.nordelia.viva.iot.awsiot.messages.On
import com.nordelia.viva.iot.awsiot.messages.OnReport
import com.nordelia.viva.iot.awsiot.messages.PositionReport
import com.nordelia.viva.iot.awsiot.messages.SetPosition
import com.nordelia.viva.iot.awsiot.messages.SetTilt
import com.nordelia.viva.iot.awsiot.messages.TiltReport
import com.nordelia.viva.models.gateway.Device
import com.nordelia.viva.rulesEngine.RulesEngineActivity
import app.mqtt.commands.ControlViewModel
import app.mqtt.commands.MqttCommandSender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import logging.Logger2 as Logger
import app.mqtt.MqttBus
import app.mqtt.MqttManager
import app.mqtt.MqttMessageListener
import app.bottompopup.RoomPagerAdapter
import app.util.AppUtils as VivaUtils

class ControlFragment : Fragment(), DeviceActions,
    MqttMessageListener {
    /**
     * Host activity, set in onAttach and cleared in onDetach; it is told through onViewReady once
     * the views are bound.
     */
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Obtained from the activity's ViewModelProvider in onCreateView, so it is scoped to the
     * activity rather than to this fragment.
     */
    private lateinit var viewModel: ControlViewModel
    /**
     * Room of the selected tab; the all-lights buttons and hasLightDevices act on it. It becomes
     * null when no room label matches the selected page title.
     */
    private var currentRoom: RoomDevices? = null
    /**
     * Always the first room of the latest room fetch; MQTT reports and Connected/Disconnected
     * messages look up devices only in this room.
     */
    private var roomDevices: RoomDevices? = null
    /**
     * Null until states are fetched or addControlState creates it. While it is null,
     * updateLightStates and updateControlState store nothing, because they go through ?. calls.
     */
    private var controlStates: MutableList<ControlState>? = null

    init {
        // Runs at construction, before onAttach and onCreateView, so the companion instance and
        // the bus subscription exist before any view does. MQTT messages can therefore arrive
        // while the lateinit views are still unset.
        instance = this
        try {
            val activity = MainActivity.getInstance()
            if (activity != null) {
                MqttBus.get(activity).addSubscriber(this)
            }
        } catch (exception: Exception) {
            // A failure to subscribe is only printed; the fragment is still built, but it then
            // receives no MQTT messages.
            exception.printStackTrace()
        }
    }

    /**
     * True until the first non-empty room list is handled or fetchStatesWithDevices runs; it stops
     * the initial sync or state fetch from repeating on later room emissions.
     */
    private var firstLoad: Boolean = true

    private lateinit var tabLayout: TabLayout // Shows room tabs
    private lateinit var viewPager: ViewPager // Shows the entire content depending on room tab
    private lateinit var viewPagerAdapter: RoomPagerAdapter
    private lateinit var controlTitle: AppCompatTextView
    private lateinit var addButton: AppCompatImageView // The plus button to add controls
    private lateinit var buttonAllLights: Button
    private lateinit var allLightsIndicator: RadioGroup
    private lateinit var onAllLight: RadioButton
    private lateinit var offAllLight: RadioButton
    private lateinit var allLightContainer: ConstraintLayout
    private lateinit var noDevicesInstalled: TextView
    private lateinit var allLightsTextView: TextView
    private lateinit var noDevicesInstalledImage: AppCompatImageView
    private lateinit var addDevice: AppCompatButton
    /**
     * Ids of devices that have a pending user change. The adapter receives this list for pulsing
     * rows, and applyReportValue holds back reports for these ids until the reported value
     * matches. An id can appear more than once, which is why removeUpdatedDevice uses removeAll.
     */
    private val updatedDeviceIds = mutableListOf<String>()

    /**
     * Shows the All lights buttons when the current room has lights
     */
    private fun updateAllLightVisibility() {

        // Depends on currentRoom, so it must be called again whenever the selected room changes.
        if (hasLightDevices())
            allLightContainer.visibility = View.VISIBLE
        else
            allLightContainer.visibility = View.GONE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement OnFragmentInteractionListener; attaching to any other context
        // throws at once.
        if (context is OnFragmentInteractionListener)
            listener = context
        else
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Binds every lateinit view here; the click handlers and the update methods below rely on
        // these fields being set.
        val view = inflater.inflate(R.layout.fragment_control, container, false)
        tabLayout = view.findViewById(R.id.installed_control_tab_layout)
        viewPager = view.findViewById(R.id.installed_control_view_pager)
        controlTitle = view.findViewById(R.id.control_title)
        addButton = view.findViewById(R.id.control_plus_icon)
        buttonAllLights = view.findViewById(R.id.button_all_lights)
        allLightsTextView = view.findViewById(R.id.control_all_lights)
        allLightsIndicator = view.findViewById(R.id.control_all_lights_indicator)
        onAllLight = view.findViewById(R.id.control_all_lights_indicator_light_on)
        offAllLight = view.findViewById(R.id.control_all_lights_indicator_light_off)
        allLightContainer = view.findViewById(R.id.all_light_container)
        noDevicesInstalled = view.findViewById(R.id.no_control_installed)
        noDevicesInstalledImage = view.findViewById(R.id.empty_control)
        addDevice = view.findViewById(R.id.install_control_button)
        updateTitle()
        // The empty-state install button switches the bottom navigation to home, then runs
        // onRefresh, which opens DevicesActivity in install mode.
        addDevice.setOnClickListener {
            BottomNavigationController.instance.selectHome()
            onRefresh()
        }

        addButton.setOnClickListener {
            MainActivity.getInstance().openControlAdd(this)
        }

        // Turning all lights on needs currentRoom to be set, which happens only after
        // updateDataWhenViewLoaded has received a non-empty room list; before that, currentRoom!!
        // throws.
        onAllLight.setOnClickListener {
            val animationSwitch =
                AnimationUtils.loadAnimation(context, R.anim.right_to_left_all_lights)
            buttonAllLights.startAnimation(animationSwitch)

            // With MQTT enabled, the command goes only to the lights of the selected room;
            // otherwise switchAllLights(true) is used.
            if (Capabilities.isMqttEnabled(requireContext())) {
                MqttCommandSender.commands.setRoomLights(true, currentRoom!!)
            } else {
                MqttCommandSender.commands.switchAllLights(true)
            }

            // Flag the light states of the room so the list shows the change
            updateLightStates("1", currentRoom!!.devices)

            val room = viewPager.adapter

            room!!.notifyDataSetChanged()

        }

        offAllLight.setOnClickListener {

            val animationSwitch =
                AnimationUtils.loadAnimation(context, R.anim.left_to_right_all_lights)
            buttonAllLights.startAnimation(animationSwitch)

            // Same flow as the on handler, sending false and marking the room's lights with "0".
            val context1 = requireContext()
            if (Capabilities.isMqttEnabled(context1)) {
                MqttCommandSender.commands.setRoomLights(false, currentRoom!!)
            } else {
                MqttCommandSender.commands.switchAllLights(false)
            }

            // Flag the light states of the room so the list shows the change
            updateLightStates("0", currentRoom!!.devices)

            val room = viewPager.adapter

            room!!.notifyDataSetChanged()
        }

        viewModel = ViewModelProvider(requireActivity()).get(
            ControlViewModel::class.java
        )
        // updatedDeviceIds is handed to the adapter through setRowPulsing; this fragment then adds
        // and removes ids in that list as commands are sent and reports arrive.
        viewPagerAdapter = RoomPagerAdapter(childFragmentManager)
        viewPagerAdapter.setRowPulsing(updatedDeviceIds)
        viewPager.adapter = viewPagerAdapter
        tabLayout.setupWithViewPager(viewPager)
        // Tells the host that the views and adapter are ready, once everything above has been set
        // up.
        listener?.onViewReady()

        return view
    }

    /**
     * Called when the fragment leaves its host; listener is cleared after the bus step so no
     * callback reaches a detached host.
     */
    override fun onDetach() {
        super.onDetach()
        // The subscription is removed only when a context is still available.
        // Otherwise this fragment stays on the bus.
        if (context != null) {
            val mainActivity: MainActivity = MainActivity.getInstance()
            MqttBus.get(mainActivity).removeSubscriber(this)
        }

        listener = null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Picks the title from three checks in order: not connected wins over updated, and updated
     * wins over the updating state. The two animated titles pulse without end; the plain title
     * clears the animation.
     */
    fun updateTitle() {
        val animationRotateCenter =
            AnimationUtils.loadAnimation(requireContext(), R.anim.pulse_fade_in_out)
        animationRotateCenter.repeatCount = Animation.INFINITE

        val updated: Boolean =
            VivaUtils.getBoolPref(requireContext(), "dataUpdateComplete", false)
        val noConnection = VivaUtils.getConnectionType(requireContext()) == "none"
        // && binds tighter than ||, so this reads as noConnection || (MQTT enabled && client not
        // connected). For example, with a network present, MQTT enabled and the client down, the
        // title shows the connecting text.
        val notConnected = noConnection ||
            Capabilities.isMqttEnabled(
                requireContext()
            ) && !MqttManager[requireContext()].isClientConnected()

        when {
            notConnected -> {
                controlTitle.text = getString(R.string.general_connecting)
                controlTitle.startAnimation(animationRotateCenter)
            }
            updated -> {
                controlTitle.text = getString(R.string.control_screen_title)
                controlTitle.clearAnimation()
            }
            else -> {
                controlTitle.text = getString(R.string.general_updating)
                controlTitle.startAnimation(animationRotateCenter)
            }
        }
    }

    /**
     * Observes the room list with this fragment as the LifecycleOwner, so the callback stops when
     * the fragment is destroyed. Every emission redraws either the empty state or the tabs.
     */
    fun updateDataWhenViewLoaded(
    ) {
        Logger.getInstance().log("ControlFragment updateDataWhenViewLoaded")


        viewModel.fetchRooms(requireContext())?.observe(this, Observer { rooms ->
            if (rooms.isNullOrEmpty()) {
                allLightContainer.visibility = View.INVISIBLE
                addButton.visibility = View.INVISIBLE
                tabLayout.visibility = View.INVISIBLE
                viewPager.visibility = View.INVISIBLE
                noDevicesInstalled.visibility = View.VISIBLE
                noDevicesInstalledImage.visibility = View.VISIBLE
                addDevice.visibility = View.VISIBLE
            } else {
                // Only the first non-empty emission loads states. With MQTT enabled and connected,
                // it asks for the states of the first room's devices over MQTT; otherwise it
                // fetches them from the view model.
                if (firstLoad) {
                    firstLoad = false
                    var synced = false
                    if (Capabilities.isMqttEnabled(requireContext())) {
                        if (MqttManager[requireContext()].isClientConnected()) {
                            if (rooms[0].devices.size > 0)
                                MqttCommandSender.commands.syncAllStates(rooms[0].devices)
                            // synced is set even when the first room has no devices, so in that
                            // case no states are fetched at all.
                            synced = true
                        }
                    }

                    if (!synced) {
                        viewModel.fetchStates()?.observe(this, Observer { status ->
                            controlStates = status?.toMutableList()
                            viewPagerAdapter.setStates(status)
                            viewPagerAdapter.notifyDataSetChanged()
                        })
                    }
                }


                allLightContainer.visibility = View.VISIBLE
                addButton.visibility = View.VISIBLE
                tabLayout.visibility = View.VISIBLE
                viewPager.visibility = View.VISIBLE
                noDevicesInstalled.visibility = View.INVISIBLE
                noDevicesInstalledImage.visibility = View.INVISIBLE
                addDevice.visibility = View.INVISIBLE

                viewPagerAdapter.setRooms(rooms)
                // Both the selected room and the report room start as the first room;
                // onPageSelected later changes only currentRoom.
                currentRoom = rooms[0]
                roomDevices = rooms[0]
                updateAllLightVisibility()
                viewPagerAdapter.notifyDataSetChanged()

                // Adds a listener on each non-empty emission. The listener uses the rooms list
                // captured by that emission.
                viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {

                    }

                    override fun onPageSelected(position: Int) {

                        // Find the room matching the selected tab
                        val currentRoom =
                            rooms.firstOrNull { room -> room.roomLabel == viewPagerAdapter.getPageTitle(position) }

                        this@ControlFragment.currentRoom = currentRoom
                        updateAllLightVisibility()
                        // Show the room name when MQTT is enabled
                        if (Capabilities.isMqttEnabled(requireContext()))
                            allLightsTextView.text =
                                viewPagerAdapter.getPageTitle(position)

                        // Remember the last selected room
                        VivaUtils.setStringPref(
                            context,
                            "LastRoomControl",
                            viewPagerAdapter.getPageTitle(position).toString()
                        )
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                    }
                })


                val lastRoomVisited = VivaUtils.getPref(
                    context,
                    "LastRoomControl"
                )

                if (!lastRoomVisited.isNullOrEmpty()) {

                    // indexOfFirst returns -1 when the saved label matches no current room.
                    val location =
                        rooms.indexOfFirst { room -> room.roomLabel == lastRoomVisited }


                    viewPager.setCurrentItem(
                        location,
                        true
                    )
                }
            }
        })
    }

    /**
     * Asks MQTT for the states of the first room's devices. It clears firstLoad so that
     * updateDataWhenViewLoaded does not sync or fetch again, and does nothing while roomDevices is
     * null or has no devices.
     */
    fun fetchStatesWithDevices() {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.getInstance().log("MQTT is fetching states with devices")
        }

        if (roomDevices == null) return

        if (roomDevices!!.devices.size > 0) {
            firstLoad = false
            MqttCommandSender.commands.syncAllStates(
                roomDevices!!.devices
            )
        }
    }

    /**
     * Refetches states through fetchStates(true) and hands them only to the adapter; unlike
     * onReportReceived, it leaves controlStates as it is.
     */
    fun refreshStatesFromWeb() {
        Logger.getInstance().log("ControlFragment:: start refreshing states from web")

        viewModel.fetchStates(true)
            ?.observe(
                this,
                Observer { status ->
                    viewPagerAdapter.setStates(status)
                    viewPagerAdapter.notifyDataSetChanged()
                })
    }

    /**
     * Acts on two report types: CONTROL_STATE refetches states and replaces controlStates, and
     * CONTROL_DEVICE refetches rooms and resets roomDevices. Any other type is only logged.
     */
    fun onReportReceived(type: String) {
        Logger.getInstance().log("ReportReceived of type: " + type)

        val update = type == MqttCommandSender.ControlReportType.CONTROL_STATE.type

        if (update) {
            viewModel.fetchStates(true)
                ?.observe(
                    this,
                    Observer { status ->
                        Logger.getInstance().log("ReportReceived and get new states")

                        controlStates = status?.toMutableList()
                        viewPagerAdapter.setStates(status)
                        viewPagerAdapter.notifyDataSetChanged()
                    })
        } else if (type == MqttCommandSender.ControlReportType.CONTROL_DEVICE.type) {
            try {
                // activity is checked first so that requireActivity, which throws when no activity
                // is attached, is not reached in that case.
                if (activity == null || requireActivity().applicationContext == null) {
                    Logger.getInstance().log("ReportReceived activity null")
                } else {
                    val context = requireActivity().applicationContext
                    viewModel.fetchRooms(context, true)
                        ?.observe(this,
                            Observer { rooms ->
                                Logger.getInstance().log("ReportReceived and get new devices")
                                viewPagerAdapter.setRooms(rooms)
                                if (rooms != null && rooms.isNotEmpty())
                                    // Only roomDevices follows the new first room; currentRoom
                                    // keeps the room chosen from the tabs.
                                    roomDevices = rooms[0]

                                viewPagerAdapter.notifyDataSetChanged()
                            })
                }
            } catch (exception: NullPointerException) {
                Logger.getInstance().log("ReportReceived of type: " + type + ", but error: NullPointerException")
            } catch (exception: Exception) {
                exception.printStackTrace()
                Logger.getInstance().log("ReportReceived of type: " + type + ", but error: " + exception)
            }
        }

    }

    /**
     * For each light in the list, sets its ON_OFF state to value, or appends a new ON_OFF state
     * with no timestamp, and flags the device id as pulsing. Non-light devices are skipped. The id
     * is flagged even when controlStates is null and nothing is stored.
     */
    private fun updateLightStates(value: String, list: ArrayList<Device>) {

        for (element in list) {
            if (element.isSmartOrManualLight) {
                // Check if we have the object and modify it else create it
                val control =
                    controlStates?.firstOrNull { x ->
                        x.deviceId == element.id
                                && x.key == "ON_OFF"
                    }
                if (control != null)
                    control.value = value
                else
                    controlStates?.add(
                        ControlState(
                            element.id,
                            "ON_OFF",
                            value,
                            null,
                            element.nodeAddress
                        )
                    )

                this.updatedDeviceIds.add(element.id)
            }
        }
    }

    /**
     * Returns true as soon as one device in the selected room is a smart or manual light; a null
     * room or null device list gives false.
     */
    private fun hasLightDevices(): Boolean {
        currentRoom?.devices?.forEach {
            if (it.isSmartOrManualLight)
                return true
        }
        return false
    }

    /**
     * Records a user-set value for one device key and marks the device as pending. The id is
     * removed before it is added, so it appears exactly once in updatedDeviceIds. A new entry gets
     * a null timestamp and a null node address.
     */
    fun updateControlState(key: String, id: String, value: String) {

        val index =
            controlStates?.indexOfFirst { x -> x.deviceId == id && x.key == key }

        // The isNotEmpty check is redundant once a valid index exists; any index other than -1
        // means the entry is present.
        if (index != null && index != -1 && controlStates != null && controlStates!!.isNotEmpty()) {
            // modify
            controlStates!![index].value = value
            this.removeUpdatedDevice(id)
            this.updatedDeviceIds.add(id)
        } else {
            // add
            val control = ControlState(id, key, value, null, null)
            controlStates?.add(control)
            this.removeUpdatedDevice(id)
            this.updatedDeviceIds.add(id)
        }
    }

    /**
     * Removes every copy of the id, since updateLightStates can add the same id several times.
     */
    fun removeUpdatedDevice(id: String) {
        updatedDeviceIds.removeAll { x -> x == id }
    }

    /**
     * Applies value to the state at index unless the device is pending with a different value. For
     * example, after all lights are switched on the state holds "1" and is pulsing; an OffReport
     * carrying "0" is dropped, and a later OnReport carrying "1" is applied and clears the pulse.
     * An accepted message is passed to MqttCommandSender.commands.sendMessage, and the adapter is
     * refreshed on the main thread.
     */
    private fun applyReportValue(
        message: MqttMessage,
        index: Int,
        value: String
    ) {
        var isPulsing = false
        for (s in updatedDeviceIds) {

            if (s == controlStates!![index].deviceId) {
                isPulsing = true
                break
            }

        }


        if (controlStates != null) {
            if (!isPulsing || controlStates!![index].value == value) {
                // Apply the new value
                controlStates!![index].value = value
                // Storing the report time lets handleDeviceReport discard older reports that
                // arrive later.
                controlStates!![index].lastTimestamp = message.time

                // Stop pulsing the device
                this.removeUpdatedDevice(controlStates!![index].deviceId)

                MqttCommandSender.commands.sendMessage(
                    message
                )

                GlobalScope.launch(Dispatchers.Main) {
                    viewPagerAdapter.setStates(controlStates)
                    viewPagerAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Finds the device in roomDevices whose node address equals the message target or source, then
     * creates or updates its state for key. Reports for devices outside roomDevices are dropped
     * without a log.
     */
    private fun handleDeviceReport(
        msg: MqttMessage,
        key: String,
        value: String
    ) {
        val device = roomDevices?.devices?.firstOrNull { item ->
            item.nodeAddress == msg.target || item.nodeAddress == msg.source
        }

        if (device != null) {

            val index =
                controlStates?.indexOfFirst { x ->
                    x.key == key
                            && x.deviceId == device.id
                }

            // No state exists yet for this device and key, so one is created with the report time
            // and then applied through its new last index.
            if (index == null || index == -1 || controlStates == null || controlStates!!.isEmpty()) {
                // create new state
                this.addControlState(
                    key,
                    device.id,
                    device.nodeAddress,
                    value,
                    msg.time
                )

                // addControlState has already cleared the device's pulse, so applyReportValue
                // always applies this first value.
                applyReportValue(
                    msg,
                    controlStates!!.lastIndex,
                    value
                )
            } else if (controlStates != null && controlStates!!.isNotEmpty()) {
                // Discard if current messages is older than last update time
                val lastUpdate = msg.time

                // A report is dropped only when it is strictly older than the stored timestamp.
                // For example, with a stored 1000, a report at 900 is discarded and a report at
                // 1000 is accepted. A state with a null timestamp, such as one set by
                // updateControlState, accepts any report.
                if (controlStates!![index].lastTimestamp != null
                    && controlStates!![index].lastTimestamp as Long > lastUpdate
                ) {
                    // Discard report because is older than last time
                    Logger.getInstance().log(
                        "MQTT Discard " + msg.type + " because lastTimestamp: "
                                + controlStates!![index].lastTimestamp + " and reportTimestamp: " + lastUpdate
                    )
                    return
                }
                Logger.getInstance().log("MQTT " + msg.type + " accepted " + msg.source)
                // Copies the device's node address onto the state, since states added by
                // updateControlState start without one.
                controlStates!![index].nodeAddress = device.nodeAddress

                applyReportValue(
                    msg,
                    index,
                    value
                )
            }
        }

    }

    /**
     * Creates a state that carries the report time and node address. It starts a new list when
     * controlStates is null or empty, or else appends, then clears the device's pulse.
     */
    private fun addControlState(
        key: String,
        devId: String,
        nodeAddress: String?,
        value: String,
        time: Long
    ) {
        val control =
            ControlState(
                devId,
                key,
                value,
                time,
                nodeAddress
            )

        if (controlStates == null || controlStates!!.isEmpty())

            controlStates = mutableListOf(control)

        else
            controlStates?.add(control)
        // Stop pulsing the device
        this.removeUpdatedDevice(devId)
    }


    /**
     * Turns each report into a key and string value for handleDeviceReport. Connected and
     * Disconnected only change the device's disconnected flag. Any failure is logged and printed,
     * so one bad message does not stop later ones.
     */
    private fun receiveMqttReport(msg: MqttMessage) {
        try {
            // Message types not listed here, including CommandResult and BusDeviceStates, fall
            // through and change nothing.
            when (msg) {
                is On, is OnReport -> {
                    this.handleDeviceReport(
                        msg,
                        "ON_OFF",
                        "1"
                    )
                }
                is Off, is OffReport -> {
                    this.handleDeviceReport(
                        msg, "ON_OFF", "0"
                    )
                }

                is Connected -> {
                    val index: Int =
                        roomDevices?.devices?.indexOfFirst { x -> x.nodeAddress == msg.source } ?: -1
                    if (index != -1)
                        roomDevices!!.devices[index].disconnected = false


                    GlobalScope.launch(Dispatchers.Main) {
                        // The adapter may not exist yet, because the bus subscription starts at
                        // construction, before onCreateView.
                        if (::viewPagerAdapter.isInitialized)
                            viewPagerAdapter.notifyDataSetChanged()
                    }
                }
                is Disconnected -> {
                    val index: Int =
                        roomDevices?.devices?.indexOfFirst { x -> x.nodeAddress == msg.source } ?: -1
                    if (index != -1)
                        roomDevices!!.devices[index].disconnected = true

                    GlobalScope.launch(Dispatchers.Main) {
                        if (::viewPagerAdapter.isInitialized)
                            viewPagerAdapter.notifyDataSetChanged()
                    }
                }

                is BrightnessReport -> {
                    this.handleDeviceReport(
                        msg,
                        "LEVEL",
                        msg.level.toString()
                    )
                }

                is ColorReport -> {
                    // Builds the stored COLOR value as JSON text; for red 255, green 0 and blue 10
                    // it gives {"red":255,"green":0,"blue":10,"name":"NONE"}.
                    val value = "{\"red\":" + msg.red + ",\"green\":" + msg.green + ",\"blue\":" +
                            msg.blue + ",\"name\":\"NONE\"}"
                    this.handleDeviceReport(
                        msg,
                        "COLOR",
                        value
                    )
                }
                is ColorTemperatureReport -> {
                    // A white temperature is stored under the same COLOR key as an RGB color, so
                    // either report replaces the other's value.
                    val value = viewModel.whiteColorJson(msg.percent)
                    this.handleDeviceReport(
                        msg,
                        "COLOR",
                        value
                    )
                }
                is SetPosition -> {
                    this.handleDeviceReport(
                        msg,
                        "POSITION",
                        msg.position.toString()
                    )
                }
                is PositionReport -> {
                    this.handleDeviceReport(
                        msg,
                        "POSITION",
                        msg.position.toString()
                    )
                }

                is SetTilt -> {
                    this.handleDeviceReport(
                        msg,
                        "TILT",
                        msg.tilt.toString()
                    )
                }
                is TiltReport -> {
                    this.handleDeviceReport(
                        msg,
                        "TILT",
                        msg.tilt.toString()
                    )
                }
            }
        } catch (exception: NullPointerException) {
            Logger.getInstance().log(
                "ControlFragment report MQTT received of type: " + msg.type + ", but error: " + exception
            )
            exception.printStackTrace()
        } catch (exception: Exception) {
            Logger.getInstance().log(
                "ControlFragment report MQTT received of type: " + msg.type + ", but error: " + exception
            )
            exception.printStackTrace()
        }
    }

    /**
     * Accepts status reports directly, successful On/Off/SetPosition/SetTilt command results as
     * reports of their command, and device state batches. All other messages are ignored. The work
     * runs on the main thread, so report handling never overlaps with the click handlers that edit
     * the same lists.
     */
    override fun onMessage(message: MqttMessage, topic: String) {
        // State lists are only changed on the main thread, where the adapter and buttons use them.
        GlobalScope.launch(Dispatchers.Main) {
        if (message is Disconnected || message is Connected
            || message is OnReport || message is OffReport
            || message is ColorReport || message is ColorTemperatureReport
            || message is BrightnessReport || message is PositionReport || message is TiltReport
        ) {

            Logger.getInstance().log(
                "MQTT received report: " + message + " with type: " + message.type + ", command "
                        + message.target
            )
            receiveMqttReport(message)
        } else if (message is CommandResult) {
            // Only a successful result counts, and only its inner command is handled, as if the
            // device had reported that value.
            if (message.status == "SUCCESS" &&
                (message.command is On || message.command is Off ||
                        message.command is SetPosition || message.command is SetTilt)
            ) {
                val report = message.toString()
                val type = message.type
                Logger.getInstance().log(
                    "MQTT received report: " + report + " with type: " + type + ", command "
                            + message.command.type + ", target "
                            + message.command.source
                )
                receiveMqttReport(message.command)
            }
        } else if (message is BusDeviceStates) {
            if (message.events != null) {

                // Drops every stored state of the event's device before handling the event, so the
                // batch rebuilds that device's states through addControlState with fresh
                // timestamps.
                for (state in message.events!!) {
                    if (controlStates != null) {
                        controlStates!!.removeAll { x ->
                            x.deviceId == (state as MqttMessage).source
                        }
                    }
                    receiveMqttReport(
                        state as MqttMessage
                    )
                }

            }
        }
        }
    }

    /**
     * Switches the bottom navigation to the settings tab, then opens DevicesActivity with Install
     * set to true and previousView set to "control".
     */
    override fun onRefresh() {
        val intent = Intent(context, DevicesActivity::class.java)
        intent.putExtra("Install", true)
        intent.putExtra("previousView", "control")
        MainActivity.getInstance().onTabSelected(BottomNavigationController.Tab.SETTINGS)
        MainActivity.getInstance().startActivity(intent)
    }

    /**
     * Opens the rules engine from the main activity, passing "control" as the previous view.
     */
    override fun openRulesEngine() {
        val intent = Intent(context, RulesEngineActivity::class.java)
        intent.putExtra("previousView", "control")
        MainActivity.getInstance().startActivity(intent)
    }

    /**
     * Contract used to communicate with activities that use this Fragment
     */
    interface OnFragmentInteractionListener {
        /**
         * Called at the end of onCreateView, once all views and the adapter are set.
         */
        fun onViewReady()
    }

    /** Both Fragment and DeviceActions declare onStop: the fragment's own runs. */
    override fun onStop() {
        super<Fragment>.onStop()
    }

    companion object {
        /**
         * Set by each constructed fragment, so it refers to the latest instance; reading it before
         * any ControlFragment exists throws UninitializedPropertyAccessException.
         */
        lateinit var instance: ControlFragment

        /**
         * Returns the latest constructed fragment held in instance.
         */
        fun getInstance3(): ControlFragment = instance

        /**
         * Exposed as a static getter so Java code can read the tag without going through the
         * companion.
         */
        @JvmStatic
        val fragmentTag: String = "controlFragment"
    }
}
