/*
 * Provides the base for one wizard step: a fragment that moves through the State values and turns
 * each transition into a UI callback on the main thread. transition writes the title to tvTitle
 * and to the hosting StepFrame, records currentState, then dispatches to onInit, onStarted,
 * onLoading, onSuccess, onFailure or onUnexpectedState, which subclasses override. Entering
 * LOADING raises a shared callback-required flag, and a 90-second timer fails the step if that
 * flag is still set when it ends. Reading the flag clears it. The abstract next, quit, back and
 * retry return the Step to navigate to.
 */
package com.nordelia.viva.wizard

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.nordelia.viva.R
import java.io.Serializable

abstract class StepFragment : Fragment() {

    enum class State {
        INIT, START, LOADING, SUCCESS, FAILURE, UNEXPECTED
    }

    /**
     * Frame hosting the step: this fragment itself or its parent Activity
     */
    @get:JvmName("stepFrameValue")
    protected var stepFrame: StepFrame? = null

    /**
     * The property getter is renamed with JvmName so this explicit getter can keep the JVM name
     * getStepFrame without a signature clash; tvTitle and currentState use the same pattern.
     */
    protected fun getStepFrame(): StepFrame? = stepFrame
    @get:JvmName("tvTitleValue")
    protected var tvTitle: TextView? = null

    protected fun getTvTitle(): TextView? = tvTitle

    /**
     * All UI related state transitions should run on the main thread UI safely.
     * If fragment has been detached, no further calls are helpful.
     */
    open fun transition(
        state: State,
        title: String = if (isAdded) {
            // This default is evaluated at the call site: a detached fragment gets an empty title
            // instead of defaultTitle, and the body below ignores the call anyway.
            defaultTitle
        } else {
            ""
        },
        errorMsg: String? = null
    ) {
        // runOnUiThread runs the block at once when already on the main thread and posts it from
        // other threads, so callbacks may run after transition has returned.
        if (isAdded) {
            activity?.runOnUiThread {
                tvTitle?.show(title)
                stepFrame?.showTitle(title)
                // currentState is updated before the callback, so overrides already see the new
                // state.
                currentState = state
                when (state) {
                    State.INIT -> onInit()
                    State.START -> onStarted()
                    State.LOADING -> onLoading()
                    State.SUCCESS -> onSuccess()
                    State.FAILURE -> {
                        // Without a message, the default argument of onFailure supplies the
                        // generic failure string.
                        if (errorMsg != null) onFailure(errorMsg) else onFailure()
                    }
                    else -> {
                        // Only UNEXPECTED reaches this branch, since every other State has its own
                        // case.
                        onUnexpectedState()
                    }
                }
            }
        }
    }

    @get:JvmName("currentStateValue")
    protected var currentState = State.INIT

    protected fun getCurrentState(): State = currentState

    abstract fun next(value: Any? = null): Step
    abstract fun quit(): Step
    abstract fun back(): Step
    abstract fun retry(): Step

    /**
     * State to enter when navigating backwards to this step.
     * This method is an override if the normal [State.INIT] is not the state we want when going back to the step.
     */
    open fun fromBackwardsNavigationState(): State {
        return State.INIT
    }

    // ------- Callbacks ------- //

    @JvmName("showView") protected fun show(view: View) = view.show()
    @JvmName("showText") protected fun show(view: TextView, message: String) = view.show(message)
    @JvmName("showImage") protected fun show(view: ImageView, resId: Int) = view.show(resId)
    @JvmName("hideView") protected fun hide(view: View) = view.hide()

    protected fun TextView.show(message: String) {
        text = message
        show()
    }

    protected fun TextView.show(message: Spanned) {
        text = message
        show()
    }

    protected fun View.show() {
        visibility = View.VISIBLE
    }

    /**
     * ImageViews become INVISIBLE and keep their layout space; every other view becomes GONE and
     * frees it.
     */
    fun View.hide() {
        visibility = if (this is ImageView) {
            View.INVISIBLE
        } else {
            View.GONE
        }
    }

    protected fun ImageView.show(resId: Int) {
        show()
        setImageResource(resId)
    }

    open fun onInit() = Unit

    open fun onStarted() = Unit

    /**
     * Attach spinners here
     */
    open fun onLoading() {
        // This arms the timeout flag only; the countdown itself is started separately through
        // startTimer.
        setCallbackRequired(true)
    }

    open fun onSuccess() = Unit

    /**
     * Display the error to the user here
     */
    open fun onFailure(message: String = getString(R.string.step_generic_failure)) = Unit

    open fun onUnexpectedState() = Unit

    // ------- CallbackConcurrency ------- //

    protected var isCallbackRequired = false

    /**
     * Test-and-clear under the fragment's monitor: returns the flag and resets it, so once a
     * callback or the timer has consumed it, later calls return false until
     * setCallbackRequired(true) runs again.
     */
    internal fun isCallbackRequired(): Boolean {
        synchronized(this, {
            val required = isCallbackRequired
            isCallbackRequired = false
            return required
        })
    }

    internal fun setCallbackRequired(required: Boolean) {
        synchronized(this, {
            isCallbackRequired = required
        })
    }

    /**
     * Fails the step when no callback arrived before the timer ends
     */
    private val timer = object : CountDownTimer(90000L, 90000L) {
        override fun onTick(millisUntilFinished: Long) = Unit

        // Fires once after 90000 ms; because the tick interval equals the total, onTick does no
        // useful work. Reading the flag here consumes it, so each armed flag can cause at most one
        // FAILURE transition.
        override fun onFinish() {
            if (isCallbackRequired()) {
                transition(State.FAILURE)
            }
        }
    }

    internal fun startTimer() {
        timer.apply {
            // Cancelling first restarts the full 90 seconds instead of leaving an earlier
            // countdown running.
            cancel()
            start()
        }
    }

    internal fun snoozeTimer() {
        // Stops the countdown without touching the flag, so no timeout failure happens until
        // startTimer runs again.
        timer.cancel()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A fragment that implements StepFrame hosts itself; otherwise the context is used if it
        // implements StepFrame, and if neither does, stepFrame keeps its previous value.
        if (this is StepFrame) {
            stepFrame = this
        } else if (context is StepFrame) {
            stepFrame = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_step_basic, container, false)
    }

    internal abstract val defaultTitle: String

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        /**
         * Go to the state passed in the arguments, or INIT if there is none.
         */
        val state: State? = arguments?.getSerializable("STATE") as? State
        // Missing arguments, a missing "STATE" entry or a value of another type all fall back to
        // INIT.
        transition(state ?: State.INIT)
    }

    @Suppress("DEPRECATION")
    fun fromHtml(html: String): Spanned =
        if (Build.VERSION.SDK_INT >= 24) {
            // FROM_HTML_MODE_COMPACT exists from API 24; older releases use the deprecated
            // one-argument form.
            Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT)
        } else {
            Html.fromHtml(html)
        }

    interface Step {
        /**
         * Returns null unless an implementing Step overrides it.
         */
        fun instance(): StepFragment? = null
    }
}
