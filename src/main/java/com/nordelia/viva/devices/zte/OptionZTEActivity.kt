/*
 * Lists the devices connected to a ZTE modem, grouped by Wi-Fi band. In onCreate it sends a
 * GetZteModemConnectedDevices command over MQTT and starts a timer. Replies arrive through the
 * MqttBus subscription made when the activity is constructed. onMessage hands each
 * ZteModemConnectedDevices report to showConnectedDevices, which rebuilds devicesByNetwork and the
 * list adapter. hideLoading cancels the timer and picks the status text. The timer's first tick,
 * two seconds after start, shows the MQTT error, but a report arriving later still replaces it.
 */
package com.nordelia.viva.devices.zte

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import brand.BrandConfig
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.iot.awsiot.messages.GetZteModemConnectedDevices
import com.nordelia.viva.iot.awsiot.messages.MqttMessage
import com.nordelia.viva.iot.awsiot.messages.ZteModemConnectedDevices
import com.nordelia.viva.iot.awsiot.messages.ZteModemConnectedDevicesDetails
import app.mqtt.MqttBus
import app.mqtt.MqttManager
import app.mqtt.MqttMessageListener
import logging.Logger2 as Logger
import app.devicesetup.DeviceSetup
import app.util.AppCoroutines
import app.util.AppUtils as VivaUtils
import app.zte.ZteGroupAdapter
import java.util.Timer
import java.util.TimerTask

class OptionZTEActivity : AppCompatActivity(), MqttMessageListener {

    /**
     * Rebuilt on every report that has devices, and set to null when a report has none.
     */
    private var adapter: ZteGroupAdapter? = null

