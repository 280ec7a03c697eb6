/*
 * Turns device control requests into either MQTT command objects or calls into the web view. One
 * path builds a message, sets its origin to "client:" plus the stored "User ID" preference, and
 * hands it to the MqttManager for the application context. The other path serialises arguments to
 * JSON, escapes them for a single-quoted JavaScript string, and passes an action-name/argument
 * pair to the WebViewController singleton. That path does nothing when no controller exists. No
 * state is kept between calls: each call fetches the preference, manager and controller again.
 */
package app.mqtt.commands

import android.webkit.ValueCallback
import logging.Logger2
import app.mqtt.MqttManager
import app.util.AppUtils as VivaUtils
import app.web.bridge.WebViewController
import com.google.gson.Gson
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.Typed
import com.nordelia.viva.devices.models.RoomDevices
import com.nordelia.viva.iot.awsiot.messages.BatchCommand
import com.nordelia.viva.iot.awsiot.messages.GeneratePulse
import com.nordelia.viva.iot.awsiot.messages.LightsOff
import com.nordelia.viva.iot.awsiot.messages.LightsOn
import com.nordelia.viva.iot.awsiot.messages.MqttMessage
import com.nordelia.viva.iot.awsiot.messages.Off
import com.nordelia.viva.iot.awsiot.messages.On
import com.nordelia.viva.iot.awsiot.messages.SetBrightness
import com.nordelia.viva.iot.awsiot.messages.SetColor
import com.nordelia.viva.iot.awsiot.messages.SetColorTemperature
import com.nordelia.viva.iot.awsiot.messages.SetPosition
import com.nordelia.viva.iot.awsiot.messages.SetTilt
import com.nordelia.viva.iot.awsiot.messages.SyncBusDeviceStates
import com.nordelia.viva.models.gateway.Device
import org.json.JSONException
import org.json.JSONObject

class MqttCommandSender {
    /**
     * The Kotlin getter for type is renamed to typeName on the JVM because the property would
     * otherwise compile to a getType() that clashes with the override below; both give the same
     * string, e.g. CONTROL_STATE yields "ControlStateReport".
     */
    enum class ControlReportType(@get:JvmName("typeName") val type: String) : Typed {
        CONTROL_STATE("ControlStateReport"),
        CONTROL_DEVICE("ControlDeviceReport");

        override fun getType() = type
    }

