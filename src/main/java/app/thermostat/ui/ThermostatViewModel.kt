/*
 * Holds the thermostat screen's state for a list of climate zones and turns cache contents, MQTT
 * climate updates and user taps into a warning status plus the zone control to display. A
 * ThermoData cache holds the zone controls, and currentIndex selects the one shown.
 * checkThermoStatus is the single place that picks a WarningStatus and publishes both LiveData
 * values. It is reached from MQTT messages (after the cache is updated), from swipes, and from
 * cache refetches via requestWebThermoData. Power-off taps go out by one of three routes: the LG
 * repository, a ThermoBridge override, or the HTTP settings API. Each route is followed by a
 * refetch that re-runs the status check.
 */
package app.thermostat.ui

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.api.ApiException
import app.capabilities.Capabilities
import logging.Logger2
import app.mqtt.MqttBus
import app.mqtt.MqttManager
import app.mqtt.MqttMessageListener
import app.thermostat.ThermoData
import app.thermostat.ThermoZones
import app.thermostat.WarningDialogs
import app.thermostat2.ThermoBridge
import app.thermostat2.ThermostatSettingsApi
import app.util.AppCoroutines
import app.util.AppUtils as VivaUtils
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.iot.awsiot.messages.ClimateSettingsChange
import com.nordelia.viva.iot.awsiot.messages.MqttMessage
import com.nordelia.viva.lge.LgRepository
import com.nordelia.viva.lge.SendCommandBody
import com.nordelia.viva.thermostat.models.ClimateMode
import com.nordelia.viva.thermostat.models.Expiry
import com.nordelia.viva.thermostat.models.FanSpeed
import com.nordelia.viva.thermostat.models.GatewayMode
import com.nordelia.viva.thermostat.models.HeatingMode
import com.nordelia.viva.thermostat.models.KeyPressed
import com.nordelia.viva.thermostat.models.ThermoControl
import com.nordelia.viva.thermostat.models.ThermoStatus
import com.nordelia.viva.thermostat.models.WarningStatus
import com.nordelia.viva.thermostat.network.TempSettingsVPNLessBody
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONException

/**
 * Subscribes itself to the MQTT bus on creation, so unregisterListener must be called to drop that
 * subscription.
 */
class ThermostatViewModel : ViewModel(), MqttMessageListener {
    // Use LiveData to expose warning changes to UI
    val warningStatus = MutableLiveData<WarningStatus>()

    /**
     * Wall-clock millis of the last accepted refresh click; starting at 0 lets the first click
     * through.
     */
    private var lastClickTime: Long = 0

    /**
     * Only the AUTO-mode and no-warning branches of checkThermoStatus publish a control here;
     * warning branches leave the previous value in place.
     */
    val thermoControlLiveData = MutableLiveData<ThermoControl?>()

    /**
     * Shared zone cache. Its controls list is indexed by currentIndex, and MQTT updates and web
     * refetches both write into it.
     */
    val zoneCache = ThermoData()

    private var changeListener: SaveModeFragment.SaveModeListener? = null

    /**
     * Changed only by the swipes, by resetZoneIndex and by the no-device branch of
     * checkThermoStatus.
     */
    var currentIndex = 0
        private set

        /**
         * Created lazily and reused across calls so ThermoZones.layoutZoneDots receives the same
         * list each time.
         */
        private var zoneIndicators: ArrayList<ImageView>? = null



    /**
     * Requires a non-empty cache, since it indexes controls directly.
     */
    fun getZoneLabel(): String {
        return zoneCache.controls[currentIndex].labelZone
    }



    init {
        /**
         * Here we subscribe this public ThermostatViewModel instance to
         * receive incoming MqttMessages.  See onMessage below.
         */
        val viva = MainActivity.getInstance2()
        val bus = MqttBus.get(viva)
        // unregisterListener is the counterpart that removes this subscriber.
        bus.addSubscriber(this)
    }


