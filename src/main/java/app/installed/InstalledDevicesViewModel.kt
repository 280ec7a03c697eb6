/*
 * Loads installed devices once per ViewModel, groups them by room into RoomDevices lists published
 * through LiveData, and tracks which devices are checked. The first getDevicesLiveData call
 * creates the LiveData and starts the fetch, and the fetch callback parses the JSON and publishes
 * the groups. updateDeviceSelection changes flags on Device objects that appear both in the
 * all-rooms group and in their own room group, then disables the unchecked ones once a preference
 * limit is reached. performDeviceRemoval sends the unchecked ids on a background thread and
 * reports through removeListener.
 */
package app.installed

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.api.ApiException
import app.bridge.PageListener
import app.devicesetup.DeviceSetup
import json.JsonStringReader as JsonReaderWrapper
import com.nordelia.viva.models.gateway.DeviceList
import logging.Logger2 as Logger
import app.network.DevicesService
import app.util.AppCoroutines
import app.util.AppUtils as VivaUtils
import com.google.gson.Gson
import com.nordelia.viva.R
import com.nordelia.viva.devices.models.RemoveDevicesBody
import com.nordelia.viva.devices.models.RemoveDevicesResponse
import com.nordelia.viva.devices.models.RoomDevices
import com.nordelia.viva.models.gateway.Device
import java.io.StringReader

/**
 * Handles data operations for installed devices
 */
class InstalledDevicesViewModel : ViewModel() {
    private var devicesLiveData: MutableLiveData<List<RoomDevices>>? = null
    var removeListener: PageListener? = null

    /**
     * Only the all-rooms group is counted, because every device with a room appears there and
     * again in its room group. For example, with 2 of 3 kitchen devices checked this returns 2,
     * not 4.
     */
    fun selectedCount(context: Context): Int =
        devicesLiveData?.value?.find { it.roomLabel.equals(context.getString(R.string.device_category_all_rooms)) }?.devices?.filter { it.isCheckedForSelection == true }?.count() ?: 0

    fun updateDeviceSelection(context:Context,deviceId: String , value: Boolean) {
        Logger.getInstance().log("Devices removal updateDeviceFromList")
        // A missing or non-numeric preference gives a limit of 0.
        val deviceLimit:Int = VivaUtils.getPref(context,"DeviceLimitNumber")?.toIntOrNull() ?: 0
        devicesLiveData?.value?.forEach {
            // A matching device is the same instance in two groups, so its flag is simply set
            // twice.
            it!!.devices!!.filter { it.id == deviceId }.forEach { it.isCheckedForSelection = value }
        }

        // Example with a limit of 3: the third check matches, so every unchecked device is
        // disabled; unchecking one brings the count to 2, and all devices are enabled again. A
        // limit of 0 with nothing checked also matches.
        if (selectedCount(context) == deviceLimit) {
            Logger.getInstance().log("InstalledDevicesViewModel:: selectedDevices = deviceLimit")
            devicesLiveData?.value?.forEach {
                it!!.devices!!.filter { it.isCheckedForSelection == false }.forEach {
                    it.isEnabledForSelection = false
                }
            }

        } else {
            devicesLiveData?.value?.forEach {
                it!!.devices!!.forEach {
                    it.isEnabledForSelection = true
                }
            }

        }
        // The lists were changed in place, so the value is set again to make LiveData notify its
        // observers.
        devicesLiveData?.value = devicesLiveData?.value
    }

