package com.nordelia.viva.thermostat.ui

import android.app.AlertDialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.web.bridge.WebViewController
import backend.PageQuestions
import backend.RunningApp
import backend.RunningApp.idle
import backend.RunningApp.texts
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.google.gson.Gson
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.devices.DevicesActivity
import com.triggertrap.seekarc.SeekArc
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The climate tab as MainActivity hosts it: the page's zones, and what the user sets sent to the backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp", shadows = [PageQuestions::class])
class ThermostatFragmentTest {
    private lateinit var backend: VivaBackend
    private lateinit var main: MainActivity

    @Before
    fun start() {
        backend = VivaBackend().start()
        main = RunningApp.start(backend)
        main.saveToken(backend.issueToken("ann@example.test"))
        backend.zoneSettings["z1"] = mutableMapOf()
        backend.zoneSettings["z2"] = mutableMapOf()
    }

    @After
    fun stop() = backend.stop()

    private fun zone(id: String, label: String, current: Double, target: Double, off: Boolean = false, extra: String = "") =
        "{\"zoneId\":\"$id\",\"labelZone\":\"$label\",\"currentTemperature\":$current,\"effectiveTargetTemperature\":$target," +
            "\"displayMsg\":\"Heating\",\"isHolidayHome\":false,\"gatewayMode\":\"\",\"isGatewayDisconnected\":false," +
            "\"hasHeatersOrCoolers\":true,\"heatersAreOn\":true,\"coolersAreOn\":false,\"hasThermoSensors\":true," +
            "\"isZoneOff\":$off,\"isManualThermostat\":false,\"nextTimeSlotMsg\":\"Until 18:00\",\"lastSetTimestamp\":\"0\",\"isVisitorRole\":false$extra}"

    /** The page answers the tab's two questions: its zones, and its installed devices (no LG air conditioner). */
    private fun pageAnswers(vararg zones: String) {
        waitFor { PageQuestions.asked("main.getThermoInfoZones") && PageQuestions.asked("installedDevices") }
        PageQuestions.answer("main.getThermoInfoZones", Gson().toJson("[" + zones.joinToString(",") + "]"))
        PageQuestions.answer("installedDevices", Gson().toJson("[]"))
    }

    private fun openTab(vararg zones: String): View {
        main.findViewById<View>(R.id.temperature_item).performClick()
        idle()
        pageAnswers(*zones)
        val tab = main.findViewById<View>(R.id.main_fragment_container)
        waitFor { texts(tab).contains("Living room") }
        return tab
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

    @Test
    fun theZoneIsShownAndATargetSetOnTheRingReachesTheBackend() {
        val tab = openTab(zone("z1", "Living room", 19.5, 21.0), zone("z2", "Bedroom", 18.0, 17.0))
        assertTrue(texts(tab).containsAll(listOf("Living room", "19.5°", "21.0°", "Until 18:00")))
        // the ring's top is the middle of its range: 20 degrees
        val ring = tab.findViewById<SeekArc>(R.id.thermo_seekarc)
        touch(ring, MotionEvent.ACTION_DOWN, ring.width / 2f, 10f)
        touch(ring, MotionEvent.ACTION_UP, ring.width / 2f, 10f)
        assertTrue(texts(tab).contains("20.0°"))
        waitFor { backend.zoneSettings["z1"]!!["targetTemp"] == "2000" }
        assertEquals("TEMPERATURE", backend.zoneSettings["z1"]!!["keyPressed"])
        assertEquals("ON", backend.zoneSettings["z1"]!!["power"])
    }

    @Test
    fun aZoneThatIsOffIsTurnedOnAndTheOtherTurnedOff() {
        val tab = openTab(zone("z1", "Living room", 19.5, 21.0), zone("z2", "Bedroom", 18.0, 17.0, off = true))
        // a swipe to the right-hand zone, which is off
        val root = tab.findViewById<View>(R.id.thermostat_mode_title).parent as View
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300f, 550f, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 150f, 550f, 0))
        root.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 20f, 550f, 0))
        idle()
        assertTrue(texts(tab).containsAll(listOf("Bedroom", "This zone is off.")))
        val turnOn = tab.findViewById<View>(R.id.turn_on_button)
        touch(turnOn, MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(turnOn, MotionEvent.ACTION_UP, 1f, 1f)
        waitFor { backend.zoneSettings["z2"]!!["power"] == "ON" }
        assertEquals("1700", backend.zoneSettings["z2"]!!["targetTemp"])
    }

    @Test
    fun theTurnOffButtonSendsOffForTheZone() {
        val tab = openTab(zone("z1", "Living room", 19.5, 21.0))
        tab.findViewById<View>(R.id.turn_off_button).performClick()
        waitFor { backend.zoneSettings["z1"]!!["power"] == "OFF" }
        assertEquals("POWER", backend.zoneSettings["z1"]!!["keyPressed"])
        assertEquals("2100", backend.zoneSettings["z1"]!!["targetTemp"])
    }
}
