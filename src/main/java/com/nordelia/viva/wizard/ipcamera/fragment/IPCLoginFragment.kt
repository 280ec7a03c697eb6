/*
 * Runs the login step of the camera association wizard: entering LOADING starts an IO coroutine
 * that asks the host activity's repo for a token. The result is then posted to the main thread no
 * sooner than MIN_DELAY after the call began, moving the step to SUCCESS or FAILURE. The on*
 * callbacks redraw the shared title, message, note, progress bar, image and buttons for each
 * state. Navigation depends on currentState: next from INIT starts loading, next from SUCCESS
 * copies the token into a BindConfig and goes to POWER, and back from a result resets to INIT.
 * isCallbackRequired gates the delayed result so that quit can discard it.
 */
package com.nordelia.viva.wizard.ipcamera.fragment

import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.util.AppCoroutines
import com.garnorex.ipcsdk.BindConfig
import com.nordelia.viva.R
import com.nordelia.viva.wizard.ipcamera.IPCAssociationActivity
import com.nordelia.viva.wizard.runMain
import com.nordelia.viva.wizard.since
import java.util.Date
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IPCLoginFragment : IPCStepFragment() {

    /**
     * Set only by a successful login, and read by nextStep when it fills a BindConfig.
     */
    private var sessionId: String? = null
    /**
     * If the host is not an IPCAssociationActivity, or its repo is null, the elvis branch moves
     * straight to FAILURE without launching anything.
     */
    private fun login() = (activity as? IPCAssociationActivity)?.repo?.let { repo ->
        AppCoroutines.launch {
            withContext(Dispatchers.IO) {
                val start = Date()
                // Set before the blocking call, so the result is accepted unless quit clears the
                // flag while the call is still running.
                isCallbackRequired = true
                val token = repo.login(requireContext())
                if (token != null) {
                    sessionId = token
                    // Pads the wait up to MIN_DELAY: if since(start) reports 500, the delay is
                    // 2000 - 500 = 1500. If it reports more than 2000, max clamps the delay to 0.
                    runMain(max(0L, MIN_DELAY - since(start))) {
                        // Both checks are needed: the flag drops results after quit, and isAdded
                        // keeps a late callback from calling requireView on a detached fragment.
                        if (isCallbackRequired && isAdded) {
                            transition(State.SUCCESS)
                        }
                    }
                } else {
                    runMain(max(0L, MIN_DELAY - since(start))) {
                        if (isCallbackRequired && isAdded) {
                            transition(State.FAILURE)
                        }
                    }
                }
            }
        }
    } ?: transition(State.FAILURE)

    override fun back() = backStep()

    override fun next(params: Any?) = nextStep(params)

    override val defaultTitle: String
        get() = getString(IPCStep.LOGIN.title)

    override fun onInit() {
        super.onInit()
        tvTitle?.let { show(it, defaultTitle) }
        show(requireView().findViewById<TextView>(R.id.tvMessage), getString(R.string.ipcstep_login_desc))
        requireView().findViewById<AppCompatTextView>(R.id.tvNote)?.let { hide(it) }
        hide(requireView().findViewById<ProgressBar>(R.id.progressBar))
        show(requireView().findViewById<ImageView>(R.id.ivStep),
            R.drawable.a218_home_wifi)
        stepFrame?.showAllButtons()
    }

    override fun onLoading() {
        tvTitle?.let { show(it, defaultTitle) }
        show(requireView().findViewById<TextView>(R.id.tvMessage), getString(R.string.ipcstep_login_loading))
        requireView().findViewById<AppCompatTextView>(R.id.tvNote)?.let { hide(it) }
        show(requireView().findViewById<ProgressBar>(R.id.progressBar))
        show(requireView().findViewById<ImageView>(R.id.ivStep),
            R.drawable.wizard_cloud_connecting)
        stepFrame?.hideAllButtons()
    }

    override fun onSuccess() {
        super.onSuccess()
        tvTitle?.let { show(it, getString(R.string.step_generic_success)) }
        show(requireView().findViewById<TextView>(R.id.tvMessage), getString(R.string.ipcstep_login_success_desc))
        requireView().findViewById<AppCompatTextView>(R.id.tvNote)?.let { hide(it) }
        hide(requireView().findViewById<ProgressBar>(R.id.progressBar))
        show(requireView().findViewById<ImageView>(R.id.ivStep),
            R.drawable.wizard_cloud_success)
        stepFrame?.showAllButtons()
    }

    override fun onFailure(message: String) {
        super.onFailure(message)
        tvTitle?.let { show(it, getString(R.string.step_generic_failure)) }
        show(requireView().findViewById<TextView>(R.id.tvMessage), getString(R.string.ipcstep_login_failure_desc))
        requireView().findViewById<AppCompatTextView>(R.id.tvNote)?.let { hide(it) }
        hide(requireView().findViewById<ProgressBar>(R.id.progressBar))
        show(requireView().findViewById<ImageView>(R.id.ivStep),
            R.drawable.wizard_cloud_failed)
        stepFrame?.showAllButtons(true)
    }

    /**
     * Starts the login for LOADING before the base class records and renders the state. Every
     * other state passes straight through.
     */
    override fun transition(state: State, title: String, message: String?) {
        when (state) {
            State.LOADING -> {
                login()
                super.transition(state, title, message)
            }
            else -> super.transition(state, title, message)
        }
    }

    /**
     * Back from SUCCESS or FAILURE stays on this step and shows the INIT screen again. From INIT
     * or LOADING it returns to INTRO.
     */
    override fun backStep() = when (currentState) {
        State.SUCCESS, State.FAILURE -> {
            transition(State.INIT)
            IPCStep.NO_STEP
        }
        else -> IPCStep.INTRO
    }

    override fun nextStep(params: Any?) = when (currentState) {
        State.SUCCESS -> {
            // The token is written only when the caller passes a BindConfig; otherwise the wizard
            // still advances to POWER without it.
            if (params is BindConfig) {
                params.userId = sessionId
            }
            IPCStep.POWER
        }
        // The first next starts the login and keeps the wizard on this step until a result
        // arrives.
        State.INIT -> {
            transition(State.LOADING)
            IPCStep.NO_STEP
        }
        else -> IPCStep.NO_STEP
    }

    /**
     * Unlike the base version, this resets to INIT in any state. It then clears the flag, so a
     * login result that is still pending is ignored when it arrives.
     */
    override fun quit(): IPCStep {
        transition(State.INIT)
        isCallbackRequired = false
        return IPCStep.NO_STEP
    }

    /**
     * Retry runs the whole login again through the LOADING branch of transition.
     */
    override fun retry(): IPCStep {
        transition(State.LOADING)
        return IPCStep.NO_STEP
    }

    companion object {
        // Minimum time in milliseconds before the login result is shown
        private const val MIN_DELAY = 2000L
        fun newInstance() = IPCLoginFragment().apply {
            arguments = Bundle()
        }
    }
}
