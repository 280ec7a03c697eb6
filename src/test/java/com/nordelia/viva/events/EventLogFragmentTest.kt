package com.nordelia.viva.events

import android.view.View
import android.webkit.WebView
import app.web.bridge.WebViewController
import backend.RunningApp
import backend.RunningApp.idle
import backend.RunningApp.texts
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The page's showEventLogs: the gateway's log from the backend and the page's warnings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class EventLogFragmentTest {
    private lateinit var backend: VivaBackend
    private lateinit var main: MainActivity

    @Before
    fun start() {
        backend = VivaBackend().start()
        main = RunningApp.start(backend)
        main.saveToken(backend.issueToken("ann@example.test"))
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun theGatewaysLogAndThePagesWarningsAreListed() {
        backend.devices["lamp-1"] = VivaBackend.Device("lamp-1", "Lamp", true)
        // the lamp turned on because the hall's sensor set off the alarm
        backend.logEvent("lamp-1", "log.event.DeviceOn", "Lamp").add("reason", com.google.gson.JsonParser.parseString("{\"key\":\"log.event.ArmStatusChange.WALKIN\",\"args\":[\"Hall sensor\",\"09:29\"]}"))
        // the alarm armed by Ann, with its reason, and set off by the hall's sensor
        backend.logEvent("pir-1", "log.event.ArmStatusChange.WALKIN", "Hall sensor")
        backend.logEvent("siren-1", "log.event.AlarmOn", "Ann").add("reason", com.google.gson.JsonParser.parseString("{\"key\":\"log.event.DeviceOff\",\"args\":[\"Lamp\"]}"))
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://showEventLogs('')")
        idle()
        // the page answers with its warnings
        val web = shadowOf(main.findViewById<WebView>(R.id.webview))
        assertTrue(web.lastEvaluatedJavascript.endsWith("('main.getWarnings')"))
        val warning = { id: String, key: String, reason: String ->
            "{\"sourceId\":\"$id\",\"date\":\"${System.currentTimeMillis()}\",\"type\":\"WARNING\",\"langKey\":\"$key\",\"reason\":\"$reason\",\"arg0\":\"\",\"arg1\":\"\"}"
        }
        web.lastEvaluatedJavascriptCallback.onReceiveValue("{\"events\":[],\"warnings\":[" +
            warning("gw-1", "log.event.DeviceOff", "<h2>Gateway offline</h2>Check its cable") + "," +
            warning("phone", "VERIFY_PHONE", "<h2>Phone not verified</h2>Verify it") + "," +
            warning("camera", "CAMERA_CONSENT", "<h2>Camera consent</h2>Give it") + "]}")
        waitFor { texts(main.window.decorView).containsAll(listOf("Lamp was turned on", "Gateway offline", "Ann armed the alarm")) }
        val list = RunningApp.find(main.window.decorView, androidx.recyclerview.widget.RecyclerView::class.java).first()
        // the alarm's entry opens to its reason
        val row = { title: String -> (0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(title) } }
        row("Ann armed the alarm").findViewById<View>(R.id.event_log_expand_area).performClick()
        waitFor { texts(row("Ann armed the alarm")).contains("Lamp was turned off") }
        row("Lamp was turned on").findViewById<View>(R.id.event_log_expand_area).performClick()
        waitFor { texts(row("Lamp was turned on")).contains("Hall sensor set off the alarm at 09:29") }
        val intrusion = main.getString(R.string.log_event_intrusion)
        row(intrusion).findViewById<View>(R.id.event_log_expand_area).performClick()
        waitFor { texts(row(intrusion)).any { it.matches(Regex("Hall sensor set off the alarm at \\d\\d:\\d\\d")) } }
        // the warning, first, opens to its text
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.event_log_expand_area).performClick()
        idle()
        assertTrue(texts(main.window.decorView).contains("Check its cable"))

        // the verify-phone warning's action sends the link again
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.event_log_expand_area).performClick()
        idle()
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.action).performClick()
        waitFor { backend.verificationLinksSent == listOf("ann@example.test") }
        // the camera consent's hands over to the page, which returns to the log
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.event_log_expand_area).performClick()
        idle()
        list.findViewHolderForAdapterPosition(2)!!.itemView.findViewById<View>(R.id.action).performClick()
        idle()
        assertTrue(web.lastEvaluatedJavascript.endsWith("('showCameraConsentFromApp')"))
        assertTrue(main.supportFragmentManager.findFragmentByTag("EventLogFragment") == null)
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://exitCameraConsent('')")
        idle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("EventLogFragment") != null)
    }
}