    /**
     * The update is already in the cache, so only a change to the selected zone needs a status
     * check; other zones pick it up when swiped to. isAutoModeEnabled becomes
     * forceTemperatureCheck, giving NONE_UPDATE_TEMP in the no-warning case.
     */
    private fun handleClimateChange(message: MqttMessage, isAutoModeEnabled: Boolean ) {
        if (zoneCache.controls.isNotEmpty()) {
            val climateZone = zoneCache.parseZoneId(message.source)
            val thermoZone = zoneCache.controls[currentIndex].zoneId
            if (climateZone == thermoZone) {
                checkThermoStatus(forceTemperatureCheck = isAutoModeEnabled)
            }
        }
    }

    private fun swipeLeft(): Boolean {
        Logger2.debug(TAG, "swipeLeft: $currentIndex")
        // Returns false without a status check at the first zone, so the caller can tell a real
        // move from a no-op.
        if (currentIndex > 0) {
            currentIndex--
            checkThermoStatus(forceTemperatureCheck = false)
            return true
        }
        return false
    }

    private fun swipeRight(): Boolean {
        Logger2.debug(TAG, "swipeRight: $currentIndex")
        // With 3 zones and index 2, 2 < 2 fails and nothing changes.
        if (currentIndex < zoneCache.controls.size - 1) {
            currentIndex++
            checkThermoStatus(forceTemperatureCheck = false)
            return true
        }
        return false
    }

    /**
     * Resets the current zone index when it is out of range of the cached zones.
     */
    private fun resetZoneIndex() {
        // Example: 2 zones with index 2 gives 3 > 2, so the index resets to 0. An empty cache with
        // index 0 gives 1 > 0, and it stays 0.
        if (currentIndex + 1 > zoneCache.controls.size) {
            Logger2.debug(TAG, "reset the zone indicator position")
            currentIndex = 0
        }
    }

    /**
     * Assigns LiveData.value, so it must run on the main thread. Branches are tested in order and
     * the first match wins. The first branch catches an empty cache, which is why the later
     * branches can index controls[currentIndex] after resetZoneIndex. A cache with no heaters or
     * coolers but an LG zone falls through to the per-zone checks.
     */
    private fun checkThermoStatus(forceTemperatureCheck: Boolean) {
        Logger2.debug(TAG, "checkThermoStatus")
        resetZoneIndex()

        when {
            !hasHeatersOrCoolers() && !hasLgAcZone() -> {
                // No devices found at all
                currentIndex = 0
                warningStatus.value = WarningStatus.NO_SMART_CLIMATE_DEVICE
            }

            // A zone flagged disconnected is not reported while the app talks to a local broker
            // (see isGatewayDisconnected2).
            isGatewayDisconnected2() -> {
                // Gateway (or AC) of the selected zone is disconnected
                warningStatus.value =
                    if (isLgAcZone(currentIndex)) WarningStatus.AC_DISCONNECTED else WarningStatus.GATEWAY_DISCONNECTED
            }

            !hasThermoSensors() -> {
                // Devices exist, but no thermo sensors
                warningStatus.value = WarningStatus.NO_THERMO_SENSORS
            }

            !hasValidTemperature() -> {
                // In waiting state for the latest data
                warningStatus.value = WarningStatus.WAITING_FOR_DATA
            }

            // Unlike the other warnings, auto mode still publishes the zone so the UI can show it.
            isAutoModeZone(currentIndex) -> {
                // LG AC zone in auto mode
                warningStatus.value = WarningStatus.AC_AUTO_MODE
                thermoControlLiveData.value = zoneCache.controls[currentIndex]
            }

            else -> {
                // Ask the UI to update the temperature only when forced
                warningStatus.value =
                    if (forceTemperatureCheck) WarningStatus.NONE_UPDATE_TEMP else WarningStatus.NONE
                thermoControlLiveData.value = zoneCache.controls[currentIndex]
            }
        }

        Logger2.debug(TAG, "currentThermoStatus: ${warningStatus.value}")
        Logger2.debug(TAG, "currentIndexZone: $currentIndex")
    }

    private fun hasLgAcZone(): Boolean {
        return zoneCache.controls.any { it.isLgAc }
    }

