package com.nordelia.viva.thermostat.ui

import android.app.AlertDialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.util.AppUtils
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

    private fun openTab(vararg zones: String, shown: String = "Living room"): View {
        main.findViewById<View>(R.id.temperature_item).performClick()
        idle()
        pageAnswers(*zones)
        val tab = main.findViewById<View>(R.id.main_fragment_container)
        waitFor { texts(tab).contains(shown) }
        return tab
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) =
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0))

    /** A finger's swipe across the window, as the user moves between zones. */
    private fun swipe(fromX: Float, toX: Float) {
        val time = SystemClock.uptimeMillis()
        val window = main.window.decorView
        window.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 700f, 0))
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 700f, 0))
        window.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, toX, 700f, 0))
        idle()
    }

    @Test
    fun theZoneIsShownAndATargetSetOnTheRingReachesTheBackend() {
        val tab = openTab(zone("z1", "Living room", 19.5, 21.0).replace("\"gatewayMode\":\"\"", "\"gatewayMode\":\"AWAY\""),
            zone("z2", "Bedroom", 18.0, 17.0))
        assertTrue(texts(tab).containsAll(listOf("Living room", "19.5°", "21.0°", "Until 18:00", main.getString(R.string.thermo_mode_away))))
        // a new target that the page reports for the zone is shown
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://updateZone('')")
        pageAnswers(zone("z1", "Living room", 19.5, 22.5), zone("z2", "Bedroom", 18.0, 17.0))
        waitFor { texts(tab).contains("22.5°") }
        // the ring's top is the middle of its range: 20 degrees
        val ring = tab.findViewById<SeekArc>(R.id.thermo_seekarc)
        touch(ring, MotionEvent.ACTION_DOWN, ring.width / 2f, 10f)
        touch(ring, MotionEvent.ACTION_UP, ring.width / 2f, 10f)
        assertTrue(texts(tab).contains("20.0°"))
        waitFor { backend.zoneSettings["z1"]!!["targetTemp"] == "2000" }
        assertEquals("TEMPERATURE", backend.zoneSettings["z1"]!!["keyPressed"])
        assertEquals("ON", backend.zoneSettings["z1"]!!["power"])
    }

    /** In save mode (away), with one zone off: the zone-off screen lies over the exit-save-mode button too. */
    @Test
    fun aZoneThatIsOffIsTurnedOnAndTheOtherTurnedOff() {
        val away = { z: String -> z.replace("\"gatewayMode\":\"\"", "\"gatewayMode\":\"AWAY\"") }
        val tab = openTab(away(zone("z1", "Living room", 19.5, 21.0)), away(zone("z2", "Bedroom", 18.0, 17.0, off = true)))
        val web = shadowOf(main.findViewById<android.webkit.WebView>(R.id.webview))
        // a swipe to the right-hand zone, which is off
        swipe(300f, 20f)
        assertTrue(texts(tab).containsAll(listOf("Bedroom", "This zone is off.")))
        RunningApp.tap(tab.findViewById(R.id.exit_save_mode_button))
        assertTrue(!web.lastEvaluatedJavascript.endsWith("('main.thermo.exit.save.mode')"))
        // the zone-off screen lies over the target label and the zone dots, and is swiped over
        val root = tab.findViewById<View>(R.id.thermostat_mode_title).parent as android.view.ViewGroup
        assertEquals(R.id.thermostat_fragment, root.getChildAt(root.childCount - 1).id)
        swipe(20f, 300f)
        assertTrue(texts(tab).contains("Living room") && !texts(tab).contains("This zone is off."))
        RunningApp.tap(tab.findViewById(R.id.exit_save_mode_button))
        assertTrue(web.lastEvaluatedJavascript.endsWith("('main.thermo.exit.save.mode')"))
        swipe(300f, 20f)
        // the page reports a zone change, and its answer with the zone on comes while the pulse runs: the zone-off screen goes, its pulse with it
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://updateZone('')")
        waitFor { PageQuestions.asked("main.getThermoInfoZones") }
        val turnOn = tab.findViewById<View>(R.id.turn_on_button)
        touch(turnOn, MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(turnOn, MotionEvent.ACTION_UP, 1f, 1f)
        val on = arrayOf(away(zone("z1", "Living room", 19.5, 21.0)), away(zone("z2", "Bedroom", 18.0, 17.0)))
        pageAnswers(*on)
        waitFor(5) { !texts(tab).contains("This zone is off.") }
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        waitFor { backend.zoneSettings["z2"]!!["power"] == "ON" }
        assertEquals("1700", backend.zoneSettings["z2"]!!["targetTemp"])
        // the page's later answers hold the zone on too: none warns that the zone did not turn on
        waitFor { PageQuestions.asked("main.getThermoInfoZones") }
        while (PageQuestions.asked("main.getThermoInfoZones")) {
            PageQuestions.answer("main.getThermoInfoZones", Gson().toJson("[" + on.joinToString(",") + "]"))
            if (PageQuestions.asked("installedDevices")) PageQuestions.answer("installedDevices", Gson().toJson("[]"))
            idle()
        }
        repeat(10) { idle(); Thread.sleep(10) } // the answers' work runs out
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    /** Where the gateway is reached without a VPN, the settings go to the lambda endpoint's Execute with the ids. */
    @Test
    fun theTurnOffButtonSendsOffForTheZone() {
        AppUtils.setBoolPref(main, "HasVpnCapabilities", true)
        AppUtils.setStringPref(main, "CustomerId", "customer-1")
        AppUtils.setStringPref(main, "GatewayId", "gw-1")
        val tab = openTab(zone("z1", "Living room", 19.5, 21.0))
        tab.findViewById<View>(R.id.turn_off_button).performClick()
        waitFor { backend.zoneSettings["z1"]!!["power"] == "OFF" }
        assertEquals("set_thermostat_zone_settings", backend.zoneSettings["z1"]!!["action"])
        assertEquals("POWER", backend.zoneSettings["z1"]!!["keyPressed"])
        assertEquals("2100", backend.zoneSettings["z1"]!!["temp"])
        assertEquals("gw-1", backend.zoneSettings["z1"]!!["gatewayId"])
    }

    @Test
    fun settingsThatTheBackendRefusesAreWarnedOf() {
        backend.zoneSettings.remove("z1")
        val tab = openTab(zone("z1", "Living room", 19.5, 21.0))
        tab.findViewById<View>(R.id.turn_off_button).performClick()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.dialog_thermo_warning_title), shadowOf(dialog).title)
    }

    @Test
    fun aHomeWithoutHeatersIsOfferedOneAndAGatewayOfflineIsWarnedOf() {
        val none = zone("z1", "Living room", 19.5, 21.0).replace("\"hasHeatersOrCoolers\":true", "\"hasHeatersOrCoolers\":false")
        val tab = openTab(none, shown = "Get started")
        tab.findViewById<View>(R.id.thermo_get_started_button).performClick()
        val devices = shadowOf(main).nextStartedActivity
        assertEquals(DevicesActivity::class.java.name, devices.component!!.className)
        assertTrue(devices.getBooleanExtra("openClimateCategory", false))
        // back on the climate tab, the page reports a zone change: the gateway has gone offline
        main.findViewById<View>(R.id.temperature_item).performClick()
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://updateZone('')")
        idle()
        pageAnswers(zone("z1", "Living room", 19.5, 21.0).replace("\"isGatewayDisconnected\":false", "\"isGatewayDisconnected\":true"))
        waitFor { texts(tab).contains(main.getString(R.string.thermo_warning_gateway)) }
        assertTrue(!texts(tab).contains("Get started"))
    }

    @Test
    fun saveModeUntilReturnIsSetOnThePage() {
        val tab = openTab(zone("z1", "Living room", 19.5, 21.0))
        tab.findViewById<View>(R.id.save_mode_button).performClick()
        idle()
        tab.findViewById<View>(R.id.until_return_button).performClick()
        idle()
        val web = shadowOf(main.findViewById<android.webkit.WebView>(R.id.webview))
        assertTrue(web.lastEvaluatedJavascript.endsWith("('main.thermo.mode', 'save')"))
        assertTrue(tab.findViewById<View>(R.id.until_return_button) == null)
    }

    /** The drawer's rows tapped as the user does. */
    @Test
    fun aClimateModeChosenInTheSettingsDrawerIsSent() {
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://saveInfoUser('cb','gw-1','customer-1','serial-1','ann@example.test','false')")
        val ac = zone("z1", "Living room", 19.5, 21.0, extra = ",\"climateMode\":\"HEAT\",\"fanMode\":\"LOW\"," +
            "\"supportedClimateModes\":[\"COOL\",\"HEAT\",\"AUTO\"],\"supportedFanModes\":[\"LOW\",\"HIGH\"]")
        val tab = openTab(ac)
        RunningApp.tap(tab.findViewById(R.id.ac_settings_button))
        idle()
        val climate = main.getString(R.string.ac_settings_climate_title)
        val drawer = RunningApp.find(main.window.decorView, androidx.recyclerview.widget.RecyclerView::class.java).first { texts(it).contains(climate) }
        RunningApp.tap(RunningApp.row(drawer, 0))
        idle()
        waitFor { texts(drawer).contains(main.getString(R.string.ac_settings_cool)) }
        RunningApp.tap(RunningApp.row(drawer, 1))
        waitFor { backend.zoneSettings["z1"]!!["mode"] == "COOL" }
        assertEquals("MODE", backend.zoneSettings["z1"]!!["keyPressed"])
        assertEquals("LOW", backend.zoneSettings["z1"]!!["fan"])

        // auto mode is warned of, until the warning is not to be shown again
        val chooseAuto = {
            RunningApp.waitFor { main.findViewById<View>(R.id.drawerOverlay)?.visibility != View.VISIBLE }
            RunningApp.tap(tab.findViewById(R.id.ac_settings_button))
            idle()
            RunningApp.tap(RunningApp.row(drawer, 0))
            idle()
            RunningApp.tap(RunningApp.row(drawer, 3))
            idle()
        }
        chooseAuto()
        val warning = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.dialog_auto_mode_warning_title), shadowOf(warning).title)
        warning.findViewById<android.widget.CheckBox>(R.id.checkbox_dialog).isChecked = true
        warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        chooseAuto()
        assertTrue(ShadowDialog.getLatestDialog() === warning)
        waitFor { backend.zoneSettings["z1"]!!["mode"] == "AUTO" }
        // the closed drawers leave the tab's buttons to the user
        waitFor { main.findViewById<View>(R.id.drawerOverlay).visibility == View.GONE }
        RunningApp.tap(tab.findViewById(R.id.turn_off_button))
        waitFor { backend.zoneSettings["z1"]!!["power"] == "OFF" }
    }

    /** A gateway's report over MQTT shows at once; the page's older data for the zone does not undo it. */
    @Test
    fun aReportedZoneChangeIsShownAndKeptOverOlderPageData() {
        val tab = openTab(zone("z1", "Living room", 19.5, 21.0))
        val report = com.nordelia.viva.iot.awsiot.messages.ClimateSettingsChange().apply {
            source = "zone:z1"; effectiveTargetTemp = 2300; time = 2000
        }
        val model = androidx.lifecycle.ViewModelProvider(main)[app.thermostat.ui.ThermostatViewModel::class.java]
        model.onMessage(report, "gateway/out")
        idle()
        assertTrue(texts(tab).contains("23.0°"))
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://enableThermoData('')")
        idle()
        pageAnswers(zone("z1", "Living room", 19.5, 21.0).replace("\"lastSetTimestamp\":\"0\"", "\"lastSetTimestamp\":\"1000\""))
        waitFor { !PageQuestions.asked("installedDevices") }
        idle()
        assertEquals(23.0, model.zoneCache.controls[0].effectiveTargetTemperature, 0.0)
    }

    /** An LG air conditioner is a zone of its own, switched through the LG cloud. */
    @Test
    fun anLgAirConditionerIsTurnedOffAndOnThroughTheLgCloud() {
        backend.lgAppliances["ac-1"] = com.google.gson.JsonObject().apply {
            addProperty("alias", "Bedroom AC"); addProperty("currentTemperature", 24.0); addProperty("targetTemperature", 22.0)
            addProperty("power", true); addProperty("mode", "COOL")
        }
        val lgDevice = "[{\"id\":\"dev-ac\",\"functionType\":\"CLIMATE\",\"label\":\"Bedroom AC\",\"disconnected\":false," +
            "\"address\":\"gwless:ac-1\",\"product\":{\"control\":\"CLIMATE\",\"key\":\"LG_AC\"}}]"
        main.findViewById<View>(R.id.temperature_item).performClick()
        idle()
        waitFor { PageQuestions.asked("main.getThermoInfoZones") && PageQuestions.asked("installedDevices") }
        PageQuestions.answer("main.getThermoInfoZones", Gson().toJson("[]"))
        PageQuestions.answer("installedDevices", Gson().toJson(lgDevice))
        val tab = main.findViewById<View>(R.id.main_fragment_container)
        waitFor { texts(tab).containsAll(listOf("Bedroom AC", "24.0°")) }
        tab.findViewById<View>(R.id.turn_off_button).performClick()
        waitFor { !backend.lgAppliances["ac-1"]!!.get("power").asBoolean }
        // the zone read again is off, and its turn-on button switches it on
        waitFor { PageQuestions.asked("main.getThermoInfoZones") && PageQuestions.asked("installedDevices") }
        PageQuestions.answer("main.getThermoInfoZones", Gson().toJson("[]"))
        PageQuestions.answer("installedDevices", Gson().toJson(lgDevice))
        waitFor { texts(tab).contains("This zone is off.") }
        val turnOn = tab.findViewById<View>(R.id.turn_on_button)
        touch(turnOn, MotionEvent.ACTION_DOWN, 1f, 1f)
        touch(turnOn, MotionEvent.ACTION_UP, 1f, 1f)
        waitFor { backend.lgAppliances["ac-1"]!!.get("power").asBoolean }
    }
}
