/*
 * Hosts a wizard whose steps are fragments shown one at a time in a single container, with shared
 * Back, Next, Retry and Quit buttons. onCreate sets the layout, lets the subclass show its first
 * step, then sends all four button clicks to onClick. onClick dispatches on the main thread to
 * back navigation, the abstract performNext, or the current fragment's quit and retry results. A
 * step is shown by asking it for a fragment instance, which becomes currentFragment and gets its
 * parameters in its arguments bundle.
 */
package com.nordelia.viva.wizard

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.FragmentActivity
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import java.io.Serializable
import java.util.Date

abstract class BaseStepActivity<F : StepFragment, S : StepFragment.Step> : FragmentActivity(),
    StepFrame, View.OnClickListener {
    /**
     * Set only by replace; the getter gets another JVM name so it does not clash with
     * getCurrentFragment, which has the same signature.
     */
    @get:JvmName("currentFragmentValue")
    var currentFragment: F? = null

    fun getCurrentFragment(): F? = currentFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_base_step)
        // The subclass shows its first step here, after setContentView, so the fragment container
        // already exists.
        this.firstStep()
        findViewById<TextView>(ResourceIds.btnNext).setOnClickListener(this)
        findViewById<TextView>(ResourceIds.btnRetry).setOnClickListener(this)
        findViewById<ImageButton>(ResourceIds.btnBack).setOnClickListener(this)
        findViewById<AppCompatImageButton>(ResourceIds.btnQuit).setOnClickListener(this)
        (getSystemService("input_method") as InputMethodManager).hideSoftInputFromWindow(
            findViewById<FrameLayout>(ResourceIds.fragmentContainer).windowToken,
            0
        )
    }

    fun performQuit() {
        // If quit() returns null, something other than S, or a step without an instance, the
        // current fragment stays on screen.
        val nextWizardStep = currentFragment!!.quit() as? S
        if (nextWizardStep?.instance() != null) {
            showStep(nextWizardStep)
        }
    }

    fun performRetry() {
        // Same rule as performQuit, using the fragment's retry result.
        val nextWizardStep = currentFragment!!.retry() as? S
        if (nextWizardStep?.instance() != null) {
            showStep(nextWizardStep)
        }
    }

    /** The same as the extension below, called as a plain function. */
    @JvmName("replaceFragment")
    protected fun replace(fragment: F, obj: Any? = null, z: Boolean = false) = fragment.replace(obj, z)

    /**
     * Removes the old fragment, then shows this one with obj stored under "PARAMS"; when z is
     * true, its backwards navigation state is also stored under "STATE".
     */
    protected fun F.replace(obj: Any? = null, z: Boolean = false) {
        if (currentFragment != null) {
            supportFragmentManager.beginTransaction().remove(currentFragment!!)
                .commit()
        }
        currentFragment = this
        // Fragments built without arguments would otherwise drop the values put below.
        if (currentFragment?.arguments == null) {
            currentFragment?.arguments = Bundle()
        }
        // obj must be Serializable or null, or this cast throws ClassCastException.
        currentFragment?.arguments?.putSerializable("PARAMS", obj as Serializable?)
        if (z) {
            currentFragment?.arguments?.putSerializable(
                "STATE",
                currentFragment?.fromBackwardsNavigationState()
            )
        }
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, currentFragment!!)
            .commit()
    }

    fun View.show() {
        visibility = View.VISIBLE
    }

    fun TextView.show(text: String) {
        visibility = View.VISIBLE
        this.text = text
    }

    fun View.hide() {
        visibility = View.GONE
    }

    /**
     * Goes through onClick, so it behaves exactly like a tap on Next.
     */
    override fun autoNext() {
        onClick(findViewById<TextView>(ResourceIds.btnNext))
    }

    abstract fun firstStep()

    override fun hideAllButtons(alsoQuit: Boolean) {
        // Callable from any thread because the view changes run through runMain.
        runMain {
            findViewById<ImageButton>(ResourceIds.btnBack).hide()
            findViewById<TextView>(ResourceIds.btnNext).hide()
            findViewById<TextView>(ResourceIds.btnRetry).hide()
            // With alsoQuit false, Quit becomes the only visible button.
            if (alsoQuit) {
                findViewById<AppCompatImageButton>(ResourceIds.btnQuit).hide()
            } else {
                findViewById<AppCompatImageButton>(ResourceIds.btnQuit).show()
            }
        }
    }

    override fun onClick(v: View?) {
        runMain {
            // A null view or any other id does nothing.
            when (v?.id) {
                R.id.btnBack -> this.onBackPressed()
                R.id.btnNext -> this.performNext()
                R.id.btnQuit -> this.performQuit()
                R.id.btnRetry -> this.performRetry()
            }
        }
    }

    abstract fun performNext()

    override fun showAllButtons(isRetry: Boolean) {
        runMain {
            findViewById<ImageButton>(ResourceIds.btnBack).show()
            // isRetry picks which of Retry and Next is visible; Quit is always hidden here.
            if (isRetry) {
                findViewById<TextView>(ResourceIds.btnRetry).show()
                findViewById<TextView>(ResourceIds.btnNext).hide()
            } else {
                findViewById<TextView>(ResourceIds.btnRetry).hide()
                findViewById<TextView>(ResourceIds.btnNext).show()
            }
            findViewById<AppCompatImageButton>(ResourceIds.btnQuit).hide()
        }
    }

    override fun showBackOnly() {
        runMain {
            findViewById<ImageButton>(ResourceIds.btnBack).show()
            findViewById<TextView>(ResourceIds.btnNext).hide()
            findViewById<TextView>(ResourceIds.btnRetry).hide()
            findViewById<AppCompatImageButton>(ResourceIds.btnQuit).hide()
        }
    }

    override fun showNextOnly(isRetry: Boolean) {
        runMain {
            findViewById<ImageButton>(ResourceIds.btnBack).hide()
            if (isRetry) {
                findViewById<TextView>(ResourceIds.btnRetry).show()
                findViewById<TextView>(ResourceIds.btnNext).hide()
            } else {
                findViewById<TextView>(ResourceIds.btnRetry).hide()
                findViewById<TextView>(ResourceIds.btnNext).show()
            }
            findViewById<AppCompatImageButton>(ResourceIds.btnQuit).hide()
        }
    }

    protected open fun showStep(step: S, obj: Any? = null, z: Boolean = false) {
        // A step whose instance is not an F leaves the screen unchanged.
        val instance = step.instance() as? F
        if (instance != null) {
            instance.replace(obj, z)
        }
    }

    override fun showTitle(title: String) {
        val mTextViewTitle: TextView? = findViewById<TextView>(R.id.tvTitle)
        // The layout may lack tvTitle, so a missing view is skipped; show makes it visible and
        // sets the text.
        if (mTextViewTitle != null) {
            mTextViewTitle.show(title)
        }
    }
}

// Runs the task on the main thread, right away when already there and no delay is asked for
fun runMain(delayMillis: Long = 0, task: () -> Unit) {
    // Runs inline only when both hold: for example, delay 0 from a background thread is posted and
    // runs on a later main-loop pass, and delay 500 on the main thread is posted too.
    if (delayMillis == 0L && Looper.myLooper() == Looper.getMainLooper()) {
        task()
    } else {
        Handler(Looper.getMainLooper()).postDelayed({ task() }, delayMillis)
    }
}

// Milliseconds elapsed since this date
fun Date.since(): Long = Date().time - time
/**
 * Plain-function form of Date.since: a date 1500 ms in the past gives about 1500.
 */
@JvmName("sinceDate")
fun since(date: Date): Long = date.since()