    private fun buildRoomGroups(context:Context,devices: List<Device>): List<RoomDevices> {
        val result = HashMap<String, ArrayList<Device>>()
        // An empty input produces an empty list, with no all-rooms group.
        if (devices.isNotEmpty()) {
            val allDevicesLabel = context.getString(R.string.device_category_all_rooms)
            result[allDevicesLabel] = ArrayList()
            for (device in devices) {
                // Store the label of the gateway device
                if(device.product.key.equals("GATEWAY")){
                    val prefs: SharedPreferences = context.getSharedPreferences("GetGatewayLabel", MODE_PRIVATE)
                    val editor: SharedPreferences.Editor = prefs.edit()
                    editor.putString("gatewayLabel", device.label)
                    editor.apply()
                }
                val room = device.room
                // A device without a room is left out of every group, yet its flags are still
                // reset below.
                if (room != null) {
                    result[allDevicesLabel]!!.add(device)
                    if (result[room.label] == null) {
                        result[room.label] = ArrayList()
                    }
                    result[room.label]!!.add(device)
                }
                device.isEnabledForSelection = true
                device.isCheckedForSelection = false
            }
        }
        val list: MutableList<RoomDevices> = ArrayList()
        for ((key, value) in result) {
            val roomDevices = RoomDevices(key, value)
            list.add(roomDevices)
        }
        // Larger groups come first, and groups of equal size are ordered by label. With all = 5,
        // hall = 3 and kitchen = 3 the order is all, hall, kitchen.
        list.sortWith { a, b -> compareRoomGroups(a, b) }
        val otherRooms = list.find { it.roomLabel.equals(context.getString(R.string.device_category_other)) }
        // The "other" group is moved to the end whatever its size.
        if (otherRooms != null) {
            list.remove(otherRooms)
            list.add(list.size, otherRooms)
        }
        return list
    }

    // IDs of the devices left unchecked; these are the ones sent for removal
    private fun getSelectedDeviceIds(context: Context): ArrayList<String>? {
        val devices = devicesLiveData?.value?.find {it.roomLabel.equals(context.getString(R.string.device_category_all_rooms))}?.devices?.filter { it.isCheckedForSelection == false }
        // Returns null when there are no devices yet or none are unchecked, which
        // performDeviceRemoval treats as a failure.
        if (!(devices === null || devices!!.isEmpty())) {
            val deviceIds: ArrayList<String> = ArrayList()
            for (device in devices) {
                deviceIds.add(device.id)
            }
            return deviceIds
        }
        return null
    }

    private fun onDevicesLoaded(context: Context, s: String) {
        // A literal "null" payload leaves the LiveData without a value.
        if (s == "null") return
        // The payload is a JSON string that wraps the device list
        val jsonReader = JsonReaderWrapper(StringReader(s))
        val json = jsonReader.readString()
        val devices = Gson().fromJson(json, DeviceList::class.java) as List<Device>
        devicesLiveData?.value = buildRoomGroups(context,devices)
    }

    fun getDevicesLiveData(context: Context, requiredUpdate: Boolean): MutableLiveData<List<RoomDevices>>? {
        // The fetch runs only on the first call. Later calls return the existing LiveData whatever
        // requiredUpdate is.
        if (devicesLiveData == null) {
            devicesLiveData = MutableLiveData<List<RoomDevices>>()
            loadDevices(context, requiredUpdate)
        }
        return devicesLiveData
    }

    private fun loadDevices(context: Context, requiredUpdate: Boolean) {
            DeviceSetup.fetchInstalledDevices(
            requiredUpdate
        ) { s -> onDevicesLoaded(context, s) }
    }

    fun performDeviceRemoval(context: Context) {
        // Runs off the main thread, so listener callbacks arrive on a background thread (the
        // listener moves its dialogs to the main thread).
        AppCoroutines.backgroundThreadUsingExecutor { try {
            val deviceIds: ArrayList<String>? = getSelectedDeviceIds(context)
            Logger.getInstance().log("Devices removal performDeviceRemoval, deviceIds: $deviceIds")
            // With nothing to send, the listener is dismissed and no request is made.
            if (deviceIds == null) {
                Logger.getInstance().log("Devices removal failed")
                removeListener?.onDismiss()
                return@backgroundThreadUsingExecutor
            }
            val body = RemoveDevicesBody(deviceIds)
            val url = VivaUtils.getPref(context, "lambda.endpoint.api")
            val api = DevicesService()
            val response = api.removeDevices(
                url, body
            ) as RemoveDevicesResponse
            Logger.getInstance().log("Devices removal worked $response")
            // Signals success; an ApiException leads to onDismiss instead.
            removeListener?.onReset()
        } catch (ex: ApiException) {
            ex.printStackTrace()
            Logger.getInstance().log("Devices removal failed. Error: " + ex.message)
            removeListener?.onDismiss()
        } }
    }

    companion object {
        private fun compareRoomGroups(a: RoomDevices, b: RoomDevices): Int {
            // The result is b.size - a.size, so sizes 4 and 2 give -2 and the larger group sorts
            // first.
            return if (a.devices.size == b.devices.size) {
                a.roomLabel.compareTo(b.roomLabel)
            } else b.devices.size - a.devices.size
        }
    }
}
