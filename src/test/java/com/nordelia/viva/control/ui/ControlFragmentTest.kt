package com.nordelia.viva.control.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Switch
import android.widget.TextView
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The control tab as MainActivity hosts it, fed by the page's answers (no MQTT). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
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
}