    private fun isGatewayDisconnected2(): Boolean {
        val isClimateEnabled = Capabilities.checker.isClimateEnabled(MainActivity.getInstance2().applicationContext)
        // True only when the climate capability is on and the MQTT manager uses the local broker.
        val isConnectedOverBLE = isClimateEnabled && (MqttManager.get(MainActivity.getInstance2()) as MqttManager).isUsingLocalBroker()
        val disconnected = zoneCache.controls[currentIndex].isGatewayDisconnected
        return !isConnectedOverBLE && disconnected
    }

    fun swipeZone(isLeft: Boolean): Boolean {
        // Swiping is refused unless the first zone reports heaters or coolers, because
        // hasHeatersOrCoolers looks only at controls[0].
        if (hasHeatersOrCoolers() && zoneCache.controls.size >= 1) {
            return if (isLeft) {
                swipeLeft()
            } else {
                swipeRight()
            }
        }
        return false
    }

    fun onRefreshClick(view: View) {
        val currentTime = System.currentTimeMillis()

        // If it's been 1000 ms (1s) since the last click, handle the click
        if (currentTime - lastClickTime > 1000) {
            lastClickTime = currentTime

            ThermoBridge.openThermoSettings()
            BottomNavigationController.getInstance().selectSettings()
            BottomNavigationController.getInstance().setVisible2(false)
        }
    }

