package com.nordelia.viva.login

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import backend.RunningApp
import backend.RunningApp.idle
import backend.RunningApp.texts
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import app.web.bridge.WebViewController
import app.util.AppUtils
import org.robolectric.RuntimeEnvironment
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

/** Sign-in from the running app against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class LoginActivityTest {
    private lateinit var backend: VivaBackend
    private lateinit var main: MainActivity

    @Before
    fun start() {
        backend = VivaBackend().start()
        backend.addCustomer("ann@example.test", "s3cret!", "+4740000000")
        main = RunningApp.start(backend)
    }

    @After
    fun stop() = backend.stop()




    private fun logIn(password: String): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.email_edittext).setText("ann@example.test")
        login.findViewById<EditText>(R.id.password_edittext).setText(password)
        login.findViewById<View>(R.id.login_button).performClick()
        return login
    }

    @Test
    fun logsInWithTheTextedCode() {
        val login = logIn("s3cret!")
        waitFor { login.findViewById<View>(R.id.code_edittext) != null }
        val token = main.getToken()
        login.findViewById<EditText>(R.id.code_edittext).setText(backend.sentCodes.last())
        login.findViewById<View>(R.id.submit_button).performClick()
        waitFor { login.isFinishing }
        assertEquals(token, main.getToken())
        assertEquals(
            "javascript:if (window.sys) window.sys.fromApp('app.goToHome')",
            shadowOf(main.findViewById<WebView>(R.id.webview)).lastEvaluatedJavascript
        )
    }

    @Test
    fun aWrongPasswordShowsWhy() {
        val login = logIn("wrong")
        waitFor { texts(login.window.decorView).contains(login.getString(R.string.invalid_login)) }
        assertTrue(!login.isFinishing)
    }

    /** A partner brand's help page is its customer's. */
    @Test
    fun thePartnersHelpPageOpensForTheCustomer() {
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://setPartnerBrand('cb','smarthome')")
        AppUtils.setStringPref(main, "CustomerId", "c-7")
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.get_smart_home_text).performClick()
        assertEquals("https://help.viva.example/?customer=c-7", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }

    @Test
    fun anEmptyOrMalformedEmailIsToldBeforeAnyLogin() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.password_edittext).setText("s3cret!")
        login.findViewById<View>(R.id.login_button).performClick()
        waitFor { texts(login.window.decorView).contains(login.getString(R.string.required_field)) }
        login.findViewById<EditText>(R.id.email_edittext).setText("ann@")
        login.findViewById<View>(R.id.login_button).performClick()
        waitFor { texts(login.window.decorView).contains(login.getString(R.string.auth_validation_invalid_email)) }
        assertTrue(backend.sentCodes.isEmpty())
    }

    @Test
    fun aWrongOrEmptyCodeIsShownAndANewOneCanBeAskedFor() {
        val login = logIn("s3cret!")
        waitFor { login.findViewById<View>(R.id.code_edittext) != null }
        val code = login.findViewById<EditText>(R.id.code_edittext)
        login.findViewById<View>(R.id.submit_button).performClick()
        waitFor { texts(login.window.decorView).contains(login.getString(R.string.required_field)) }
        code.setText("wrong")
        login.findViewById<View>(R.id.submit_button).performClick()
        waitFor { texts(login.window.decorView).contains(login.getString(R.string.invalid_code)) }
        assertFalse(backend.accepts(main.getToken()))

        // "call me" sends a new code, which replaces the first
        val first = backend.sentCodes.last()
        login.findViewById<View>(R.id.call_text).performClick()
        waitFor { backend.sentCodes.size == 2 }
        code.setText(first)
        login.findViewById<View>(R.id.submit_button).performClick()
        waitFor { texts(login.window.decorView).contains(login.getString(R.string.invalid_code)) }
        code.setText(backend.sentCodes.last())
        login.findViewById<View>(R.id.submit_button).performClick()
        waitFor { login.isFinishing }
        assertTrue(backend.accepts(main.getToken()))
    }

    @Test
    fun forgotPasswordSendsATemporaryOneThatMustBeChanged() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.forgot_password_text).performClick()
        idle()
        val form = login.supportFragmentManager.findFragmentById(R.id.login_container)!!.requireView()
        form.findViewById<View>(R.id.send_button).performClick()
        waitFor { texts(login.window.decorView).contains(login.getString(R.string.forgotpassword_empty_email)) }
        form.findViewById<EditText>(R.id.email_edittext).setText("nobody@example.test")
        form.findViewById<View>(R.id.send_button).performClick()
        waitFor { texts(login.window.decorView).contains(login.getString(R.string.invalid_email)) }
        form.findViewById<EditText>(R.id.email_edittext).setText("ann@example.test")
        form.findViewById<View>(R.id.send_button).performClick()
        waitFor { login.findViewById<View>(R.id.temporary_password_sent_description)?.isShown == true }

        // signed in with the temporary password, the code screen asks for a new one
        val again = logIn(backend.temporaryPasswords.getValue("ann@example.test"))
        waitFor { again.findViewById<View>(R.id.new_password_edittext)?.isShown == true }
        again.findViewById<EditText>(R.id.code_edittext).setText(backend.sentCodes.last())
        again.findViewById<EditText>(R.id.new_password_edittext).setText("New-pass-42")
        again.findViewById<EditText>(R.id.confirm_password_edittext).setText("New-pass-42")
        again.findViewById<View>(R.id.submit_button).performClick()
        waitFor { again.isFinishing }
        assertEquals("New-pass-42", backend.passwords["ann@example.test"])
        assertTrue(backend.temporaryPasswords.isEmpty())
    }
}
