package com.nordelia.viva.rulesEngine

import android.view.View
import android.widget.EditText
import android.webkit.WebView
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.util.AppUtils
import app.web.bridge.WebViewController
import backend.RunningApp
import backend.RunningApp.idle
import backend.RunningApp.texts
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The page's goToRulesEngine: the rules kept by the backend, switched, deleted, edited and created through the wizard. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class RulesEngineActivityTest {
    private lateinit var backend: VivaBackend
    private lateinit var main: MainActivity

    @Before
    fun start() {
        backend = VivaBackend().start()
        main = RunningApp.start(backend)
        main.saveToken(backend.issueToken())
        AppUtils.setStringPref(main, "CustomerId", "c-1")
        AppUtils.setStringPref(main, "GatewayId", backend.gatewayId)
        backend.devices["lamp-1"] = VivaBackend.Device("lamp-1", "Lamp", true).apply { kind = "COLORED_LIGHT" }
        backend.devices["button-1"] = VivaBackend.Device("button-1", "Button", false).apply { events.add("device_button_pressed") }
    }

    @After
    fun stop() = backend.stop()

    private val web get() = shadowOf(main.findViewById<WebView>(R.id.webview))

    private fun device(id: String, label: String) =
        "{\"id\":\"$id\",\"functionType\":\"ON_OFF\",\"label\":\"$label\",\"disconnected\":false," +
            "\"product\":{\"control\":\"ON_OFF\",\"types\":[\"LIGHT\"]},\"room\":{\"label\":\"Hall\",\"key\":\"hall\"}}"

    /** A rule as the backend keeps it: at a time of day, the lamp's action. */
    private fun rule(id: String, name: String, target: String = "lamp-1", active: Boolean = true, homeState: String = "ALWAYS"): JsonObject = Gson().fromJson(
        "{\"customerId\":\"c-1\",\"gatewayId\":\"gw-1\",\"id\":\"$id\",\"name\":\"$name\",\"active\":$active," +
            "\"triggers\":[{\"type\":\"TIME_TRIGGER\",\"dailyLocalTime\":{\"days\":\"12345\",\"hour\":7,\"minute\":30}," +
            "\"conditions\":[{\"type\":\"HOME_STATE_CONDITION\",\"homeState\":\"$homeState\"}]}]," +
            "\"actions\":[{\"command\":{\"key\":\"device_on\",\"target\":\"$target\"},\"active\":true}]}", JsonObject::class.java)

    private lateinit var controller: org.robolectric.android.controller.ActivityController<RulesEngineActivity>

    /** The rules screen as the page opens it, once it has the products and (if it asks) the page's devices. */
    private fun open(asksThePage: Boolean = true): RulesEngineActivity {
        main.findViewById<WebView>(R.id.webview).evaluateJavascript("", null) // an earlier screen's question answered
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://goToRulesEngine('')")
        idle()
        controller = Robolectric.buildActivity(RulesEngineActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val screen = controller.get()
        if (!asksThePage) return screen
        waitFor { web.lastEvaluatedJavascript.endsWith("('installedDevices')") }
        web.lastEvaluatedJavascriptCallback.onReceiveValue(Gson().toJson("[${device("lamp-1", "Lamp")},${device("button-1", "Button")}]"))
        idle()
        return screen
    }

    private fun rows(screen: RulesEngineActivity): RecyclerView {
        RunningApp.row(screen.window.decorView, 0)
        return RunningApp.find(screen.window.decorView, RecyclerView::class.java).first()
    }

    @Test
    fun theRulesAreListedSwitchedAndThoseOfAGoneDeviceDeleted() {
        backend.rules["rule-1"] = rule("rule-1", "Morning light")
        backend.rules["rule-2"] = rule("rule-2", "Old plug", target = "gone-1")
        val screen = open()
        val list = rows(screen)
        assertTrue(texts(screen.window.decorView).containsAll(listOf("Morning light", "Old plug")))

        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Switch>(R.id.installed_rule_switch).performClick()
        waitFor { !backend.rules.getValue("rule-1").get("active").asBoolean }

        // the rule of a gone device can only be deleted
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<Switch>(R.id.installed_rule_switch).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { !backend.rules.containsKey("rule-2") }
        waitFor { !texts(screen.window.decorView).contains("Old plug") }
    }

    @Test
    fun aFailedSwitchIsToldAndTheEmptyStatesShow() {
        backend.rules["rule-1"] = rule("rule-1", "Morning light")
        val screen = open()
        val list = rows(screen)
        backend.rules.clear() // gone on the server meanwhile
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Switch>(R.id.installed_rule_switch).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(screen.getString(R.string.rules_engine_error_switch_rules)))
        // the switch is back on, as the rule still is
        assertTrue(rows(screen).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Switch>(R.id.installed_rule_switch).isChecked)

        // no rules
        val empty = open()
        waitFor { empty.findViewById<View>(R.id.no_rules_installed).isShown }
        // no device that a rule can use
        backend.devices.clear()
        val none = open(asksThePage = false)
        waitFor { none.findViewById<View>(R.id.no_control_installed_rules).isShown }
        none.findViewById<View>(R.id.install_control_button_rules).performClick()
        assertTrue(none.isFinishing)
        assertEquals("javascript:if (window.sys) window.sys.fromApp('main.open.addDevice')", web.lastEvaluatedJavascript)
    }

    /** The row at the position of the screen's nth list. */
    private fun row(screen: RulesEngineActivity, list: Int, position: Int): View = RunningApp.row(screen.window.decorView, position, list)

    @Test
    fun aRuleIsEditedThroughItsPickersAndDeleted() {
        backend.rules["rule-1"] = rule("rule-1", "Morning light", homeState = "OCCUPIED")
        val screen = open()
        row(screen, 0, 0).performClick()
        idle()
        screen.findViewById<EditText>(R.id.edit_rule_name).setText("Wake up")
        // the home-state picker, left without a tap, keeps the rule's state
        row(screen, 0, 1).performClick()
        idle()
        screen.findViewById<View>(R.id.option_button).performClick()
        idle()
        row(screen, 1, 0).findViewById<View>(R.id.edit_rule_action_checkbox).performClick()
        screen.findViewById<View>(R.id.edit_rule_save_button).performClick()
        waitFor { backend.rules.getValue("rule-1").get("name").asString == "Wake up" }
        val saved = backend.rules.getValue("rule-1")
        assertEquals("OCCUPIED", saved.getAsJsonArray("triggers")[0].asJsonObject.getAsJsonArray("conditions")[0].asJsonObject.get("homeState").asString)
        assertFalse(saved.getAsJsonArray("actions")[0].asJsonObject.get("active").asBoolean)

        // deleted from the editor, the rules screen starts again
        waitFor { RunningApp.find(screen.window.decorView, RecyclerView::class.java).size == 1 }
        row(screen, 0, 0).performClick()
        idle()
        screen.findViewById<View>(R.id.edit_rule_delete_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { screen.isFinishing }
        assertTrue(backend.rules.isEmpty())
        assertEquals(RulesEngineActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /** Taps the row of the shown list whose texts include the label. */
    private fun tap(screen: RulesEngineActivity, label: String) {
        waitFor { RunningApp.find(screen.window.decorView, RecyclerView::class.java).any { list -> (0 until list.childCount).any { texts(list.getChildAt(it)).contains(label) } } }
        val list = RunningApp.find(screen.window.decorView, RecyclerView::class.java).first { list -> (0 until list.childCount).any { texts(list.getChildAt(it)).contains(label) } }
        RunningApp.tap((0 until list.childCount).map { list.getChildAt(it) }.first { texts(it).contains(label) })
    }

    private fun press(screen: RulesEngineActivity, id: Int) = RunningApp.tap(screen.findViewById(id))

    /** From the add button through the tutorial and the wizard's steps to the rule's name, sent. */
    private fun createThroughTheWizard(screen: RulesEngineActivity) {
        shadowOf(screen).clickMenuItem(R.id.action_add)
        idle()
        // the tutorial, page by page
        press(screen, R.id.wizard_center_button)
        repeat(3) { press(screen, R.id.wizard_next_button) }
        // the trigger type (its own tutorial skipped), then: at 07:45 on Mondays and Wednesdays, while sleeping
        tap(screen, screen.getString(R.string.rules_engine_trigger_type_time_of_day))
        press(screen, R.id.wizard_skip_button)
        tap(screen, screen.getString(R.string.rules_engine_trigger_not_selected))
        screen.findViewById<android.widget.TimePicker>(R.id.time_trigger_spinner).apply { hour = 7; minute = 45 }
        val days = screen.findViewById<android.view.ViewGroup>(R.id.time_trigger_layout)
        days.getChildAt(0).performClick()
        days.getChildAt(2).performClick()
        press(screen, R.id.time_trigger_save_button)
        tap(screen, screen.getString(R.string.rules_engine_home_state_always))
        tap(screen, screen.getString(R.string.rules_engine_home_state_sleeping_description))
        press(screen, R.id.option_button)
        press(screen, R.id.next_button)
        // the action: the lamp on; the recap lists it
        tap(screen, "Lamp")
        tap(screen, screen.getString(R.string.rules_engine_slug_device_on))
        press(screen, R.id.option_button)
        assertTrue(texts(screen.window.decorView).containsAll(listOf("Lamp", screen.getString(R.string.rules_engine_slug_device_on))))
        press(screen, R.id.save_button)
        screen.findViewById<EditText>(R.id.create_rule_name).setText("Wake up")
        press(screen, R.id.create_rule_button)
    }

    @Test
    fun aRuleIsCreatedThroughTheWizardAndListed() {
        val screen = open()
        waitFor { screen.findViewById<View>(R.id.no_rules_installed).isShown }
        createThroughTheWizard(screen)
        waitFor { backend.rules.isNotEmpty() }
        val trigger = backend.rules.values.single().getAsJsonArray("triggers")[0].asJsonObject
        assertEquals("TIME_TRIGGER", trigger.get("type").asString)
        assertEquals("{\"days\":\"13\",\"hour\":7,\"minute\":45}", trigger.get("dailyLocalTime").toString())
        assertEquals("SLEEPING", trigger.getAsJsonArray("conditions")[0].asJsonObject.get("homeState").asString)
        assertEquals("{\"key\":\"device_on\",\"target\":\"lamp-1\"}", backend.rules.values.single().getAsJsonArray("actions")[0].asJsonObject.get("command").toString())

        // no other rule: the list again, with the new one
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor { screen.isFinishing }
        assertEquals(RulesEngineActivity::class.java.name, shadowOf(main).peekNextStartedActivity().component!!.className)
        val again = open()
        rows(again)
        assertTrue(texts(again.window.decorView).contains("Wake up"))
    }

    @Test
    fun aRuleOverTheLimitIsRefusedWithItsReason() {
        backend.ruleLimit = 0
        val screen = open()
        waitFor { screen.findViewById<View>(R.id.no_rules_installed).isShown }
        createThroughTheWizard(screen)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).contains(screen.getString(R.string.rules_engine_max_rules_error_message)))
        assertTrue(backend.rules.isEmpty())
    }

    @Test
    fun aButtonsPressSetsTheLampsBrightness() {
        AppUtils.setBoolPref(main, "wizard.rules_engine_tutorial_basics", true)
        AppUtils.setBoolPref(main, "wizard.rules_engine_tutorial_device_event", true)
        var screen = open()
        waitFor { screen.findViewById<View>(R.id.no_rules_installed).isShown }
        shadowOf(screen).clickMenuItem(R.id.action_add)
        idle()
        // the trigger: the button's press; the button is then not offered as the action's device
        tap(screen, screen.getString(R.string.rules_engine_trigger_type_device_event))
        tap(screen, screen.getString(R.string.rules_engine_trigger_not_selected))
        tap(screen, "Button")
        // the phone turned while the button's events are listed: the event picked is still assigned
        screen = controller.configurationChange(android.content.res.Configuration(screen.resources.configuration)
            .apply { orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE }).get()
        tap(screen, screen.getString(R.string.rules_engine_slug_device_button_pressed))
        press(screen, R.id.option_button)
        press(screen, R.id.next_button)
        assertFalse(texts(screen.window.decorView).contains("Button"))
        // the action: the colour lamp's brightness, asked for in its popup, whose OK leads to the recap
        tap(screen, "Lamp")
        waitFor { texts(screen.window.decorView).containsAll(listOf(screen.getString(R.string.rules_engine_slug_set_color),
            screen.getString(R.string.rules_engine_slug_set_color_temperature))) }
        tap(screen, screen.getString(R.string.rules_engine_slug_set_brightness))
        val popup = ShadowDialog.getLatestDialog() as AlertDialog
        RunningApp.find(popup.window!!.decorView, EditText::class.java).single().setText("40")
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(popup.isShowing)
        press(screen, R.id.save_button)
        screen.findViewById<EditText>(R.id.create_rule_name).setText("Button dims")
        press(screen, R.id.create_rule_button)
        waitFor { backend.rules.isNotEmpty() }
        val rule = backend.rules.values.single()
        val trigger = rule.getAsJsonArray("triggers")[0].asJsonObject
        assertEquals("EVENTS_TRIGGER", trigger.get("type").asString)
        assertEquals("button-1", trigger.getAsJsonObject("event").get("source").asString)
        assertEquals("device_button_pressed", trigger.getAsJsonObject("event").get("key").asString)
        val command = rule.getAsJsonArray("actions").single().asJsonObject.getAsJsonObject("command")
        assertEquals("set_brightness", command.get("key").asString)
        assertEquals(40, command.getAsJsonObject("additionalProperties").get("level").asInt)
    }

    @Test
    fun theEditorReadsATimeWindowWhereTheWizardKeepsIt() {
        // a home-event rule saved without a window, and a device-event rule whose window is in its home-state condition
        backend.rules["rule-1"] = Gson().fromJson("{\"customerId\":\"c-1\",\"gatewayId\":\"gw-1\",\"id\":\"rule-1\",\"name\":\"Welcome\",\"active\":true," +
            "\"triggers\":[{\"type\":\"HOME_EVENTS_TRIGGER\",\"event\":{\"key\":\"home\",\"source\":\"\"},\"conditions\":[{\"type\":\"TIME_PERIOD_CONDITION\"}]}]," +
            "\"actions\":[{\"command\":{\"key\":\"device_on\",\"target\":\"lamp-1\"},\"active\":true}]}", JsonObject::class.java)
        backend.rules["rule-2"] = Gson().fromJson("{\"customerId\":\"c-1\",\"gatewayId\":\"gw-1\",\"id\":\"rule-2\",\"name\":\"Night button\",\"active\":true," +
            "\"triggers\":[{\"type\":\"EVENTS_TRIGGER\",\"event\":{\"key\":\"device_button_pressed\",\"source\":\"button-1\"}," +
            "\"conditions\":[{\"type\":\"HOME_STATE_CONDITION\",\"homeState\":\"ALWAYS\",\"dailyLocalInterval\":{\"days\":\"1\",\"from\":{\"hour\":22,\"minute\":0},\"to\":{\"hour\":23,\"minute\":30}}}]}]," +
            "\"actions\":[{\"command\":{\"key\":\"device_on\",\"target\":\"lamp-1\"},\"active\":true}]}", JsonObject::class.java)
        val screen = open()
        row(screen, 0, 0).performClick()
        idle()
        assertTrue(texts(screen.window.decorView).contains(screen.getString(R.string.general_always)))
        screen.onBackPressed()
        idle()
        row(screen, 0, 1).performClick()
        idle()
        assertTrue(texts(screen.window.decorView).any { it.startsWith("22:00 - 23:30") })
    }
}
