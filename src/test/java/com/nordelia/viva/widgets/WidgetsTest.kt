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
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import android.widget.RemoteViews

/** The two home-screen widgets, as the launcher places them and Android hands on their clicks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp", shadows = [WidgetsTest.PartialUpdates::class])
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

    /** The launcher's partial update of a widget: the views that it shows, with the changes applied. */
    @Implements(AppWidgetManager::class)
    class PartialUpdates : ShadowAppWidgetManager() {
        @Implementation
        protected fun partiallyUpdateAppWidget(appWidgetId: Int, views: RemoteViews) =
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId))
    }

    /** Tapped as the launcher does: Android sends the broadcast that the button holds. */
    @Test
    fun theLightsWidgetTurnsAllLightsOnAndFlashes() {
        // a full update replaces the widget's views, as a launcher does
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        val id = widgets.createWidget(VivaLightsWidget::class.java, R.layout.viva_lights_widget)
        val on = { widgets.getViewFor(id).findViewById<View>(R.id.on) }
        val lampCommands = { backend.gatewayLog.count { it.get("sourceId").asString == "lamp-1" } }
        on().performClick()
        waitFor { backend.devices["lamp-1"]!!.on }
        assertTrue(!backend.devices["plug-1"]!!.on)
        // the button flashes its success, then is as it was
        val flashed = { on().background.constantState == context.getDrawable(R.drawable.button_success_left)!!.constantState }
        waitFor { flashed() }
        waitFor { !flashed() }
        assertEquals(1, lampCommands())
        // a second tap, after the flash, is sent too
        widgets.getViewFor(id).findViewById<View>(R.id.off).performClick()
        waitFor { !backend.devices["lamp-1"]!!.on }
        assertEquals(2, lampCommands())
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
        widgets.getViewFor(id).findViewById<View>(R.id.imageButton01).performClick()
        waitFor { backend.devices["plug-1"]!!.on }
        assertTrue(!backend.devices["lamp-1"]!!.on)
    }
}
