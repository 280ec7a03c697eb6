package com.nordelia.viva.calvaria

import android.content.Intent
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import app.util.AppUtils
import app.web.bridge.WebViewController
import backend.RunningApp
import backend.RunningApp.idle
import backend.RunningApp.texts
import backend.RunningApp.waitFor
import backend.VivaBackend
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

/** The page's openCalvaRia: the user's gateways, adding one, switching to one and leaving one. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class CalvaRiaActivityTest {
    private lateinit var backend: VivaBackend
    private lateinit var main: MainActivity

    @Before
    fun start() {
        backend = VivaBackend().start()
        main = RunningApp.start(backend)
        main.saveToken(backend.issueToken("ann@example.test"))
        bridge("viva://isAdminUser('cb','true')")
        bridge("viva://setUserId('cb','user-1')")
    }

    @After
    fun stop() = backend.stop()

    private fun bridge(line: String) {
        WebViewController.getInstance().shouldStartLoadWithRequest(line)
        idle()
    }

    private val web get() = shadowOf(main.findViewById<WebView>(R.id.webview))

    /** The gateway screen as the page opens it, once its list has come. */
    private fun open(partnerRegistration: Boolean = true): CalvaRiaActivity {
        bridge("viva://openCalvaRia('cb','$partnerRegistration','false','sub-1','true','Cameras,Storage')")
        val screen = Robolectric.buildActivity(CalvaRiaActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        waitFor { texts(screen.window.decorView).contains(backend.gateways.values.last().label) }
        return screen
    }

    private fun latestDialogTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    @Test
    fun anAddedGatewayIsSignedInToAndInstalledOnThePage() {
        val screen = open()
        shadowOf(screen).clickMenuItem(R.id.action_add)
        waitFor { screen.isFinishing }
        assertEquals(listOf("gw-1", "gw-2"), backend.gateways.keys.toList())
        assertTrue(backend.accepts(AppUtils.getAppToken(main)))
        assertEquals("javascript:if (window.sys) window.sys.fromApp('installGatewayFlow')", web.lastEvaluatedJavascript)
    }

    @Test
    fun atTheGatewayLimitTheAddIsRefusedAndCanBeTriedAgain() {
        backend.gatewayLimit = 1
        val screen = open()
        shadowOf(screen).clickMenuItem(R.id.action_add)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(latestDialogTexts().contains(screen.getString(R.string.calvaria_limitation_error_body)))
        val refused = ShadowDialog.getLatestDialog()
        refused.dismiss()

        // the limit raised, a second tap adds it
        backend.gatewayLimit = 2
        shadowOf(screen).clickMenuItem(R.id.action_add)
        waitFor { backend.gateways.size == 2 }
    }

    @Test
    fun withoutPartnerRegistrationTheGatewayIsNotAddedHere() {
        val screen = open(partnerRegistration = false)
        shadowOf(screen).clickMenuItem(R.id.action_add)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(latestDialogTexts().contains(screen.getString(R.string.do_not_support_self_registration_gateway_alert)))
        assertEquals(1, backend.gateways.size)
    }

    /** The detail of the listed gateway at the position. */
    private fun detail(screen: CalvaRiaActivity, position: Int) {
        RunningApp.row(screen.window.decorView, position).performClick()
        idle()
    }

    @Test
    fun switchingToAnotherGatewayGivesTheAppItsTokenAndRestartsIt() {
        backend.gateways["gw-2"] = VivaBackend.Gateway("gw-2", "Cabin", true, "NORMAL")
        val screen = open()
        // the gateway in use offers no switch; its cards show the user's role, the connection and the status
        detail(screen, 0)
        assertTrue(texts(screen.window.decorView).containsAll(listOf(screen.getString(R.string.role_title),
            screen.getString(R.string.gateway_connection_title), screen.getString(R.string.gateway_status_title))))
        assertFalse(screen.findViewById<View>(R.id.switch_button).isShown)
        screen.onBackPressed()
        idle()

        detail(screen, 1)
        screen.findViewById<View>(R.id.switch_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { screen.findViewById<View>(R.id.success_button)?.isShown == true }
        val token = AppUtils.getAppToken(main)
        assertTrue(backend.accepts(token))
        assertTrue(web.lastEvaluatedJavascript.contains("'fetchNewGatewayToken', '$token'"))

        screen.findViewById<View>(R.id.success_button).performClick()
        val restart = shadowOf(screen).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test
    fun leavingAGatewayNotInUseTakesItOffTheList() {
        backend.gateways["gw-2"] = VivaBackend.Gateway("gw-2", "Cabin", true, "NORMAL")
        val screen = open()
        detail(screen, 1)
        screen.findViewById<View>(R.id.revoke_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(listOf("gw-1"), backend.gateways.keys.toList())
        assertEquals(CalvaRiaActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    /** Leaving a gateway while the server cannot be reached tells of the failure, and the screen stays. */
    @Test
    fun aLeaveThatCannotReachTheServerIsToldAndTheScreenStays() {
        backend.gateways["gw-2"] = VivaBackend.Gateway("gw-2", "Cabin", true, "NORMAL")
        val screen = open()
        detail(screen, 1)
        backend.stop()
        screen.findViewById<View>(R.id.revoke_button).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { latestDialogTexts().contains(screen.getString(R.string.error_gateway_alert_title)) }
        Thread.sleep(600)
        idle()
        assertEquals(null, shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun aLegacyBrandsAdminSeesThePlanAndCanChangeIt() {
        bridge("viva://setPartnerBrand('cb','smarthome')")
        AppUtils.setStringPref(main, "CustomerId", "c-7")
        val screen = open()
        assertTrue(texts(screen.window.decorView).contains("\u2022 Cameras\n\u2022 Storage"))
        screen.findViewById<View>(R.id.gateway_subscription_change_button).performClick()
        assertEquals("https://help.viva.example/?customer=c-7", shadowOf(screen).nextStartedActivity.dataString)
    }
}