    /**
     * Runs at construction, before onCreate, so replies to the request sent there can reach
     * onMessage; any exception is only printed, and reports are then never received.
     */
    init {
        try {
            MqttBus[MainActivity.getInstance()].addSubscriber(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Keys are the localized band labels; insertion order keeps the 2.4 GHz group ahead of the 5
     * GHz group.
     */
    private var devicesByNetwork = linkedMapOf<String, MutableList<ZteModemConnectedDevicesDetails>>()
    /**
     * Set to null once cancelled, so hideLoading cancels it only once and later schedule calls are
     * skipped.
     */
    private var loadingTimer: Timer? = Timer()

    /**
     * All other message types are ignored.
     */
    override fun onMessage(message: MqttMessage, topic: String) {
        when (message) {
            is ZteModemConnectedDevices -> {
                showConnectedDevices(message)
            }
        }
    }

    /**
     * Device setup is reset, the main controls are re-enabled and bottom navigation is shown only
     * when no fragment was popped from the back stack.
     */
    override fun onBackPressed() {
        val mainActivity = MainActivity.getInstance()
        val fragmentManager = supportFragmentManager
        if (!fragmentManager.popBackStackImmediate()) {
            DeviceSetup.reset()
            mainActivity.setControlsEnabled(true)
            BottomNavigationController.getInstance().setVisible(true)
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // An empty preference keeps the default theme; setTheme has to run before super.onCreate
        // and setContentView for the theme to apply.
        val partnerBrand: String? =
            VivaUtils.getPref(applicationContext, "PartnerBrand")
        if (partnerBrand != "") {
            val activityThemeId =
                BrandConfig.getDeviceScreenThemeResId(partnerBrand!!)
            setTheme(activityThemeId)
        }

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_options_zte)
        findViewById<AppCompatImageButton>(R.id.GoBack_ImageButton).setOnClickListener(::onBackClicked)

        // If the MQTT client is not connected, this shows the MQTT error straight away instead of
        // sending.
        requestConnectedDevices()

        // Shows the MQTT error when no device report has arrived in time
        val refreshTask: TimerTask = object : TimerTask() {
            override fun run() {
                hideLoading(true)
            }
        }

        AppCoroutines.launch {
            // The first run comes after 2000 ms; since run calls hideLoading, which cancels the
            // timer, the 5000 ms repeat does not recur.
            loadingTimer?.schedule(refreshTask, 2000, 5000)
        }
    }

    private fun onBackClicked(v: View) {
        onBackPressed()
    }

    /**
     * Returns true to mark up-navigation as handled, after sending it through the same back logic.
     */
    override fun onSupportNavigateUp() = true.also { onBackPressed() }

    fun requestConnectedDevices() {
        val mqttManager = MqttManager[this]
        if (mqttManager.isClientConnected()) {
            if (Logger.isLoggable(4)) {
                Logger.getInstance().info("MQTT send command: 'GetZteModemConnectedDevices'")
            }

            val command = GetZteModemConnectedDevices()
            command.origin = "server"
            val application = MainActivity.getInstance().applicationContext
            // Sends through the manager for the MainActivity application context, not the one
            // checked above.
            MqttManager[application].sendMessage(command)
        } else {
            hideLoading(true)
        }
    }

    fun showConnectedDevices(report: ZteModemConnectedDevices) {
        AppCoroutines.launch {
            findViewById<ProgressBar>(R.id.DeviceInstalled_ProgressBar).visibility = View.INVISIBLE
        }
        // Cleared so groups from an earlier report don't linger; an empty map afterwards makes
        // hideLoading show the no-devices text.
        devicesByNetwork.clear()
        if (report.devices.wifi24G.isNotEmpty() || report.devices.wifi5G.isNotEmpty()) {
            AppCoroutines.launch {
                findViewById<AppCompatTextView>(R.id.NoDevices_TextView).visibility = View.INVISIBLE
            }

            if (report.devices.wifi24G.isNotEmpty()) {
                val network = getString(R.string.optionZTE_wifi2_4)
                // A band gets a group only when it has devices; for example, 3 on 2.4 GHz and none
                // on 5 GHz give one group of 3.
                devicesByNetwork[network] = mutableListOf()
                report.devices.wifi24G.forEach {
                    devicesByNetwork[network]!!.add(it)
                }
            }

            if (report.devices.wifi5G.isNotEmpty()) {
                val network = getString(R.string.optionZTE_wifi5)
                devicesByNetwork[network] = mutableListOf()
                report.devices.wifi5G.forEach {
                    devicesByNetwork[network]!!.add(it)
                }
            }

            // Given a new map, so clearing devicesByNetwork on the next report leaves the
            // adapter's groups intact.
            adapter = ZteGroupAdapter(LinkedHashMap(devicesByNetwork))

            AppCoroutines.launch {
                findViewById<RecyclerView>(R.id.DevicesList_RecyclerView).layoutManager =
                    LinearLayoutManager(this@OptionZTEActivity)
                findViewById<RecyclerView>(R.id.DevicesList_RecyclerView).adapter = adapter
                findViewById<RecyclerView>(R.id.DevicesList_RecyclerView).adapter!!.notifyDataSetChanged()
            }
        } else {
            adapter = null
            AppCoroutines.launch {
                findViewById<RecyclerView>(R.id.DevicesList_RecyclerView).adapter = null
            }
        }
        // Passing false lets the status text follow devicesByNetwork, replacing any MQTT error the
        // timer showed earlier.
        hideLoading(false)
    }

    /**
     * fullStop true means no report is expected and shows the MQTT error; false shows the
     * no-devices text or hides the message.
     */
    fun hideLoading(fullStop: Boolean) {
        AppCoroutines.launch {
            if (loadingTimer != null) {
                loadingTimer?.cancel()
                loadingTimer = null
            }

            findViewById<ProgressBar>(R.id.DeviceInstalled_ProgressBar).visibility = View.INVISIBLE

            if (fullStop) {
                findViewById<AppCompatTextView>(R.id.NoDevices_TextView).text =
                    getString(R.string.optionZTE_mqtt_error)
                findViewById<AppCompatTextView>(R.id.NoDevices_TextView).visibility = View.VISIBLE
            } else if (devicesByNetwork.isEmpty()) {
                findViewById<AppCompatTextView>(R.id.NoDevices_TextView).text =
                    getString(R.string.no_devices_installed_text)
                findViewById<AppCompatTextView>(R.id.NoDevices_TextView).visibility = View.VISIBLE
            } else {
                findViewById<AppCompatTextView>(R.id.NoDevices_TextView).visibility = View.INVISIBLE
            }
        }
    }
}