    /**
     * Does nothing if the view is already disabled or the selected zone is already off. The view
     * is disabled before dispatch, so a quick second tap fails the isEnabled check. The change
     * listener is notified before the empty-cache check.
     */
    fun onThermoTurnOffClick(view: View) {

        val enabled = view.isEnabled
        if (enabled && !isCurrentZoneOff) {
            view.isEnabled = false
            if (changeListener != null) {
                changeListener!!.onModeApplied()
            }
            if (zoneCache.controls.isEmpty()) {
                Logger2.logger()
                    .error("ThermostatViewModel:: Error when pressing onThermoTurnOffClick. thermoInfoZonesDataCached.data is empty")
                return
            }
            val currentZone = zoneCache.controls[currentIndex]
            val isGreater = currentZone.isLgAc
            // LG zones are switched off through the LG repository and then refetched. Any
            // exception, including one from the refetch launch, shows the warning dialog.
            if (isGreater) {
                AppCoroutines.launch {
                    try {
                        Logger2.logger().error("LG:: ThermostatViewModel:: Start OFF command with zoneId: ${currentZone.zoneId}")
                        LgRepository().sendCommand(SendCommandBody(currentZone.zoneId, KeyPressed.POWER.command, "POWER_OFF"))
                        requestWebThermoData()
                    } catch (e: Exception) {
                        Logger2.logger().error("LG:: ThermostatViewModel:: Exception after running OFF command. error: ${e.message}")
                        e.printStackTrace()
                        WarningDialogs.showThermoWarning(view.context)
                    }
                }
            } else {
                // With the climate capability, the OFF state goes out as a ThermoBridge override
                // that carries the zone's current modes and heating mode.
                val isClimateEnabled = Capabilities.checker.isClimateEnabled(view.context)
                if (isClimateEnabled) {
                    val viva = MainActivity.getInstance2()
                    // Hundredths of a degree with truncation: 21.5 becomes 2150, and 21.555
                    // becomes 2155.
                    val temperatureInHundredths = (currentZone.effectiveTargetTemperature * 100).toInt()
                    val timestamp = System.currentTimeMillis()
                    val heatingMode = getHeatingMode(currentZone)
                    ThermoBridge.sendClimateOverride(
                        viva,
                        temperatureInHundredths,
                        currentZone.zoneId,
                        timestamp,
                        ThermoStatus.OFF,
                        currentZone.climateMode.toString(),
                        currentZone.fanMode.toString(),
                        currentZone.swingMode.toString(),
                        KeyPressed.POWER.name,
                        heatingMode,
                        Expiry.TIME,
                        null
                    )
                } else {
                    // Otherwise the HTTP settings path is used with timestamp 0 and power "OFF".
                    // setThermostatZoneSettings returns after launching its coroutine, so API
                    // errors are handled there, not by this catch.
                    try {
                        setThermostatZoneSettings(
                            view.context,
                            ((currentZone.effectiveTargetTemperature * 100).toInt()).toString(), currentZone.zoneId,
                            0L, "OFF", currentZone.climateMode?.name, currentZone.fanMode?.name,
                            currentZone.swingMode?.name, KeyPressed.POWER.name
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        WarningDialogs.showThermoWarning(view.context)
                    }
                }
            }
        }
    }

    /**
     * temperature is in hundredths of a degree, as a string. The request runs in the background,
     * and a refetch afterwards checks whether the cache took the new target.
     */
    fun setThermostatZoneSettings(
        context: Context, temperature: String, zoneId: String, timestamp: Long,
        power: String?, mode: String?, fan: String?, swing: String?, keyPressed: String
    ) {
        Logger2.logger()
            .error(
                "ThermostatViewModel start setThermostatZoneSettings: temperature " + temperature
                        + ", zoneId " + zoneId
                        + ",timestamp " + timestamp
                        + ", power " + power
                        + ", mode " + mode
                        + ", fan " + fan
                        + ", swing " + swing
                        + ", keyPressed " + keyPressed
            )

        // GlobalScope ties this work to no lifecycle, so it keeps running after the view model is
        // cleared.
        GlobalScope.launch { // launch a new coroutine in the background and move on
            var isException = false
            try {
                val hasVpnCapabilities = VivaUtils.getBoolPref(context, "HasVpnCapabilities", false)
                Logger2.logger()
                    .error("ThermostatViewModel start setThermostatZoneSettings: hasVpnCapabilities $hasVpnCapabilities")
                // Without the HasVpnCapabilities preference, the app's API endpoint is called
                // directly. Otherwise a VPN-less body carrying customer and gateway ids from
                // preferences goes to the lambda endpoint. In both cases UNDEFINED mode and fan
                // names become null, and swing is sent as is.
                if (!hasVpnCapabilities) {
                    val api = ThermostatSettingsApi()
                    val endpoint = MainActivity.getInstance2().getApiEndpoint()
                    api.setTargetTemperature(
                        endpoint, temperature, zoneId, timestamp.toString(), power,
                        if (mode == ClimateMode.UNDEFINED.name) null else mode,
                        if (fan == FanSpeed.UNDEFINED.name) null else fan,
                        swing,
                        keyPressed
                    )


                } else {
                    val api = ThermostatSettingsApi()
                    val endpoint = VivaUtils.getPref(MainActivity.getInstance2(), "lambda.endpoint.api")
                    val customerId = VivaUtils.getPref(MainActivity.getInstance2(), "CustomerId")
                    val gatewayId = VivaUtils.getPref(MainActivity.getInstance2(), "GatewayId")
                    val tempSettingsVPNLessBody = TempSettingsVPNLessBody(
                        "set_thermostat_zone_settings",
                        temperature, zoneId, timestamp.toString(), power,
                        if (mode == ClimateMode.UNDEFINED.name) null else mode,
                        if (fan == FanSpeed.UNDEFINED.name) null else fan,
                        swing,
                        keyPressed,
                        customerId, gatewayId
                    )

                    Logger2.logger()
                        .error("ThermostatViewModel start setThermostatZoneSettings TempSettingsVPNLessBody: temperature " + tempSettingsVPNLessBody)
                    api.setTargetTemperatureVpnLess(
                        endpoint,
                        tempSettingsVPNLessBody
                    )
                }
            } catch (e: JSONException) {
                // A JSON error is only logged. isException stays false, so finally still takes the
                // verify path below.
                Logger2.logger().error("JSONException error after calling setThermostatZoneSettings: " + e.message + "}")
            } catch (e: ApiException) {
                Logger2.logger().error("ApiException error after calling setThermostatZoneSettings: " + e.message + "}")
                e.printStackTrace()
                isException = true
                // The dialog and status check are posted to the main scope because this
                // coroutine's thread is not the UI thread.
                MainScope().launch {
                    WarningDialogs.showThermoWarning(context)
                    checkThermoStatus(true)
                }
            } finally {
                // Runs after success and after either caught exception. Any other exception also
                // passes through here before propagating.
                Logger2.get().info("ApiException start finally block")
                if (isException) {
                    requestWebThermoData()
                } else {
                    // Verify step. Example: temperature "2150" gives 21.5. If the refreshed cache
                    // still shows 21.0 for that zone, one more user refetch without callback is
                    // made, which waits 4 s for non-LG zones and then runs
                    // checkThermoStatus(true). If the user has moved to another zone, nothing
                    // happens.
                    requestWebThermoData(isUserRequest = true, callback = {
                        val thermoControl = zoneCache.controls[currentIndex]
                        val targetTemperature: Double = temperature.toDouble()/100
                        val realTemperatureWebUpdated = thermoControl.effectiveTargetTemperature
                        if (zoneId == thermoControl.zoneId) { //only do something if the user is in the exact zoned pressed
                            if(targetTemperature != realTemperatureWebUpdated){ //temperature not updated, request the data again
                                requestWebThermoData(isUserRequest = true)
                            } else {
                                checkThermoStatus(true)
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * True when the selected zone offers more than one climate mode or more than one fan mode;
     * requires a non-empty cache.
     */
    fun hasMultipleModes(): Boolean {
        return zoneCache.controls[currentIndex].supportedClimateModes.size > 1 ||
                zoneCache.controls[currentIndex].supportedFanModes.size > 1
    }

    override fun onMessage(message: MqttMessage, topic: String) {
        when (message) {
            is ClimateSettingsChange -> {
                // The cache is updated on the thread that delivers the message. Only the status
                // check is posted to the UI thread, because it touches LiveData. Other message
                // types are ignored.
                val isAutoModeEnabled = zoneCache.applyZoneUpdate(message)
                MainActivity.getInstance2().runOnUiThread {
                    handleClimateChange(message, isAutoModeEnabled)
                }
            }
            else -> {
            }
        }
    }

    fun showZoneIndicators(context: Context, constraintLayout: ConstraintLayout) {

        if (zoneIndicators == null) {
            zoneIndicators = ArrayList()
        }

        // keep the current index within the cached zones
        resetZoneIndex()

        ThermoZones.layoutZoneDots(
            context,
            constraintLayout,
            zoneIndicators!!,
            zoneCache.controls.size,
            currentIndex
        )
    }

    /**
     * Snapshots the zone list, refetches, and shows the warning dialog if the refreshed list
     * equals the snapshot. Because isUserRequest is false, requestWebThermoData has already run
     * checkThermoStatus(false) before this callback, so the changed branch checks a second time.
     */
    fun refreshWarnings(context: Context) {
        val originalState = zoneCache.controls.clone()
        requestWebThermoData(callback = {
            Logger2.logger().error("Check if there are some changes with previous state")
            if (zoneCache.controls == originalState) {
                // If state hasn't changed, we show an error dialog
                WarningDialogs.showThermoWarning(context)
            } else {
                Logger2.logger()
                    .error("Avoid showing warning dialog, start updating correctly the UI")
                checkThermoStatus(false)
            }
        })
    }

    /**
     * Largest timestamp among zones of the same LG kind as currentZone, or 0 if none is positive.
     * Example: A(LG, 100), B(non-LG, 300), C(LG, 200) with current A gives 200, because B is
     * skipped as a different kind.
     */
    fun getLatestSetTimestamp(currentZone: ThermoControl): Long {
        var maxTimestamp: Long = 0
        zoneCache.controls.forEach { control ->
            val lastTimestamp: Long = control.lastSetTimestamp.toLong()
            if (lastTimestamp > maxTimestamp && control.isLgAc == currentZone.isLgAc) {
                if (control.zoneId == currentZone.zoneId) {
                    maxTimestamp = currentZone.lastSetTimestamp.toLong()
                } else {
                    maxTimestamp = lastTimestamp
                }
            }
        }
        return maxTimestamp
    }

    /**
     * Manual mode, read from the first zone, wins. Otherwise the zone's gateway mode command picks
     * the mode, and an unmatched value falls back to COMFORT.
     */
    fun getHeatingMode(currentZone: ThermoControl): HeatingMode {
        return if (isManualMode) {
            HeatingMode.CUSTOM
        } else {
            when (currentZone.gatewayMode) {
                GatewayMode.AWAY.command -> HeatingMode.AWAY
                GatewayMode.NIGHT.command -> HeatingMode.SLEEP
                GatewayMode.VACATION.command -> HeatingMode.VACATION
                GatewayMode.WORK.command -> HeatingMode.WORK
                else -> HeatingMode.COMFORT
            }
        }
    }

    val isHolidayHome2: Boolean
        get() {
            // Only the first zone is consulted; an empty cache reads as false.
            return if (zoneCache.controls.size > 0) {
                zoneCache.controls[0].isHolidayHome
            } else false
        }

    fun hasScheduledMode(): Boolean {
        var hasScheduledMode = false
        // True if any zone is in an away, night, vacation or work gateway mode.
        for (control in zoneCache.controls) {
            if (control.gatewayMode == GatewayMode.AWAY.command
                    || control.gatewayMode == GatewayMode.NIGHT.command
                    || control.gatewayMode == GatewayMode.VACATION.command
                    || control.gatewayMode == GatewayMode.WORK.command) {
                hasScheduledMode = true
            }
        }
        return hasScheduledMode
    }

    private fun hasHeatersOrCoolers(): Boolean {
        // Only the first zone's flag decides this for the whole cache.
        return zoneCache.controls.size != 0 && zoneCache.controls[0].hasHeatersOrCoolers
    }

    private fun hasValidTemperature(): Boolean {
        // NaN marks a zone with no reading yet, which checkThermoStatus reports as
        // WAITING_FOR_DATA.
        return !zoneCache.controls[currentIndex].currentTemperature.isNaN()
    }

    private fun hasThermoSensors(): Boolean {
        return zoneCache.controls[currentIndex].hasThermoSensors
    }

    private fun isLgAcZone(zoneIndex: Int): Boolean {
        // Bounds-checked, so an out-of-range index reads as not LG.
        return zoneCache.controls.size > zoneIndex && zoneCache.controls[zoneIndex].isLgAc
    }

    private fun isAutoModeZone(zoneIndex: Int): Boolean {
        return isLgAcZone(zoneIndex) && zoneCache.controls[zoneIndex].climateMode == ClimateMode.AUTO
    }

    /**
     * A user request without a callback first waits 4 s for non-LG zones before fetching. When the
     * fetch completes, the status check runs unless this is a user request with a callback; in
     * that case the callback decides. Whether to fetch LG data is taken from the zone selected
     * when the fetch starts.
     */
    fun requestWebThermoData(isUserRequest: Boolean = false, callback: (() -> Unit)? = null, lgTimestamp: String = "0") {
        AppCoroutines.launch {
            Logger2.debug(TAG, "requestWebThermoData")
            if(isUserRequest && callback == null){
                if(!isLgAcZone(currentIndex)){ // wait before requesting the data of a non-LG zone
                    delay(4000)
                }
            }
            zoneCache.requestThermoData({
                if (!isUserRequest || callback == null) { // a user request with a callback leaves the status update to the callback
                        checkThermoStatus(isUserRequest)
                }
                callback?.invoke()
            }, isLgAcZone(currentIndex), lgTimestamp)
        }
    }

    fun setChangeListener(changeListener: SaveModeFragment.SaveModeListener?) {
        this.changeListener = changeListener
    }

    /**
     * Removes the subscription made in init.
     */
    fun unregisterListener() {
        val app = MainActivity.getInstance2()
        val bus = MqttBus.get(app) as MqttBus
        bus.removeSubscriber(this)
    }

    /**
     * Reads the first zone only and requires a non-empty cache.
     */
    val isManualMode: Boolean
        get() = zoneCache.controls[0].isManualThermostat

    /**
     * Also reads only the first zone, so it requires a non-empty cache.
     */
    val isTargetTemperatureZero: Boolean
        get() = zoneCache.controls[0].effectiveTargetTemperature == 0.0

    /**
     * False for an empty cache or an index past the end, so it never throws.
     */
    val isCurrentZoneOff: Boolean
        get() = zoneCache.controls.size > 0 && zoneCache.controls.size > currentIndex && zoneCache.controls[currentIndex].isZoneOff

    companion object {
        private const val TAG = "ThermostatViewModel"
    }
}
