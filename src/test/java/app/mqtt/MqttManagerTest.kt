package app.mqtt

import android.content.ComponentName
import android.content.Intent
import android.webkit.WebView
import app.mqtt.commands.MqttCommandSender
import app.util.AppUtils
import app.web.bridge.WebViewController
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import org.eclipse.paho.android.service.MqttService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import com.nordelia.viva.devices.zte.OptionZTEActivity
import backend.RunningApp
import backend.PageQuestions
import app.thermostat.ui.ThermostatViewModel
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import java.io.File
import java.security.KeyStore

/** The page's startMQTT: a client certificate from the backend, the broker over TLS, a command out and its report back. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp", shadows = [PageQuestions::class])
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS, whose trust-store setting can name the stand-in's authority
class MqttManagerTest {
    private lateinit var backend: VivaBackend

    @Before
    fun start() {
        backend = VivaBackend().start()
        backend.startMqtt()
        // the broker's certificate comes from the backend's authority, which the platform is made to trust
        val trust = File.createTempFile("trust", ".p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("ca", backend.certificates.certificate)
            trust.outputStream().use { store(it, "trust".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "trust")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    @After
    fun stop() {
        backend.stop()
        System.clearProperty("javax.net.ssl.trustStore")
        System.clearProperty("javax.net.ssl.trustStorePassword")
        System.clearProperty("javax.net.ssl.trustStoreType")
    }

    /** The app started and connected to the broker, as the page's startMQTT does it. */
    private fun connected(): MainActivity {
        // (the control tab never opened)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = main.application
        // Android binds Paho's service for the client
        val service = Robolectric.buildService(MqttService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MqttService::class.java), service.onBind(Intent(app, MqttService::class.java)))
        val url = backend.url()
        val bridge = WebViewController.getInstance()
        bridge.shouldStartLoadWithRequest("viva://setEndpoints('cb','$url','$url','$url','$url')")
        bridge.shouldStartLoadWithRequest("viva://capabilities('cb','MQTT_IN_APP,CLIMATE_OVERRIDE')")
        AppUtils.setAppToken(main, backend.issueToken())
        AppUtils.setStringPref(main, "GatewayId", backend.gatewayId)
        AppUtils.setStringPref(main, "User ID", "user-1")
        AppUtils.setStringPref(main, "mqtt.endpoint", backend.mqtt.endpoint())

        bridge.shouldStartLoadWithRequest("viva://startMQTT('')")
        waitFor(1000) { backend.mqtt.subscriptions.contains("gw/${backend.gatewaySerial}/gateway/out") }
        return main
    }

    @Test
    fun aCommandGoesOutItsReportAnswersThePageAndTheModemsClientsAreListed() {
        val main = connected()
        val app = main.application
        val bridge = WebViewController.getInstance()

        bridge.shouldStartLoadWithRequest("viva://sendMqttMessage('switched','{\"type\":\"On\",\"target\":\"lamp-1\"}')")
        waitFor(1000) { backend.mqtt.published.any { it.startsWith("gw/${backend.gatewaySerial}/in ") && it.contains("\"target\":\"lamp-1\"") } }
        backend.mqtt.publish("gw/${backend.gatewaySerial}/gateway/out", "{\"type\":\"OnReport\",\"source\":\"lamp-1\"}")
        val web = shadowOf(main.findViewById<WebView>(R.id.webview))
        waitFor(1000) { web.lastEvaluatedJavascript == "javascript:window.switched('')" }
        assertEquals("lamp-1", MqttBus.getInstance(app).latestOnOffState("lamp-1")?.source)

        // the control tab's switch sends through the same client
        MqttCommandSender.setPower(false, "lamp-1")
        waitFor(1000) { backend.mqtt.published.any { it.contains("\"type\":\"Off\"") && it.contains("\"origin\":\"client:user-1\"") } }

        // (one connection for the process, as the app's MQTT manager is one) the page's openZTEOptions: the
        // modem's clients that the gateway reports, by band
        backend.mqtt.modemClients["wifi24G"] = listOf(mapOf("hostname" to "laptop", "mac" to "aa:bb:cc:00:00:01", "ipv4" to "10.0.0.5"))
        backend.mqtt.modemClients["wifi5G"] = listOf(mapOf("hostname" to "phone", "mac" to "aa:bb:cc:00:00:02", "ipv4" to "10.0.0.6"))
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://openZTEOptions('')")
        RunningApp.idle()
        val screen = Robolectric.buildActivity(OptionZTEActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor(1000) { RunningApp.texts(screen.window.decorView).containsAll(listOf("laptop", "phone")) }
        val shown = RunningApp.texts(screen.window.decorView)
        assertTrue(shown.indexOf(screen.getString(R.string.optionZTE_wifi2_4)) < shown.indexOf("laptop"))
        assertTrue(shown.indexOf(screen.getString(R.string.optionZTE_wifi5)) < shown.indexOf("phone"))

        // the climate tab over MQTT: a target set on the ring goes out as the zone's override, and the zone's
        // report of it is shown; save mode until return is an override of the heating mode
        main.findViewById<android.view.View>(R.id.temperature_item).performClick()
        RunningApp.idle()
        waitFor { PageQuestions.asked("main.getThermoInfoZones") && PageQuestions.asked("installedDevices") }
        PageQuestions.answer("main.getThermoInfoZones", com.google.gson.Gson().toJson("[{\"zoneId\":\"z1\",\"labelZone\":\"Living room\"," +
            "\"currentTemperature\":19.5,\"effectiveTargetTemperature\":21.0,\"displayMsg\":\"\",\"isHolidayHome\":false,\"gatewayMode\":\"\"," +
            "\"isGatewayDisconnected\":false,\"hasHeatersOrCoolers\":true,\"heatersAreOn\":true,\"coolersAreOn\":false,\"hasThermoSensors\":true," +
            "\"isZoneOff\":false,\"isManualThermostat\":false,\"nextTimeSlotMsg\":\"\",\"lastSetTimestamp\":\"0\",\"isVisitorRole\":false}]"))
        PageQuestions.answer("installedDevices", com.google.gson.Gson().toJson("[]"))
        val tab = main.findViewById<android.view.View>(R.id.main_fragment_container)
        waitFor { RunningApp.texts(tab).contains("21.0°") }
        val ring = tab.findViewById<com.triggertrap.seekarc.SeekArc>(R.id.thermo_seekarc)
        val touch = { action: Int -> ring.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, ring.width / 2f, 10f, 0)) }
        touch(android.view.MotionEvent.ACTION_DOWN)
        touch(android.view.MotionEvent.ACTION_UP)
        waitFor(1000) { backend.mqtt.published.any { it.contains("\"ClimateOverride\"") && it.contains("\"zoneId\":\"z1\"") && it.contains("\"temperature\":2000") } }
        val model = androidx.lifecycle.ViewModelProvider(main)[ThermostatViewModel::class.java]
        waitFor(1000) { model.zoneCache.controls[0].effectiveTargetTemperature == 20.0 }
        tab.findViewById<android.view.View>(R.id.save_mode_button).performClick()
        RunningApp.idle()
        tab.findViewById<android.view.View>(R.id.until_return_button).performClick()
        waitFor(1000) { backend.mqtt.published.any { it.contains("\"ClimateOverride\"") && it.contains("\"mode\":\"AWAY\"") && it.contains("\"expiry\":\"RETURN\"") } }

        // the zone turned off over MQTT: the zone's report, with the modes it holds, shows it off
        waitFor { tab.findViewById<android.view.View>(R.id.until_return_button) == null }
        RunningApp.tap(tab.findViewById(R.id.turn_off_button))
        waitFor(1000) { RunningApp.texts(tab).contains(main.getString(R.string.thermo_zone_off)) }
        assertTrue(backend.mqtt.published.any { it.contains("\"turnOff\":true") && it.contains("\"swingMode\":\"null\"") })

        // an offline gateway: nothing within two seconds shows the error
        backend.mqtt.gatewayOnline = false
        val silent = Robolectric.buildActivity(OptionZTEActivity::class.java).setup().get()
        waitFor(1000) { RunningApp.texts(silent.window.decorView).contains(silent.getString(R.string.optionZTE_mqtt_error)) }
    }
}