    /**
     * The companion is named commands, so its members can be called either as
     * MqttCommandSender.setPower or as MqttCommandSender.commands.setPower.
     */
    companion object commands {
        // Escapes a value for use inside a single-quoted JavaScript string literal.
        private fun escapeForJsString(value: String): String {
            // Backslashes must be doubled before quotes are escaped: for it's the result is it\'s,
            // but escaping the quote first would turn the added backslash into \\ and end the
            // string at the quote.
            return value.replace("\\", "\\\\").replace("'", "\\'")
        }

        /**
         * Puts device and the unparsed level string into a JSON object and sends it to the web
         * view under the action changeBrightnessFromApp. A JSONException is printed and the script
         * skipped.
         */
        fun changeBrightnessFromApp(deviceId: String, level: String) {
            try {
                val webViewController = WebViewController.getInstance()
                if (webViewController != null) {
                    val jsonObj = JSONObject()
                    jsonObj.put("device", deviceId)
                    jsonObj.put("level", level)
                    // For device a1 and level 50 the script is ('changeBrightnessFromApp',
                    // '<escaped JSON holding device a1 and level "50">').
                    val scriptToRun = "('changeBrightnessFromApp', '" + escapeForJsString(jsonObj.toString()) + "')"
                    webViewController.evaluateScript(scriptToRun)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        /**
         * The color list needs at least three entries, read as red, green and blue. A shorter list
         * throws IndexOutOfBoundsException, which the JSONException handler does not catch.
         */
        fun changeColorFromApp(deviceId: String, color: List<Int>, name: String) {
            try {
                val webViewController = WebViewController.getInstance()
                if (webViewController != null) {
                    val jsonObj = JSONObject()
                    jsonObj.put("name", name)
                    jsonObj.put("device", deviceId)
                    jsonObj.put("red", color[0])
                    jsonObj.put("green", color[1])
                    jsonObj.put("blue", color[2])
                    val scriptToRun = "('changeColorFromApp', '" + escapeForJsString(jsonObj.toString()) + "')"
                    webViewController.evaluateScript(scriptToRun)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        /**
         * Three preset names become a colour-temperature command and ignore color. For example,
         * COLD_WHITE sends SetColorTemperature with percent 80. Any other name sends SetColor
         * built from color[0..2], and the name itself is not sent.
         */
        fun setColorPreset(nodeAddress: String, color: List<Int>, name: String) {
            when (name) {
                "WARM_2000K_WHITE", "COLD_WHITE", "WARM_2700K_WHITE" -> {
                    val percent = when (name) {
                        "WARM_2000K_WHITE" -> 20
                        "COLD_WHITE" -> 80
                        "WARM_2700K_WHITE" -> 45
                        else -> 100
                    }

                    val msg = SetColorTemperature()
                    msg.target = nodeAddress;
                    msg.origin = "client:" + VivaUtils.getPref(MainActivity.getInstance().applicationContext, "User ID")
                    msg.percent = percent;
                    // Source "server" is set here and on GeneratePulse, but not on SetColor or the
                    // other commands in this class.
                    msg.source = "server";
                    val mqttManager = MqttManager[MainActivity.getInstance().applicationContext]
                    mqttManager.sendMessage(msg)

                }
                else -> {
                    val cmd = SetColor()
                    cmd.target = nodeAddress
                    cmd.origin = "client:" + VivaUtils.getPref(MainActivity.getInstance().applicationContext, "User ID")
                    cmd.red = color[0]
                    cmd.green = color[1]
                    cmd.blue = color[2]
                    // The colour command asks for the table to be updated, as setBrightness does;
                    // the temperature branch leaves that flag untouched.
                    cmd.allowUpdatingTable = true
                    val manager = MqttManager[MainActivity.getInstance().applicationContext]
                    manager.sendMessage(cmd)
                }
            }
        }


        /**
         * Position and tilt send their string under the key "value", not "level" as
         * changeBrightnessFromApp does.
         */
        fun changePositionFromApp(deviceId: String, level: String) {
            try {
                val webViewController = WebViewController.getInstance()
                if (webViewController != null) {
                    val jsonObj = JSONObject()
                    jsonObj.put("device", deviceId)
                    jsonObj.put("value", level)
                    val scriptToRun = "('changePositionFromApp', '" + escapeForJsString(jsonObj.toString()) + "')"
                    webViewController.evaluateScript(scriptToRun)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        /**
         * The position is sent as given, with no range check; target is the node address.
         */
        fun setPosition(nodeAddress: String, position: Int) {
            val cmd = SetPosition()
            cmd.target = nodeAddress
            cmd.origin = "client:" + VivaUtils.getPref(MainActivity.getInstance().applicationContext, "User ID")
            cmd.position = position
            val manager = MqttManager[MainActivity.getInstance().applicationContext]
            manager.sendMessage(cmd)
        }

        fun changeTiltFromApp(deviceId: String, level: String) {
            try {
                val webViewController = WebViewController.getInstance()
                if (webViewController != null) {
                    val jsonObj = JSONObject()
                    jsonObj.put("device", deviceId)
                    jsonObj.put("value", level)
                    val scriptToRun = "('changeTiltFromApp', '" + escapeForJsString(jsonObj.toString()) + "')"
                    webViewController.evaluateScript(scriptToRun)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        fun setTilt(nodeAddress: String, tilt: Int) {
            val cmd = SetTilt()
            cmd.target = nodeAddress
            cmd.origin = "client:" + VivaUtils.getPref(MainActivity.getInstance().applicationContext, "User ID")
            cmd.tilt = tilt
            val manager = MqttManager[MainActivity.getInstance().applicationContext]
            manager.sendMessage(cmd)
        }

        /**
         * The callback receives the result of evaluating ('controllableDevices'). When no
         * controller exists the callback is never invoked, so callers must not wait on it.
         */
        fun getControllableDevices(callback: ValueCallback<String>) {
            val webViewController = WebViewController.getInstance()
            if (webViewController != null) {
                val scriptToRun = "('controllableDevices')"
                webViewController.evaluateWithCallback(scriptToRun, callback)
            }
        }

        /**
         * The callback may be null and is passed through unchanged to evaluateWithCallback.
         */
        fun getRulesEngineAllowed(callback: ValueCallback<String>?) {
            val webViewController = WebViewController.getInstance()
            if (webViewController != null) {
                val scriptToRun = "('rulesEngineAllowed')"
                webViewController.evaluateWithCallback(scriptToRun, callback)
            }
        }

        fun getStates(callback: ValueCallback<String>) {
            val webViewController = WebViewController.getInstance()
            if (webViewController != null) {
                val scriptToRun = "('getStates')"
                webViewController.evaluateWithCallback(scriptToRun, callback)
            }
        }

        fun generatePulse(nodeAddress: String) {
            // The debug line is written only when level 4 is loggable; the command is sent either
            // way.
            if (Logger2.isLoggable(4)) {
                Logger2.logger().debug("MQTT send command: 'GeneratePulse'")
            }

            val command = GeneratePulse()
            command.origin = "client:" + VivaUtils.getPref(MainActivity.getInstance().applicationContext, "User ID")
            command.target = nodeAddress
            command.source = "server"

            val   manager = MqttManager[MainActivity.getInstance().applicationContext]
            manager.sendMessage(command)
        }

        fun setBrightness(nodeAddress: String, level: Int) {
            val command: MqttMessage
            command = SetBrightness()
            (command as SetBrightness).target = nodeAddress
            command.origin = "client:" + VivaUtils.getPref(MainActivity.getInstance().applicationContext, "User ID")
            command.level = level
            command.allowUpdatingTable = true

            val manager = MqttManager[MainActivity.getInstance().applicationContext]
            manager.sendMessage(command)
        }

        /**
         * Sends On or Off to a single node, with only target and origin set.
         */
        fun setPower(on: Boolean, nodeAddress: String) {
            if (on) {
                val command = On()
                command.target = nodeAddress
                command.origin = "client:" + VivaUtils.getPref(MainActivity.getInstance().applicationContext, "User ID")
                val manager = MqttManager[MainActivity.getInstance().applicationContext]
                manager.sendMessage(command)
            } else {
                val command = Off()
                command.target = nodeAddress
                command.origin = "client:" + VivaUtils.getPref(MainActivity.getInstance().applicationContext, "User ID")
                val manager = MqttManager[MainActivity.getInstance().applicationContext]
                manager.sendMessage(command)
            }
        }

        fun switchAllLights(on: Boolean) {
            try {
                val webViewController = WebViewController.getInstance()
                if (webViewController != null) {
                    val jsonObj = JSONObject()
                    jsonObj.put("on", on)
                    val scriptToRun = "('switchAllLights', '" + escapeForJsString(jsonObj.toString()) + "')"
                    webViewController.evaluateScript(scriptToRun)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        fun setRoomLights(on: Boolean, devices: RoomDevices) {
            // The user ID is read once and reused for the batch and every child command.
            val userId = VivaUtils.getPref(MainActivity.getInstance().applicationContext, "User ID")

            // The label must exactly equal the localized "all rooms" string for the current
            // locale; any other label, even one meaning the same thing, takes the batch branch.
            if (devices.roomLabel == MainActivity.getInstance().applicationContext.getString(R.string.device_category_all_rooms)) {
                if (on) {
                    // LightsOn and LightsOff carry no target; one message stands for every light
                    // rather than listing devices.
                    val command = LightsOn()
                    command.origin = "client:" + userId
                    val manager = MqttManager[MainActivity.getInstance().applicationContext]
                    manager.sendMessage(command)
                } else {
                    val command = LightsOff()
                    command.origin = "client:" + userId
                    val manager = MqttManager[MainActivity.getInstance().applicationContext]
                    manager.sendMessage(command)
                }
            } else {
                // A room with three devices and on false yields one BatchCommand to "gateway"
                // holding three Off children. An empty device list still sends a batch with no
                // children.
                val command = BatchCommand()
                command.target = "gateway"
                command.origin = "client:" + userId
                if (on) {
                    for (device in devices.devices) {
                        val childCommand = On()
                        childCommand.target = device.nodeAddress
                        childCommand.origin = "client:" + userId
                        command.commands.add(childCommand)
                    }
                } else {
                    for (device in devices.devices) {
                        val childCommand = Off()
                        childCommand.target = device.nodeAddress
                        childCommand.origin = "client:" + userId
                        command.commands.add(childCommand)
                    }
                }
                val manager = MqttManager[MainActivity.getInstance().applicationContext]
                manager.sendMessage(command)
            }
        }

        fun switchLight(on: Boolean, deviceId: String) {
            try {
                val webViewController = WebViewController.getInstance()
                if (webViewController != null) {
                    val jsonObj = JSONObject()
                    jsonObj.put("on", on)
                    jsonObj.put("device", deviceId)
                    val scriptToRun = "('switchLight', '" + escapeForJsString(jsonObj.toString()) + "')"
                    webViewController.evaluateScript(scriptToRun)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        /**
         * Collects every non-empty node address into one sync request. Three devices, one with an
         * empty address, give a request for two addresses.
         */
        fun syncAllStates(devices: ArrayList<Device>) {
            if (Logger2.isLoggable(4)) {
                Logger2.logger().debug("MQTT send command: 'syncAllStatesWithMqtt'")
            }
            val command: MqttMessage

            command = SyncBusDeviceStates()
            for (device in devices) {
                if (device.nodeAddress.length > 0) {
                    (command as SyncBusDeviceStates).nodeAddresses.add(device.nodeAddress)
                }
            }
            // When every address was empty or the list was empty, nothing is sent.
            if (command.nodeAddresses.isNotEmpty()) {
                command.origin = "client:" + VivaUtils.getPref(MainActivity.getInstance().applicationContext, "User ID")
                val manager = MqttManager[MainActivity.getInstance().applicationContext]
                manager.sendMessage(command)
            }
        }

        /**
         * An empty address sends nothing; otherwise it sends a one-address sync request.
         */
        fun syncState(nodeAddress: String) {
            if (nodeAddress.length > 0) {
                val command = SyncBusDeviceStates()
                command.nodeAddresses.add(nodeAddress)
                command.origin = "client:" + VivaUtils.getPref(MainActivity.getInstance().applicationContext, "User ID")
                val manager = MqttManager[MainActivity.getInstance().applicationContext]
                manager.sendMessage(command)
            }
        }

        /**
         * Unlike the builders above, this does not use MqttManager: the message is serialised with
         * a new Gson instance and handed to the web view under the action name mqttMessage.
         */
        fun sendMessage(message: MqttMessage) {
            val gson = Gson()
            val webViewController = WebViewController.getInstance()
            if (webViewController != null) {
                // The format yields ('mqttMessage', '<escaped JSON>'), the same argument shape as
                // the other web view actions.
                val scriptToRun = String.format("('%s', '%s')", "mqttMessage", escapeForJsString(gson.toJson(message)))
                webViewController.evaluateScript(scriptToRun)
            }
        }
    }
}
