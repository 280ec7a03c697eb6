/*
 * Routes thermostat actions to two outlets: script calls on the shared WebViewController, and
 * ClimateOverride messages published through MqttManager. It also has one screen jump to the
 * climate devices list. ThermoCommand holds the script command names that the mode methods format
 * into a quoted argument list, and ThermoReportType exposes a single report type through Typed.
 * All actions live in the companion object, so callers use them without an instance. They reach
 * the app through the MainActivity and WebViewController singletons, and each script call is
 * skipped when no WebViewController is available.
 */
package app.thermostat2

import android.content.Context
import android.content.Intent
import android.webkit.ValueCallback
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.Typed
import com.nordelia.viva.devices.DevicesActivity
import com.nordelia.viva.iot.awsiot.messages.ClimateOverride
import com.nordelia.viva.thermostat.models.ClimateMode
import com.nordelia.viva.thermostat.models.Expiry
import com.nordelia.viva.thermostat.models.FanSpeed
import com.nordelia.viva.thermostat.models.HeatingMode
import com.nordelia.viva.thermostat.models.ThermoStatus
import app.mqtt.MqttManager
import app.util.AppUtils as VivaUtils
import app.web.bridge.WebViewController
import org.json.JSONException
import org.json.JSONObject

class ThermoBridge {

    /**
     * Script command names; getCommand returns the string the mode methods put first in their
     * quoted argument list.
     */
    enum class ThermoCommand(private val command: String) {
        TARGET("main.thermo.target"),
        MODE("main.thermo.mode"),
        MODE_TIME("main.thermo.mode.time"),
        EXIT_SAVE_MODE("main.thermo.exit.save.mode");

        fun getCommand(): String {
            return command
        }
    }

    /**
     * Through Typed, the single THERMO constant reports its type string thermoReport.
     */
    enum class ThermoReportType(private val type: String) : Typed {
        THERMO("thermoReport");

        override fun getType(): String {
            return type
        }
    }

    companion object ThermoActions {

        private const val communicatorName = "thermoCommunicator"

        /**
         * Selects the home tab first, then starts DevicesActivity with the openClimateCategory
         * extra set to true, building the intent from the MainActivity application context.
         */
        fun openClimateDevices() {
            BottomNavigationController.getInstance().selectHome()
            val intent = Intent(MainActivity.getInstance().applicationContext, DevicesActivity::class.java)
            intent.putExtra("openClimateCategory", true)
            MainActivity.getInstance().startActivity(intent)
        }

        /**
         * The callback gets the script result only when a WebViewController exists; otherwise it
         * is never called, so a caller waiting on it would wait forever.
         */
        fun requestZoneInfo(callback: ValueCallback<String>) {
            val target = WebViewController.getInstance()
            if (target != null) {
                target.evaluateWithCallback("('main.getThermoInfoZones')", callback)
            }
        }

        fun openThermoSettings() {
            val target = WebViewController.getInstance()
            if (target != null) {
                target.evaluateScript("('main.open.thermo.settings')")
            }
        }

        /**
         * Builds one ClimateOverride from the given values and publishes it through MqttManager.
         * UNDEFINED climate or fan speed names are sent as null, and turnOff is true only for OFF,
         * so a null thermoState leaves it false.
         */
        fun sendClimateOverride(
            context: Context,
            targetTemperature: Int,
            zoneId: String,
            pressedAt: Long,
            thermoState: ThermoStatus?,
            climate: String?,
            fanSpeed: String?,
            fanSwing: String?,
            lastKeyPressed: String?,
            headingMode: HeatingMode?,
            expiry: Expiry?,
            expiryTime: Long?
        ) {
            val overrideContent = ClimateOverride().apply {
                turnOff = thermoState == ThermoStatus.OFF
                climateMode = if(climate == ClimateMode.UNDEFINED.name) null else climate
                fanMode = if (fanSpeed == FanSpeed.UNDEFINED.name) null else fanSpeed
                swingMode = fanSwing
                this.lastKeyPressed = lastKeyPressed
                from = pressedAt
                temperature = targetTemperature
                this.expiry = expiry
                this.expiryTime = expiryTime
                this.zoneId = zoneId
                // origin is the stored User ID prefixed with client:, read through the passed
                // context, while the send below uses the MainActivity application context.
                origin = "client:" + VivaUtils.getPreference(context, "User ID")
                mode = headingMode
                // target repeats zoneId in zone: form, e.g. zoneId 3 gives zone:3.
                target = "zone:$zoneId"
            }
            MqttManager.get(MainActivity.getInstance().applicationContext).sendMessage(overrideContent)
        }

        /**
         * Sends a zone-less override (zoneId null) stamped with the current time; only mode,
         * expiry and expiryTime depend on the arguments.
         */
        fun setHeatingMode(time: Long?, mode: HeatingMode?, boost: Boolean) {

            var overrideMode: HeatingMode?
            var overrideExpiry: Expiry
            // A given end time or a boost always means a vacation override until that time
            if (time != null || boost) {
                // The mode argument is ignored in this branch, so a SLEEP call with a non-null
                // time still sends VACATION.
                overrideMode = HeatingMode.VACATION
                overrideExpiry = Expiry.TIME
            } else {
                // Without a time or boost, the mode picks the expiry: SLEEP until WAKEUP, COMFORT
                // or CUSTOM until TIME, and any other mode, null included, becomes AWAY until
                // RETURN.
                when (mode) {
                    HeatingMode.SLEEP -> {
                        overrideMode = HeatingMode.SLEEP
                        overrideExpiry = Expiry.WAKEUP
                    }
                    HeatingMode.COMFORT, HeatingMode.CUSTOM -> {
                        overrideMode = mode
                        overrideExpiry = Expiry.TIME
                    }
                    else -> {
                        overrideMode = HeatingMode.AWAY
                        overrideExpiry = Expiry.RETURN
                    }
                }
            }

            val updateContent = ClimateOverride().apply {
                from = System.currentTimeMillis()
                expiry = overrideExpiry
                // time passes through unchanged, so it is null for every case that reached the
                // when and for a boost without a time.
                expiryTime = time
                zoneId = null
                origin = "client:" + VivaUtils.getPreference(MainActivity.getInstance().applicationContext, "User ID")
                this.mode = overrideMode
            }

            MqttManager.get(MainActivity.getInstance().applicationContext).sendMessage(updateContent)
        }

        fun exitSaveMode() {
            val target = WebViewController.getInstance()
            if (target != null) {
                try {
                    // Sends only the command name, giving ('main.thermo.exit.save.mode'); any
                    // JSONException is only logged.
                    target.evaluateScript(String.format("('%s')", ThermoCommand.EXIT_SAVE_MODE.getCommand()))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        fun setMode(mode: String) {
            val target = WebViewController.getInstance()
            if (target != null) {
                try {
                    // A mode of COMFORT yields ('main.thermo.mode', 'COMFORT').
                    target.evaluateScript(String.format("('%s', '%s')", ThermoCommand.MODE.getCommand(), mode))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        fun setModeUntil(mode: String, time: String) {
            val target = WebViewController.getInstance()
            if (target != null) {
                try {
                    // mode COMFORT and time 08:00 give ('main.thermo.mode.time',
                    // '{"mode":"COMFORT","time":"08:00"}'); a JSONException from put is caught and
                    // only logged.
                    val data = JSONObject()
                        .put("mode", mode)
                        .put("time", time)
                    target.evaluateScript(String.format("('%s', '%s')", ThermoCommand.MODE_TIME.getCommand(), data.toString()))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
