package com.nordelia.viva.energy.ui

import android.view.View
import android.widget.EditText
import app.web.bridge.WebViewController
import backend.RunningApp
import backend.RunningApp.idle
import backend.RunningApp.texts
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.data.BarDataSet
import com.google.android.material.tabs.TabLayout
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.login.energy.EnergyDataLoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.LocalDateTime
import java.time.ZoneOffset

/** The page's energy screens: the provider's consent given through the brand's form, then a meter's readings charted. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h900dp")
class EnergyDataActivityTest {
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

    private fun consent(password: String): EnergyDataLoginActivity {
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://showEnergyDataAuth('')")
        val screen = Robolectric.buildActivity(EnergyDataLoginActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        screen.findViewById<View>(R.id.energy_data_login_button).performClick()
        val fields = RunningApp.find(screen.window.decorView, EditText::class.java)
        fields[0].setText("ann@provider.test")
        fields[1].setText(password)
        RunningApp.find(screen.window.decorView, android.widget.Button::class.java).first { it.text == screen.getString(R.string.energy_auth_login) && it.isShown && it.id != R.id.energy_data_login_button }.performClick()
        return screen
    }

    @Test
    fun consentIsGivenWithTheProvidersAccountAndRefusedWithAWrongPassword() {
        backend.energyAccounts["ann@provider.test"] = "secret"
        val refused = consent("wrong")
        waitFor { texts(refused.window.decorView).contains(refused.getString(R.string.energy_auth_error_title)) }
        assertTrue(!backend.energyConsent)
        val given = consent("secret")
        waitFor { texts(given.window.decorView).contains(given.getString(R.string.energy_auth_success_title)) }
        assertTrue(backend.energyConsent)
        given.findViewById<View>(R.id.energy_data_result_button).performClick()
        assertTrue(given.isFinishing)
    }

    @Test
    fun theMetersReadingsAreChartedByHourDayAndMonth() {
        backend.energyConsent = true
        val today = LocalDateTime.now(ZoneOffset.UTC).toLocalDate().atStartOfDay()
        val readings = sortedMapOf(today.withDayOfYear(1) to 2.0, today.withDayOfMonth(1) to 0.5, today to 1.5)
        backend.energyReadings["node-1"] = readings
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://showEnergyDataDetail('cb','node-1')")
        val screen = Robolectric.buildActivity(EnergyDataActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val chart = screen.findViewById<BarChart>(R.id.energy_data_chart)
        waitFor { chart.data != null }
        val bars = { (chart.data!!.dataSets[0] as BarDataSet).entries.map { it.y.toDouble() } }
        // each tab: the readings of its period, summed by hour, day or month
        val expected = { key: (LocalDateTime) -> Any, inPeriod: (LocalDateTime) -> Boolean ->
            readings.filterKeys(inPeriod).entries.groupBy { key(it.key) }.values.map { group -> group.sumOf { it.value } }
        }
        assertEquals(expected({ it.hour }, { it.toLocalDate() == today.toLocalDate() }), bars())
        val tabs = screen.findViewById<TabLayout>(R.id.energy_data_tab_layout)
        tabs.getTabAt(1)!!.select()
        idle()
        assertEquals(expected({ it.dayOfMonth }, { it.month == today.month }), bars())
        tabs.getTabAt(2)!!.select()
        idle()
        assertEquals(expected({ it.month }, { it.year == today.year }), bars())
    }
}
