/*
 * Builds the list of thermostat zone controls from two sources: gateway zones fetched through
 * ThermoBridge, and LG air conditioners found through DeviceSetup and profiled through
 * LgRepository. requestThermoData starts both fetches with one ZoneDataSet, and each fetch ends by
 * awaiting that set's two-party barrier, on success, failure or skip. When both parties have
 * arrived, the barrier action merges the two lists on the UI thread, replaces `controls` and runs
 * the caller's callback. applyZoneUpdate patches existing controls in place from a
 * ClimateSettingsChange. The remoteInProgress flag stops a second LG fetch from starting while one
 * is still running.
 */
package app.thermostat

import app.api.ApiException
import com.google.gson.Gson
import com.nordelia.viva.MainActivity
import com.nordelia.viva.iot.awsiot.messages.ClimateSettingsChange
import com.nordelia.viva.lge.DeviceProfile
import com.nordelia.viva.lge.LgRepository
import com.nordelia.viva.models.gateway.Device
import com.nordelia.viva.thermostat.models.ClimateMode
import com.nordelia.viva.thermostat.models.FanSpeed
import com.nordelia.viva.thermostat.models.GatewayMode
import com.nordelia.viva.thermostat.models.HeatingMode
import com.nordelia.viva.thermostat.models.ThermoControl
import com.nordelia.viva.thermostat.models.ThermoStatus
import com.nordelia.viva.models.gateway.DeviceList
import java.io.StringReader
import java.util.concurrent.CyclicBarrier
import com.google.gson.stream.JsonReader as JsonTextReader
import logging.Logger2
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import app.devicesetup.DeviceSetup
import app.thermostat2.ThermoBridge
import app.util.AppCoroutines

class ThermoData {
    /**
     * Set when an LG fetch starts and cleared on both of its exit paths; while it is true,
     * requestThermoData skips the LG fetch and fills that barrier slot itself.
     */
    private var remoteInProgress = false
    /**
     * Replaced as a whole by the barrier action on the UI thread, edited in place by
     * applyZoneUpdate, and read by requestGatewayData to keep locally newer zone states.
     */
    var controls: ArrayList<ThermoControl> = arrayListOf()

    /**
     * A null name gives an empty string; SLEEP becomes NIGHT; WORK, AWAY and VACATION keep their
     * own names; other modes give an empty string. An unknown name makes HeatingMode.valueOf throw
     * IllegalArgumentException.
     */
    private fun mapHeatingMode(heatingModeNameValue: String?): String {
        var heatingModeName = ""
        heatingModeNameValue?.also {
            heatingModeName = when (val heatingMode = HeatingMode.valueOf(it)) {
                HeatingMode.WORK, HeatingMode.AWAY, HeatingMode.VACATION -> heatingMode.toString()
                HeatingMode.SLEEP -> GatewayMode.NIGHT.toString()
                else -> ""
            }
        }
        return heatingModeName
    }

    /**
     * A missing required key makes the getter throw JSONException. Optional keys fall back to
     * UNDEFINED, null or an empty array, but an unknown enum name still throws.
     */
    private fun parseThermoControl(row: JSONObject) = ThermoControl(
        row.getString("zoneId"),
        row.getString("labelZone"),
        row.getDouble("currentTemperature"),
        row.getDouble("effectiveTargetTemperature"),
        row.getString("displayMsg"),
        row.getBoolean("isHolidayHome"),
        row.getString("gatewayMode"),
        row.getBoolean("isGatewayDisconnected"),
        row.getBoolean("hasHeatersOrCoolers"),
        row.getBoolean("heatersAreOn"),
        row.getBoolean("coolersAreOn"),
        row.getBoolean("hasThermoSensors"),
        row.getBoolean("isZoneOff"),
        row.getBoolean("isManualThermostat"),
        row.getString("nextTimeSlotMsg"),
        row.getString("lastSetTimestamp"),
        isVisitorRole = row.getBoolean("isVisitorRole"),
        climateMode = if (row.has("climateMode")) ClimateMode.valueOf(row.getString("climateMode")) else ClimateMode.UNDEFINED,
        fanMode = if (row.has("fanMode")) FanSpeed.valueOf(row.getString("fanMode")) else FanSpeed.UNDEFINED,
        swingMode = if (row.has("swingMode")) ThermoStatus.valueOf(row.getString("swingMode")) else null,
        supportedClimateModes = if (row.has("supportedClimateModes")) row.getJSONArray("supportedClimateModes").toStringArray()
            else emptyArray(),
        supportedFanModes = if (row.has("supportedFanModes")) row.getJSONArray("supportedFanModes").toStringArray() else emptyArray(),
        supportedPowerModes = if (row.has("supportedPowerModes")) row.getJSONArray("supportedPowerModes").toStringArray()
            else emptyArray(),
        supportedSwingModes = if (row.has("supportedSwingModes")) row.getJSONArray("supportedSwingModes").toStringArray()
        else emptyArray(),
        supportedTemperatures = if (row.has("supportedTemperatures")) row.getJSONArray("supportedTemperatures").toStringArray()
        else emptyArray(),
    )

