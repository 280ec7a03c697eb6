/*
 * Fetches controllable devices and their states through MqttCommandSender, parses each JSON reply
 * with Gson and publishes the result into LiveData. fetchRooms and fetchStates create their
 * LiveData lazily, or anew when forceReload is set, and start the request. The reply callback
 * writes into whichever LiveData the field holds when the reply arrives. Devices are grouped into
 * an all-rooms bucket plus one bucket per room. A separate helper maps fixed brightness levels to
 * white-colour JSON.
 */
package app.mqtt.commands

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.nordelia.viva.R
import com.nordelia.viva.control.models.ControlProduct
import com.nordelia.viva.control.models.ControlState
import com.nordelia.viva.devices.models.RoomDevices
import com.nordelia.viva.models.gateway.Device
import json.JsonStringReader
import logging.Logger2
import java.io.StringReader

class ControlViewModel : ViewModel() {
    // Live Datas (roomLabel/device) with functions to load them
    private var rooms: MutableLiveData<List<RoomDevices>>? = null
    private var states: MutableLiveData<List<ControlState>>? = null

    /**
     * Returns null for an empty input. Otherwise, for Kitchen(2) and Hall(1) the result is All
     * Rooms(3), Kitchen(2), Hall(1). If every device lacks a room, the result is a single empty
     * All Rooms entry.
     */
    private fun groupDevicesByRoom(context: Context, deviceList: List<Device>): List<RoomDevices>? {
        // Group Rooms and Device List
        val deviceMap: MutableMap<String, ArrayList<Device>> = HashMap()
        if (deviceList.isNotEmpty()) {
            val allRoomsLabel = context.getString(R.string.device_category_all_rooms)
            deviceMap[allRoomsLabel] = ArrayList() // Saves All Devices under key "All Rooms"
            for (device in deviceList) {
                // Devices with no room are skipped entirely, including from the all-rooms bucket.
                if (device.room != null) { // All Rooms (no separation): add device
                    deviceMap[allRoomsLabel]!!.add(device)
                    // Room separation: add room + device
                    if (deviceMap[device.room!!.label] == null) { // room key not in map yet => Create key
                        deviceMap[device.room!!.label] = ArrayList()
                    }
                    deviceMap[device.room!!.label]!!.add(device)
                }
            }
            // Finally convert into List<RoomDevices>
            var roomDevices: MutableList<RoomDevices> = ArrayList()
            for ((key, value) in deviceMap) {
                roomDevices.add(RoomDevices(key, value))
            }
            roomDevices.sortWith(Comparator { d1, d2 -> compareRoomDevices(d1, d2) })
            // Move "Other" to the end
            val other = roomDevices.find { it.roomLabel == context.getString(R.string.device_category_other) }
            if (other != null) {
                roomDevices.remove(other)
                roomDevices.add(roomDevices.size, other)
            }
            // Only one room => Do NOT show "All Rooms"
            if (roomDevices.size == 2) {
                if (roomDevices[0].roomLabel == context.getString(R.string.device_category_all_rooms)) {
                    roomDevices.removeAt(0)
                } else {
                    roomDevices.removeAt(1)
                }
            }
            return roomDevices
        }
        return null
    }

    private fun compareRoomDevices(d1: RoomDevices, d2: RoomDevices): Int {
        return if (d1.devices.size == d2.devices.size) // Same number of devices: show ascending order
            // Returns a negative value when d1 should come first. For sizes 5 and 3 the result is
            // 3 - 5 = -2, so the larger room leads. Ties use case-sensitive label order.
            d1.roomLabel.compareTo(d2.roomLabel) else d2.devices.size - d1.devices.size // More devices on top
    }

    private fun loadControllableDevices(context: Context) {
        Logger2.getInstance().log("ControlViewModel:: loadControllableDevices from ControlCommunicator")
        MqttCommandSender.getControllableDevices {
            onControllableDevicesReceived(
                this,
                context, it
            )
        }
    }

    private fun onControllableDevicesReceived(
        repository: ControlViewModel,
        context: Context,
        jsonDeviceListResult: String,
    ) {
        Logger2.getInstance().log("Controllable device list received: $jsonDeviceListResult")
        // The payload is compared with the literal text "null", not a null reference.
        if (jsonDeviceListResult == "null") return // Keep the current value on a "null" payload
        val validJson = JsonStringReader(StringReader(jsonDeviceListResult)).readString()
        val product = Gson().fromJson(validJson, ControlProduct::class.java)
        // add set value as rooms live data
        repository.rooms?.value = groupDevicesByRoom(context, product.control)
    }

    private fun loadStates() {
        Logger2.getInstance().log("ControlViewModel:: loadStates from ControlCommunicator")
        MqttCommandSender.getStates { onStatesReceived(this, it) }
    }

    private fun onStatesReceived(repository: ControlViewModel, jsonDeviceListResult: String) {
        Logger2.getInstance().log("State device list received: $jsonDeviceListResult")
        if (jsonDeviceListResult == "null") return // Keep the current value on a "null" payload
        val validJson = JsonStringReader(StringReader(jsonDeviceListResult)).readString()
        val products = Gson().fromJson(validJson, Array<ControlState>::class.java)
        // add set value as states live data
        repository.states?.value = products.toList()
    }

    /**
     * With forceReload, a new LiveData replaces the old one. Observers still attached to the
     * previous instance will not see the reloaded rooms.
     */
    fun fetchRooms(context: Context, forceReload: Boolean = false): MutableLiveData<List<RoomDevices>>? {
        if (rooms == null || forceReload) {
            rooms = MutableLiveData()
            loadControllableDevices(context)
        }
        return rooms
    }

    /**
     * Follows the same lazy-or-forced pattern as fetchRooms, and observers of a replaced instance
     * likewise miss later values.
     */
    fun fetchStates(forceReload: Boolean = false): MutableLiveData<List<ControlState>>? {
        if (states == null || forceReload) {
            states = MutableLiveData()
            loadStates()
        }
        return states
    }

    /**
     * Only the paired levels 0/20, 45/50 and 80/100 produce a colour. For example, 50 yields the
     * 2700K warm white, and any other level returns an empty string.
     */
    fun whiteColorJson(brightness100: Int) = when (brightness100) {
        0, 20 -> """{"red":255,"green":231,"blue":210,"name":"WARM_2000K_WHITE"}"""
        45, 50 -> """{"red":255,"green":248,"blue":234,"name":"WARM_2700K_WHITE"}"""
        80, 100 -> """{"red":255,"green":255,"blue":255,"name":"COLD_WHITE"}"""
        else -> ""
    }
}
