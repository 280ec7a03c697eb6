package partnerlogin

import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.util.AppUtils
import app.web.bridge.WebViewController
import backend.RunningApp
import backend.RunningApp.idle
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.login.PreauthenticationActivity
import com.nordelia.viva.signUp.SignUpActivity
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

/** The page's goToPartnerLogin: a partner's account bound to the stored customer, or taken on to partner sign-up. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1000dp")
class PartnerLoginFragmentTest {
    private lateinit var backend: VivaBackend
    private lateinit var main: MainActivity

    @Before
    fun start() {
        backend = VivaBackend().start()
        backend.passwords["partner@example.test"] = "p4rtner!"
        main = RunningApp.start(backend)
    }

    @After
    fun stop() = backend.stop()



    private fun partnerLogin(password: String): PreauthenticationActivity {
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://goToPartnerLogin('')")
        idle()
        val screen = Robolectric.buildActivity(PreauthenticationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        idle()
        screen.findViewById<EditText>(R.id.email_edittext).setText("partner@example.test")
        screen.findViewById<EditText>(R.id.password_edittext).setText(password)
        screen.findViewById<View>(R.id.login_button).performClick()
        return screen
    }

    @Test
    fun boundToTheStoredCustomerAfterAWrongPassword() {
        AppUtils.setStringPref(main, "CustomerId", "customer-9")
        val wrong = partnerLogin("nope")
        waitFor { wrong.findViewById<TextView>(R.id.error_tooltip).text == wrong.getString(R.string.invalid_login) }

        val screen = partnerLogin("p4rtner!")
        waitFor { screen.isFinishing }
        assertEquals("customer-9", backend.partnerCustomers["partner@example.test"])
        assertTrue(backend.accepts(main.getToken()))
    }

    @Test
    fun withoutACustomerGoesOnToPartnerSignUp() {
        val screen = partnerLogin("p4rtner!")
        waitFor { shadowOf(screen).peekNextStartedActivity()?.component?.className == SignUpActivity::class.java.name }
        val signUp = shadowOf(screen).nextStartedActivity
        assertTrue(signUp.getBooleanExtra("partnerSignUp", false))
        assertEquals("partner@example.test", signUp.getStringExtra("email"))

        // the partner's own account signs up a customer, then signs in with the same password
        val form = Robolectric.buildActivity(SignUpActivity::class.java, signUp).setup().get()
        idle()
        RunningApp.acceptSignUp(form, null)
        waitFor { form.findViewById<View>(R.id.success_imageView) != null }
        assertTrue(backend.customers.getValue("partner@example.test").get("phone").asString.endsWith("40000000"))
        assertEquals("p4rtner!", backend.passwords["partner@example.test"])
        assertTrue(backend.accepts(main.getToken()))
    }
}
