package app.mqtt

import android.content.ComponentName
import android.content.Intent
import android.webkit.WebView
import app.mqtt.commands.MqttCommandSender
import app.util.AppUtils
import app.web.bridge.WebViewController
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import org.eclipse.paho.android.service.MqttService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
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
@Config(qualifiers = "w400dp-h2000dp")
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

    @Test
    fun aCommandGoesOutAndItsReportAnswersThePage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.selectTab(BottomNavigationController.Tab.CONTROL)
        val app = main.application
        // Android binds Paho's service for the client
        val service = Robolectric.buildService(MqttService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, MqttService::class.java), service.onBind(Intent(app, MqttService::class.java)))
        val url = backend.url()
        val bridge = WebViewController.getInstance()
        bridge.shouldStartLoadWithRequest("viva://setEndpoints('cb','$url','$url','$url','$url')")
        bridge.shouldStartLoadWithRequest("viva://capabilities('cb','MQTT_IN_APP')")
        AppUtils.setAppToken(main, backend.issueToken())
        AppUtils.setStringPref(main, "GatewayId", backend.gatewayId)
        AppUtils.setStringPref(main, "User ID", "user-1")
        AppUtils.setStringPref(main, "mqtt.endpoint", backend.mqtt.endpoint())

        bridge.shouldStartLoadWithRequest("viva://startMQTT('')")
        waitFor(1000) { backend.mqtt.subscriptions.contains("gw/${backend.gatewaySerial}/gateway/out") }

        bridge.shouldStartLoadWithRequest("viva://sendMqttMessage('switched','{\"type\":\"On\",\"target\":\"lamp-1\"}')")
        waitFor(1000) { backend.mqtt.published.any { it.startsWith("gw/${backend.gatewaySerial}/in ") && it.contains("\"target\":\"lamp-1\"") } }
        backend.mqtt.publish("gw/${backend.gatewaySerial}/gateway/out", "{\"type\":\"OnReport\",\"source\":\"lamp-1\"}")
        val web = shadowOf(main.findViewById<WebView>(R.id.webview))
        waitFor(1000) { web.lastEvaluatedJavascript == "javascript:window.switched('')" }
        assertEquals("lamp-1", MqttBus.getInstance(app).latestOnOffState("lamp-1")?.source)

        // the control tab's switch sends through the same client
        MqttCommandSender.setPower(false, "lamp-1")
        waitFor(1000) { backend.mqtt.published.any { it.contains("\"type\":\"Off\"") && it.contains("\"origin\":\"client:user-1\"") } }
    }
}
