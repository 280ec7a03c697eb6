/*
 * Runs the intro step of the IP camera setup wizard as a small state machine in which each state
 * shows its own page of title, description, device image and buttons. onInit, onLoading,
 * onStarted, onSuccess and onUnexpectedState each fill the page for one state. next and back
 * either move between intro pages by calling transition and returning NO_STEP, or return another
 * IPCStep to leave. Pages run INIT to LOADING to SUCCESS, after which next returns LOGIN, while
 * back walks the same path and returns SPECIAL from INIT. The skip link jumps straight to
 * UNEXPECTED, from which next also returns LOGIN.
 */
package com.nordelia.viva.wizard.ipcamera.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds

class IPCIntroFragment : IPCStepFragment() {

    /**
     * The skip listener is attached once per view; it moves to UNEXPECTED instead of to a page, so
     * onUnexpectedState runs next.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<AppCompatTextView>(ResourceIds.button_intro_skip)?.apply {
            setOnClickListener {
                transition(State.UNEXPECTED)
            }
        }
    }

    override fun onInit() {
        super.onInit()

        getTvTitle()?.let { show(it, IPCStep.INTRO.title.let { title -> getString(title) }) }
        show(requireView().findViewById<TextView>(ResourceIds.tv_description), getString(R.string.ipcstep_intro_welcome))
        requireView().findViewById<AppCompatTextView>(ResourceIds.button_intro_skip)?.let {
            // The label is wrapped in underline tags and parsed as HTML so it reads like a link;
            // only this first page shows it, since every later page hides it.
            it.show(fromHtml("<u>${getString(R.string.ipcstep_skip_intro)}</u>"))
        }

        hide(requireView().findViewById<ProgressBar>(ResourceIds.progress_bar))
        show(requireView().findViewById<ImageView>(ResourceIds.iv_device), R.drawable.a218_device)

        getStepFrame()?.showAllButtons()
    }

    override fun onLoading() {
        getTvTitle()?.let { show(it, getString(R.string.ipcstep_intro_wireless_title)) }
        show(requireView().findViewById<TextView>(ResourceIds.tv_description), getString(R.string.ipcstep_intro_wireless_desc))
        requireView().findViewById<AppCompatTextView>(ResourceIds.button_intro_skip)?.let { hide(it) }
        hide(requireView().findViewById<ProgressBar>(ResourceIds.progress_bar))
        show(requireView().findViewById<ImageView>(ResourceIds.iv_device))
        show(requireView().findViewById<ImageView>(ResourceIds.iv_device), R.drawable.a218_streaming)
        getStepFrame()?.showAllButtons()
    }

    /**
     * Shows the cloud page for START, yet next from START still moves to LOADING, the wireless
     * page, and back moves to INIT.
     */
    override fun onStarted() {
        super.onStarted()

        getTvTitle()?.let { show(it, getString(R.string.ipcstep_intro_cloud_title)) }
        show(requireView().findViewById<TextView>(ResourceIds.tv_description), getString(R.string.ipcstep_intro_cloud_desc))
        requireView().findViewById<AppCompatTextView>(ResourceIds.button_intro_skip)?.let { hide(it) }
        hide(requireView().findViewById<ProgressBar>(ResourceIds.progress_bar))
        show(requireView().findViewById<ImageView>(ResourceIds.iv_device))
        show(requireView().findViewById<ImageView>(ResourceIds.iv_device), R.drawable.a218_camera_on_desk)
        getStepFrame()?.showAllButtons()
    }

    override fun onSuccess() {
        super.onSuccess()
        getTvTitle()?.let { show(it, getString(R.string.ipcstep_intro_secure_title)) }
        // app_name fills the description's format placeholder, so the text names the app.
        show(requireView().findViewById<TextView>(ResourceIds.tv_description),
                String.format(getString(R.string.ipcstep_intro_secure_desc), getString(R.string.app_name)))
        requireView().findViewById<AppCompatTextView>(ResourceIds.button_intro_skip)?.let { hide(it) }
        hide(requireView().findViewById<ProgressBar>(ResourceIds.progress_bar))
        show(requireView().findViewById<ImageView>(ResourceIds.iv_device))
        show(requireView().findViewById<ImageView>(ResourceIds.iv_device), R.drawable.a218_cloud_streaming)
        getStepFrame()?.showAllButtons()
    }

    override fun onUnexpectedState() {
        super.onUnexpectedState()
        // From here the frame is asked to advance on its own, and next returns LOGIN in this
        // state, passing over the remaining intro pages.
        getStepFrame()?.autoNext()
    }

    /**
     * Reports SUCCESS, the last intro page, as the state for backwards navigation into this step.
     */
    override fun fromBackwardsNavigationState(): State {
        return State.SUCCESS
    }

    /**
     * NO_STEP means the fragment stays and only changes its own page; any other value names the
     * step to go to. Example: from INIT, three calls give LOADING, then SUCCESS, then return
     * LOGIN.
     */
    override fun next(param: Any?): IPCStep {
        return when (getCurrentState()) {
            State.INIT -> {
                transition(State.LOADING)
                IPCStep.NO_STEP
            }
            State.START -> {
                transition(State.LOADING)
                IPCStep.NO_STEP
            }
            State.SUCCESS -> {
                IPCStep.LOGIN
            }
            State.UNEXPECTED -> {
                IPCStep.LOGIN
            }
            State.LOADING -> {
                transition(State.SUCCESS)
                IPCStep.NO_STEP
            }
            else -> {
                IPCStep.NO_STEP
            }
        }
    }

    /**
     * Undoes next one page at a time; INIT returns SPECIAL to leave the intro, and UNEXPECTED
     * falls to the else branch, so back does nothing there.
     */
    override fun back(): IPCStep {
        return when (getCurrentState()) {
            State.SUCCESS -> {
                transition(State.LOADING)
                IPCStep.NO_STEP
            }
            State.LOADING -> {
                transition(State.INIT)
                IPCStep.NO_STEP
            }
            State.START -> {
                transition(State.INIT)
                IPCStep.NO_STEP
            }
            State.INIT -> {
                IPCStep.SPECIAL
            }
            else -> {
                IPCStep.NO_STEP
            }
        }
    }

    override val defaultTitle: String get() {
        return IPCStep.INTRO.title.let { getString(it) }
    }

    companion object {

        /**
         * The arguments are an empty bundle; no values are passed in.
         */
        fun newInstance(): IPCIntroFragment {
            val fragment = IPCIntroFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
