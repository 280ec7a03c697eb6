package com.nordelia.viva.security

import android.content.Intent
import android.webkit.WebView
import android.widget.Button
import app.web.bridge.WebViewController
import backend.RunningApp
import backend.RunningApp.idle
import backend.RunningApp.texts
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.auth.ui.AuthenticationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The page's critical popup: the alarm turned off (after the password where it asks for it), a call, and the popup taken away. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class CriticalNotificationDialogFragmentTest {
    private val main: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val web get() = shadowOf(main.findViewById<WebView>(R.id.webview))

    private fun popup(needsAuth: Boolean) {
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://showCriticalNotificationPopup('cb','Smoke in the kitchen','',"
            + "'{\"callButtonText\":\"Call the fire service\",\"needsAuth\":$needsAuth,\"shouldTurnOffAlarm\":true,\"emergencyPhoneNumber\":\"115\"}','false','false','security_turn_off_alarm')")
        idle()
    }

    private fun button(text: String) = RunningApp.find(main.window.decorView, Button::class.java).single { it.text == text }

    @Test
    fun theAlarmIsTurnedOffCalledAboutOrThePopupTakenAway() {
        popup(needsAuth = false)
        assertTrue(texts(main.window.decorView).contains("Smoke in the kitchen"))
        button(main.getString(R.string.security_turn_off_alarm)).performClick()
        assertEquals("javascript:if (window.sys) window.sys.fromApp('${SecurityCommunicator.AlarmCommand.FORCE_DISARMED.getCommand()}')", web.lastEvaluatedJavascript)
        button("Call the fire service").performClick()
        assertEquals("tel:115", shadowOf(main).nextStartedActivity.dataString)

        // with the password asked first: backed out of, the alarm stays on; the page is told once it is confirmed
        popup(needsAuth = true)
        main.findViewById<WebView>(R.id.webview).evaluateJavascript("", null)
        button(main.getString(R.string.security_turn_off_alarm)).performClick()
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, android.app.Activity.RESULT_CANCELED, null)
        assertEquals("", web.lastEvaluatedJavascript)
        popup(needsAuth = true)
        main.findViewById<WebView>(R.id.webview).evaluateJavascript("", null)
        button(main.getString(R.string.security_turn_off_alarm)).performClick()
        val auth = shadowOf(main).nextStartedActivityForResult
        assertEquals(AuthenticationActivity::class.java.name, auth.intent.component!!.className)
        assertEquals("", web.lastEvaluatedJavascript)
        shadowOf(main).receiveResult(auth.intent, 1201, Intent())
        assertTrue(web.lastEvaluatedJavascript.endsWith("('${SecurityCommunicator.AlarmCommand.FORCE_DISARMED.getCommand()}')"))

        WebViewController.getInstance().shouldStartLoadWithRequest("viva://hideCriticalNotificationPopup('')")
        idle()
        assertFalse(texts(main.window.decorView).contains("Smoke in the kitchen"))
    }
}
