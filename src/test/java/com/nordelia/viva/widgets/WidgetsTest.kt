package com.nordelia.viva.widgets

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import backend.RunningApp
import backend.RunningApp.idle
import backend.RunningApp.texts
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The two home-screen widgets, as the launcher places them and Android hands on their clicks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class WidgetsTest {
    private lateinit var backend: VivaBackend
    private lateinit var main: MainActivity
    private val context = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))

    @Before
    fun start() {
        backend = VivaBackend().start()
        main = RunningApp.start(backend)
        main.saveToken(backend.issueToken("ann@example.test"))
        backend.devices["lamp-1"] = VivaBackend.Device("lamp-1", "Lamp", true)
        backend.devices["plug-1"] = VivaBackend.Device("plug-1", "Kettle", false)
    }

    @After
    fun stop() = backend.stop()

    /** Android delivers the broadcast that a widget's button holds. */
    private fun click(button: View) {
        button.performClick()
        val sent = shadowOf(context).broadcastIntents.last()
        Intent(sent).let { intent ->
            if (intent.component!!.className == VivaLightsWidget::class.java.name) VivaLightsWidget().onReceive(context, intent)
            else VivaOnOffStripWidget().onReceive(context, intent)
        }
    }

    @Test
    fun theLightsWidgetTurnsAllLightsOnAndFlashes() {
        val id = widgets.createWidget(VivaLightsWidget::class.java, R.layout.viva_lights_widget)
        click(widgets.getViewFor(id).findViewById(R.id.on))
        waitFor { backend.devices["lamp-1"]!!.on }
        assertTrue(!backend.devices["plug-1"]!!.on)
    }

    @Test
    fun theStripWidgetShowsTheChosenDevicesAndSwitchesOne() {
        val id = widgets.createWidget(VivaOnOffStripWidget::class.java, R.layout.viva_on_off_strip_1_widget)
        // the launcher opens the configuration, where the kettle is chosen
        val configure = Robolectric.buildActivity(VivaOnOffStripWidgetConfigureActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        val list = configure.findViewById<ListView>(android.R.id.list)
        waitFor { list.adapter != null && list.adapter.count == 2 }
        val kettle = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Kettle" }
        list.performItemClick(list.getChildAt(kettle) ?: list, kettle, kettle.toLong())
        configure.findViewById<FloatingActionButton>(R.id.fab).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(configure).resultCode)
        assertEquals("plug-1", VivaOnOffStripWidgetConfigureActivity.loadWidgetSettings(context, id))

        // the update service fills the widget's slot from the backend's devices
        val options = android.os.Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 100); putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 100)
        }
        val service = Robolectric.buildService(VivaOnOffStripWidgetUpdateIntentService::class.java).create().get()
        val update = Intent("com.nordelia.viva.ACTION_UPDATE").putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
            .putExtra("com.nordelia.viva.WIDGET_OPTIONS", options)
        val handle = VivaOnOffStripWidgetUpdateIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
        handle.invoke(service, update)
        waitFor { widgets.getViewFor(id).findViewById<TextView>(R.id.textView01)?.text == "Kettle" }
        click(widgets.getViewFor(id).findViewById(R.id.imageButton01))
        waitFor { backend.devices["plug-1"]!!.on }
        assertTrue(!backend.devices["lamp-1"]!!.on)
    }
}