    /**
     * The gateway reply is a JSON array wrapped in a quoted string, so it is unwrapped once with
     * Gson's reader and then parsed with org.json.
     */
    private fun requestGatewayData(completeData: ArrayList<ThermoControl>, barrier: CyclicBarrier, callback: () -> Unit, updateDataOnRemote: Boolean?) {
        Logger2.getInstance().log("Thermodata:: requestGatewayData start")
        ThermoBridge.requestZoneInfo { responseJson ->
            if (responseJson == "null") {
                // A literal "null" reply still releases the barrier, so the merge runs with no
                // gateway zones. await blocks until the other party arrives, so it runs on its own
                // thread to keep the callback thread free.
                Thread { barrier.await() }.start(); return@requestZoneInfo
            }

            val reader = JsonTextReader(StringReader(responseJson))
            // Lenient mode relaxes Gson's strict syntax checks before the single string value is
            // read.
            reader.isLenient = true

            try {
                val jsonString = reader.nextString()
                //Here we are getting the response in JSON text format.
                //Parsing the JSON text to get our required parameters.
                val jsonArray = JSONArray(jsonString)
                Logger2.getInstance().log("Thermodata:: ZONES requestGatewayData start: $jsonString")

                val newControls = arrayListOf<ThermoControl>()
                (0 until jsonArray.length()).map {
                    val row = jsonArray.getJSONObject(it)
                    val fetchedControl = parseThermoControl(row)

                    // retain old control state only if newer
                    var isAdded = false
                    // When a fetched zone matches an existing zoneId, the old control is kept only
                    // if the fetched timestamp is not "0" and sorts lower as a string. For
                    // example, fetched "1699" against old "1700" keeps the old control, while "0"
                    // always takes the fetched one.
                    controls.forEach { control ->
                        if (control.zoneId == fetchedControl.zoneId) {
                            isAdded = true
                            newControls.add(
                                if ((fetchedControl.lastSetTimestamp != "0") && (fetchedControl.lastSetTimestamp < control.lastSetTimestamp))
                                    control
                                else fetchedControl
                            )
                        }
                    }
                    if (!isAdded) newControls.add(fetchedControl)
                }
                // Clears the list before refilling it so that the gateway result replaces any
                // earlier contents instead of adding to them.
                completeData.clear()
                completeData.addAll(newControls)
                Logger2.getInstance().log("Thermodata:: ZONES requestGatewayData start2: $completeData")
            } catch (ex: JSONException) {
                Logger2.getInstance().log("Thermodata JsonException after requestGatewayData")
                // The exception is logged and rethrown, but the finally block still releases the
                // barrier, so the merge runs with whatever gtwData holds.
                throw ex
            } catch (ex: Exception) {
                Logger2.getInstance().log("Thermodata general Exception after requestGatewayData")
                throw ex
            } finally {
                Thread { barrier.await() }.start()
                Logger2.getInstance().log("Thermodata:: requestGatewayData end")
            }
        }
    }

    /**
     * Each LG air conditioner is queried one at a time inside a coroutine. A device with no
     * profile still gets an entry, as a disconnected placeholder.
     */
    private fun requestRemoteControlData(completeData: ArrayList<ThermoControl>, barrier: CyclicBarrier, lgTimestamp: String) {
        remoteInProgress = true
        Logger2.getInstance().log("Thermodata:: requestRemoteControlData start")
        DeviceSetup.queryDevices(true) { json ->
            if (json == "null") {
                // The flag is cleared before the barrier is released, so the next
                // requestThermoData call can start a new LG fetch.
                remoteInProgress = false; Thread { barrier.await() }.start(); return@queryDevices
            }

            val jsonObj = JsonTextReader(StringReader(json)).nextString()
            val lgDevices: List<Device> = Gson().fromJson(jsonObj, DeviceList::class.java)

            AppCoroutines.launch {
                try {
                    lgDevices.forEach { device ->
                        if (device.isLgAc()) {
                            Logger2.getInstance().log("Thermodata:: LG:: launch getDeviceProfile with device: $device")
                            var lgDeviceProfile: DeviceProfile? = null
                            var zoneProfile: ThermoControl? = null
                            try {
                                // A null acAddress throws here outside the ApiException catch,
                                // reaches the outer catch, and stops the loop for the remaining
                                // devices.
                                lgDeviceProfile = LgRepository().getDeviceProfile(device.acAddress!!)
                            } catch (ex: ApiException) {
                                Logger2.getInstance().log("Thermodata:: LG Exception when calling getDeviceProfile. Error: ${ex.message}")
                                ex.printStackTrace()
                            }

                            Logger2.getInstance().log("Thermodata:: LG:: after getDeviceProfile, profile: $lgDeviceProfile")
                            // The placeholder is keyed by device.id, while a profiled device is
                            // keyed by acAddress.
                            zoneProfile = if (lgDeviceProfile != null) lgDeviceProfile.intoThermoControl(device.acAddress!!, device.label, lgTimestamp)
                            else ThermoControl.disconnectedAcInstance(device.id, device.label)
                            zoneProfile.also { completeData.add(it) }
                        }
                    }
                    Logger2.getInstance().log("Thermodata:: ZONES requestRemoteControlData: $completeData")
                } catch (ex: Exception) {
                    Logger2.getInstance().log("Thermodata:: LG:: General Exception when calling getDeviceProfile. Error: ${ex.message}")
                    ex.printStackTrace()
                } finally {
                    // Runs on every path, so the barrier always gets this party even if a device
                    // lookup failed.
                    Thread { barrier.await() }.start()
                    remoteInProgress = false
                    Logger2.getInstance().log("Thermodata:: requestRemoteControlData end")
                }
            }
        }
    }

