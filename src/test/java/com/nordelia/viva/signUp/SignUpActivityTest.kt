package com.nordelia.viva.signUp

import android.view.View
import android.widget.EditText
import backend.RunningApp
import backend.RunningApp.idle
import backend.RunningApp.texts
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.nordelia.viva.R
import com.nordelia.viva.barcode.BarcodeCaptureActivity
import com.nordelia.viva.login.LoginActivity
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

/** From the login screen's QR scan through the four sign-up steps to the login form with the new e-mail. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class SignUpActivityTest {
    private lateinit var backend: VivaBackend

    @Before
    fun start() {
        backend = VivaBackend().start()
        RunningApp.start(backend)
    }

    @After
    fun stop() = backend.stop()



    @Test
    fun aTakenEmailReturnsToTheFormWithTheServersError() {
        backend.addCustomer("bo@example.test", "Other-pass-1", null)
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        idle()
        RunningApp.acceptSignUp(signUp, "bo@example.test", R.id.signup_verification_privacy)
        assertTrue(shadowOf(signUp.findViewById<android.webkit.WebView>(R.id.legal_info_webview)).lastLoadedUrl.endsWith("privacy-policy/privacy-policy-en.html"))
        waitFor { signUp.findViewById<View>(R.id.next_button) != null && texts(signUp.window.decorView).contains(signUp.getString(R.string.email_taken)) }
        assertEquals("Other-pass-1", backend.passwords["bo@example.test"])
    }


    @Test
    fun theScannedCodeLeadsThroughSignUpBackToTheLoginForm() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.scan_text).performClick()
        idle()
        login.findViewById<View>(R.id.scan_button).performClick()
        val scan = shadowOf(login).nextStartedActivityForResult
        assertEquals(BarcodeCaptureActivity::class.java.name, scan.intent.component!!.className)
        val scanner = Robolectric.buildActivity(BarcodeCaptureActivity::class.java, scan.intent.putExtra("ScannedValue", "GW-0042")).setup().get()
        shadowOf(login).receiveResult(scan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        val started = shadowOf(login).nextStartedActivity
        assertEquals("GW-0042", started.getStringExtra("barcode"))

        // the scan opens sign-up on its own; from the login form's link it answers with the new e-mail
        login.onBackPressed()
        idle()
        login.findViewById<View>(R.id.sign_up_text).performClick()
        val request = shadowOf(login).nextStartedActivityForResult
        val signUp = Robolectric.buildActivity(SignUpActivity::class.java, request.intent).setup().get()
        idle()
        RunningApp.acceptSignUp(signUp, "bo@example.test")
        waitFor { signUp.findViewById<View>(R.id.success_imageView) != null }
        assertEquals("bo@example.test", backend.customers.keys.single())
        assertEquals("Long-pass-42", backend.passwords["bo@example.test"])
        val customer = backend.customers.getValue("bo@example.test")
        assertEquals("NO", customer.get("country").asString)
        assertTrue(customer.get("phone").asString.endsWith("40000000"))
        assertTrue(customer.has("timezone"))

        signUp.findViewById<View>(R.id.login_button).performClick()
        assertTrue(signUp.isFinishing)
        shadowOf(login).receiveResult(request.intent, shadowOf(signUp).resultCode, shadowOf(signUp).resultIntent)
        idle()
        assertEquals("bo@example.test", login.findViewById<EditText>(R.id.email_edittext).text.toString())
    }
}
