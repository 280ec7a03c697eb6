package com.nordelia.viva.control.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.web.bridge.WebViewController
import com.google.gson.Gson
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import backend.PageQuestions
import backend.RunningApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The control tab as MainActivity hosts it, fed by the page's answers (no MQTT). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp", shadows = [PageQuestions::class])
class ControlFragmentTest {

    private fun <T : View> find(view: View, type: Class<T>, found: MutableList<T> = mutableListOf()): List<T> {
        if (type.isInstance(view) && view.isShown) found.add(type.cast(view)!!)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type, found)
        return found
    }

    @Test
    fun listsThePagesDevicesAndSwitchesOne() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.findViewById<WebView>(R.id.webview))
        activity.selectTab(BottomNavigationController.Tab.CONTROL)
        shadowOf(Looper.getMainLooper()).idle()

        // the page answers the tab's questions, as evaluateJavascript hands back a JSON string
        assertTrue(web.lastEvaluatedJavascript.endsWith("('controllableDevices')"))
        val device = { id: String, label: String ->
            "{\"id\":\"$id\",\"functionType\":\"ON_OFF\",\"label\":\"$label\",\"disconnected\":false,\"nodeAddress\":\"node-$id\"," +
                "\"product\":{\"control\":\"ON_OFF\",\"types\":[\"PLUG\"]},\"room\":{\"label\":\"Kitchen\",\"key\":\"kitchen\"}}"
        }
        val rooms = "{\"control\":[${device("plug-1", "Kettle")},${device("plug-2", "Radio")}]}"
        web.lastEvaluatedJavascriptCallback.onReceiveValue(com.google.gson.Gson().toJson(rooms))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(web.lastEvaluatedJavascript.endsWith("('getStates')"))
        web.lastEvaluatedJavascriptCallback.onReceiveValue(
            com.google.gson.Gson().toJson("[{\"deviceId\":\"plug-1\",\"key\":\"ON_OFF\",\"value\":\"1\",\"nodeAddress\":\"node-plug-1\"}," +
                "{\"deviceId\":\"plug-2\",\"key\":\"ON_OFF\",\"value\":\"0\",\"nodeAddress\":\"node-plug-2\"}]")
        )
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.findViewById<View>(R.id.main_fragment_container)
        assertEquals(listOf("Kettle", "Radio"), find(root, TextView::class.java).map { it.text.toString() }.filter { it == "Kettle" || it == "Radio" })
        val list = find(root, androidx.recyclerview.widget.RecyclerView::class.java).single()
        val switches = find(list, Switch::class.java)
        assertEquals(listOf(true, false), switches.map { it.isChecked })

        switches[1].performClick()
        assertEquals("javascript:if (window.sys) window.sys.fromApp('switchLight', '{\"on\":true,\"device\":\"plug-2\"}')", web.lastEvaluatedJavascript)
    }

    /** Tapped as the user does, with the drawers waiting closed over the tab; the tab reads the title and rooms when it is opened. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theDrawersOpenFromTheTabAndADeviceAddedOnThePageAppears() {
        PageQuestions.reset()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val idle = { shadowOf(Looper.getMainLooper()).idle() }
        // what the app asks before the page has loaded gets null
        PageQuestions.answerUnloaded()
        idle()
        // the page sends the user's details after login, which readies the drawers, and its data is up to date
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://saveInfoUser('cb','gw-1','customer-1','serial-1','ann@example.test','false')")
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://loaded('')")
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://dataUpdateComplete('')")
        idle()
        RunningApp.tap(activity.findViewById(R.id.controls_item))
        assertEquals(activity.getString(R.string.control_screen_title), activity.findViewById<TextView>(R.id.control_title).text.toString())
        val light = { id: String, label: String ->
            "{\"id\":\"$id\",\"functionType\":\"SMART_LIGHT\",\"label\":\"$label\",\"disconnected\":false,\"nodeAddress\":\"node-$id\"," +
                "\"product\":{\"control\":\"ON_OFF\",\"types\":[\"LIGHT\",\"COLORED_LIGHT\"],\"colourModel\":{\"colours\":[{\"name\":\"COLD_WHITE\"}," +
                "{\"name\":\"WARM_2700K_WHITE\"},{\"name\":\"WARM_2000K_WHITE\"}]}},\"room\":{\"label\":\"Hall\",\"key\":\"hall\"}}"
        }
        RunningApp.waitFor { PageQuestions.asked("controllableDevices") }
        PageQuestions.answer("controllableDevices", Gson().toJson("{\"control\":[${light("lamp-1", "Lamp")}]}"))
        RunningApp.waitFor { PageQuestions.asked("getStates") }
        PageQuestions.answer("getStates", Gson().toJson("[]"))
        val root = activity.findViewById<View>(R.id.main_fragment_container)
        val list = find(root, RecyclerView::class.java).single()

        // the lamp's three preset colours are swatches in its colour drawer: a tap on one sends it
        RunningApp.tap(RunningApp.row(list, 0).findViewById(R.id.control_light))
        val picker = activity.findViewById<View>(R.id.control_color_picker)
        val swatches = activity.findViewById<RecyclerView>(com.nordelia.viva.ResourceIds.CONTROL_RECYCLER)
        RunningApp.tap(RunningApp.row(swatches, 1))
        // each swatch is drawn in its own colour
        val drawn = { row: Int ->
            val button = RunningApp.row(swatches, row).findViewById<View>(R.id.card_control_button_color)
            val bitmap = Bitmap.createBitmap(button.width, button.height, Bitmap.Config.ARGB_8888)
            button.draw(Canvas(bitmap))
            bitmap.getPixel(button.width / 2, button.height / 2)
        }
        assertEquals(listOf(R.color.COLD_WHITE, R.color.WARM_2700K_WHITE).map { activity.getColor(it) }, listOf(drawn(0), drawn(1)))
        val web = shadowOf(activity.findViewById<WebView>(R.id.webview))
        assertTrue(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.contains("('changeColorFromApp', '{\"name\":\"WARM_2700K_WHITE\",\"device\":\"lamp-1\""))
        RunningApp.tap((picker.parent.parent as View).findViewById(R.id.drawerCloseButton))
        RunningApp.waitFor { !swatches.isShown && activity.findViewById<View>(R.id.drawerOverlay).visibility == View.GONE }

        // '+' asks the page whether rules may be made, then offers both
        RunningApp.tap(activity.findViewById(R.id.control_plus_icon))
        RunningApp.waitFor { PageQuestions.asked("rulesEngineAllowed") }
        PageQuestions.answer("rulesEngineAllowed", "true")
        idle()
        val shown = RunningApp.texts(activity.window.decorView)
        assertTrue(shown.containsAll(listOf(activity.getString(R.string.control_screen_add_device), activity.getString(R.string.control_screen_make_rule))))
        // making a rule opens the rules screen straight at its add-rule list
        RunningApp.waitFor { find(activity.window.decorView, TextView::class.java).any { it.text == activity.getString(R.string.control_screen_make_rule) && it.height > 0 } }
        RunningApp.tap(find(activity.window.decorView, TextView::class.java).single { it.text == activity.getString(R.string.control_screen_make_rule) })
        val rules = shadowOf(activity).nextStartedActivity
        assertEquals(com.nordelia.viva.rulesEngine.RulesEngineActivity::class.java.name, rules.component!!.className)
        assertEquals("control", rules.getStringExtra("previousView"))

        // a device added on the page: its report has the tab read the rooms again
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://updateDevice('')")
        RunningApp.waitFor { PageQuestions.asked("controllableDevices") }
        PageQuestions.answer("controllableDevices", Gson().toJson("{\"control\":[${light("lamp-1", "Lamp")},${light("lamp-2", "Porch")}]}"))
        idle()
        assertTrue(find(root, TextView::class.java).any { it.text.toString() == "Porch" })
    }
}