    /**
     * Builds an array of the same length and fills it index by index with getString.
     */
    private fun JSONArray.toStringArray(): Array<String> {
        val strings = Array(this.length()) { "" }
        for (idx in 0 until this.length()) {
            strings[idx] = this.getString(idx)
        }
        return strings
    }

    /**
     * For example, "zone:12" gives "12"; any source without the prefix gives an empty string,
     * which matches no zone.
     */
    fun parseZoneId(source: String): String = if (source.startsWith("zone:")) source.substring(5) else ""

    /**
     * Each call gets its own ZoneDataSet and barrier, so the callback runs once for the call,
     * after both sources have reported.
     */
    fun requestThermoData(callback: () -> Unit, updateDataOnRemote: Boolean?, lgTimestamp: String) {
        Logger2.getInstance().log("Thermodata:: requestThermoData started... ZONES data at beginning: $controls")
        val data = ZoneDataSet(callback = callback)
        requestGatewayData(data.gtwData, data.barrier, callback, updateDataOnRemote)
        if (!remoteInProgress) {
            requestRemoteControlData(data.remoteData, data.barrier, lgTimestamp)
        } else {
            Logger2.getInstance().log("Thermodata:: SKIP requestRemoteControlData. Already in process...")
            // Stands in for the skipped LG fetch; with remoteData left empty, the merge keeps
            // every gateway zone.
            Thread { data.barrier.await() }.start()
        }
    }

    /**
     * Every control whose zoneId matches the parsed source is overwritten. Modes are uppercased
     * before valueOf, and a null mode clears the field. The target arrives in hundredths, so 2150
     * becomes 21.5. Returns whether the target temperature differed from the previous value.
     */
    fun applyZoneUpdate(zoneUpdate: ClimateSettingsChange): Boolean {
        var isTargetTemperatureChanged = false
        controls.forEach { control ->
            if (control.zoneId == parseZoneId(zoneUpdate.source)) {
                // Has to run before the target temperature is overwritten below, or it would
                // always compare equal.
                isTargetTemperatureChanged = isTargetTempChanged(control, zoneUpdate)
                control.climateMode = zoneUpdate.climateMode?.let { ClimateMode.valueOf(it.uppercase()) }
                control.fanMode = zoneUpdate.fanMode?.let { FanSpeed.valueOf(it.uppercase()) }
                control.swingMode = zoneUpdate.swingMode?.let { ThermoStatus.valueOf(it.uppercase()) }
                control.effectiveTargetTemperature = zoneUpdate.effectiveTargetTemp.toDouble() / 100
                control.isZoneOff = zoneUpdate.turnOff
                control.lastSetTimestamp = "${zoneUpdate.time}"
                control.gatewayMode = mapHeatingMode(zoneUpdate.mode)
            }
        }
        return isTargetTemperatureChanged
    }

    /**
     * Declared inner so that the barrier action can assign the enclosing ThermoData's controls.
     */
    inner class ZoneDataSet(
        val remoteData: ArrayList<ThermoControl> = arrayListOf(),
        val gtwData: ArrayList<ThermoControl> = arrayListOf(),
        callback: () -> Unit,
    ) {
        /**
         * The action runs on whichever thread arrives second and is then posted to the UI thread.
         * With no remote data, all gateway zones are kept. Otherwise only gateway zones with
         * heaters or coolers are kept, followed by the remote zones. For example, 3 gateway zones
         * with 1 heated, plus 2 LG zones, give 3 controls.
         */
        val barrier = CyclicBarrier(2) {
            MainActivity.getInstance().runOnUiThread {
                val completeControls = arrayListOf<ThermoControl>()
                if (remoteData.size == 0) completeControls.addAll(gtwData)
                else {
                    // merge only gateway data with heaters or coolers
                    val gData = arrayListOf<ThermoControl>()
                    gtwData.forEach { if (it.hasHeatersOrCoolers) gData.add(it) }
                    completeControls.addAll(gData)

                    // merge remote data without gateway
                    completeControls.addAll(remoteData)
                }

                controls = completeControls
                callback()
            }
        }
    }

    /**
     * Applies the same hundredths scaling as applyZoneUpdate and compares the two doubles for
     * exact equality.
     */
    private fun isTargetTempChanged(control: ThermoControl, zoneUpdate: ClimateSettingsChange) =
        control.effectiveTargetTemperature != zoneUpdate.effectiveTargetTemp.toDouble() / 100
}
