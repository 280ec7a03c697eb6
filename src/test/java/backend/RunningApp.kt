package backend

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.nordelia.viva.R
import com.nordelia.viva.signUp.SignUpActivity
import android.view.ViewGroup
import android.widget.TextView
import app.web.bridge.WebViewController
import com.nordelia.viva.MainActivity
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** What the tests of the running app's screens share: the app pointed at the backend stand-in, and waiting on it. */
object RunningApp {
    /** The main screen that start opened, as Android drives it (a turn of the phone goes through it). */
    lateinit var screen: org.robolectric.android.controller.ActivityController<MainActivity>

    /** MainActivity started, with the backend's address given to it as the page's setEndpoints does. */
    fun start(backend: VivaBackend): MainActivity {
        PageQuestions.reset()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get()
        val url = backend.url()
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://setEndpoints('cb','$url','$url','$url','$url')")
        idle()
        return main
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

    /** Runs the main looper on while the app's threads work, until the condition holds; fails if it never does. */
    fun waitFor(tries: Int = 300, condition: () -> Boolean) {
        for (i in 0 until tries) {
            if (condition()) return
            idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /** A finger's tap at the view's middle, delivered to whatever the window shows on top there. */
    fun tap(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val time = android.os.SystemClock.uptimeMillis()
        for (action in listOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
            view.rootView.dispatchTouchEvent(android.view.MotionEvent.obtain(time, time, action, x, y, 0))
        }
        idle()
    }

    /** The views of the type shown below the view, in layout order. */
    fun <T : View> find(view: View, type: Class<T>): List<T> = when {
        !view.isShown -> emptyList()
        type.isInstance(view) -> listOf(type.cast(view)!!)
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /** The row at the position of the nth list shown below the view, once the list has laid it out. */
    fun row(view: View, position: Int, list: Int = 0): View {
        val holder = { find(view, androidx.recyclerview.widget.RecyclerView::class.java).getOrNull(list)?.findViewHolderForAdapterPosition(position) }
        waitFor { holder() != null }
        return holder()!!.itemView
    }

    /** The texts shown below the view. */
    fun texts(view: View): List<String> = when {
        view is TextView && view.isShown -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * The sign-up form filled (its e-mail and password too, unless a partner's are already there), the contacts
     * confirmed, the entered contacts and the terms (or the privacy policy) accepted.
     */
    fun acceptSignUp(signUp: SignUpActivity, email: String?, legalPage: Int = R.id.signup_verification_next) {
        if (email != null) {
            signUp.findViewById<EditText>(R.id.email_edittext).setText(email)
            signUp.findViewById<EditText>(R.id.password_edittext).setText("Long-pass-42")
            signUp.findViewById<EditText>(R.id.confirm_password_edittext).setText("Long-pass-42")
        }
        signUp.findViewById<EditText>(R.id.mobile_edittext).setText("40000000")
        val countries = signUp.findViewById<Spinner>(R.id.country_spinner)
        countries.setSelection((0 until countries.count).first { countries.getItemAtPosition(it) == "Norway" }, false)
        idle()
        signUp.findViewById<View>(R.id.next_button).performClick()
        idle()
        // the contacts check, then the entered contacts, then the terms
        signUp.supportFragmentManager.fragments.last().requireView().findViewById<View>(R.id.popup_secondary_button).performClick()
        idle()
        signUp.findViewById<View>(legalPage).performClick()
        idle()
        signUp.findViewById<View>(R.id.accept_button).performClick()
    }
}
