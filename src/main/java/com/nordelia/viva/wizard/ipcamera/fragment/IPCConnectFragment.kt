/*
 * Drives the camera-connect step of the IP camera wizard as a small state machine. Each on-state
 * callback (INIT, START, LOADING, FAILURE, SUCCESS, UNEXPECTED) redraws the same title, text,
 * progress bar, image and shortcut views. back, next, quit and retry map the current state to a
 * transition plus the wizard step to go to, with NO_STEP meaning stay on this fragment. Entering
 * LOADING starts a device search on the activity's ipcManager, polls its results every five
 * seconds and arms a 60-second failure timeout. Every transition and view teardown cancels that
 * timeout, and stopScan ends the polling loop.
 */
package com.nordelia.viva.wizard.ipcamera.fragment

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.util.AppCoroutines
import com.garnorex.ipcsdk.BindConfig
import com.garnorex.ipcsdk.SearchDevice
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.wizard.StepFragment.State
import com.nordelia.viva.wizard.ipcamera.IPCAssociationActivity
import com.nordelia.viva.wizard.ipcamera.fragment.IPCStepFragment.IPCStep
import kotlinx.coroutines.delay
import logging.Logger2

class IPCConnectFragment : IPCStepFragment() {

    /**
     * Bound to the main looper, so the timeout runnable posted by scan() calls transition on the
     * UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * The pending scan timeout, kept so transition and onDestroyView can cancel it; null when no
     * timeout is armed.
     */
    var task: Runnable? = null
    /**
     * Devices reported by the latest poll; cleared at the start of scan() and before every poll,
     * and read by updateBindConfig, which uses only the first entry.
     */
    private val foundDevices = ArrayList<SearchDevice>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<AppCompatTextView?>(ResourceIds.shortcut)?.apply {
            setOnClickListener {
                // In INIT the shortcut is labelled as the reset link (see onInit), so tapping it
                // switches to the UNEXPECTED reset instructions; in START it opens the system
                // Wi-Fi settings, flagged to stay out of the back stack and recents.
                if (currentState == State.INIT) {
                    transition(State.UNEXPECTED)
                } else {
                    activity?.let {
                        it.startActivity(
                            Intent()
                                .setAction(Settings.ACTION_WIFI_SETTINGS)
                                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                        )
                    }
                }
            }
        }
    }

    companion object {
        fun newInstance() = IPCConnectFragment().apply {
            arguments = Bundle()
        }
    }

    override val defaultTitle: String get() = getString(IPCStep.CONNECT.title)

    /**
     * Re-entering this step through backward navigation resumes at START, the instructions screen,
     * rather than at the INIT intro.
     */
    override fun fromBackwardsNavigationState(): State {
        return State.START
    }

    /**
     * Intro screen; the shortcut shown here is the reset link that the click listener turns into
     * UNEXPECTED.
     */
    override fun onInit() {
        super.onInit()
        tvTitle?.apply {
            show(this, defaultTitle)
        }
        requireView().findViewById<TextView>(ResourceIds.text_1)
            .also {
                show(it, getString(R.string.ipcstep_connect_intro))
            }
        requireView().findViewById<ProgressBar>(ResourceIds.progressbar).also {
            hide(it)
        }
        requireView().findViewById<ImageView>(ResourceIds.image).also {
            show(it, R.drawable.a218_camera_wifi)
        }
        requireView().findViewById<AppCompatTextView?>(ResourceIds.shortcut)?.apply {
            show(this, getString(R.string.ipcstep_reset_shortcut))
        }
        stepFrame?.showAllButtons()
    }

    override fun onStarted() {
        super.onStarted()
        tvTitle?.apply {
            show(this, defaultTitle)
        }
        requireView().findViewById<TextView>(ResourceIds.text_1)
            .also {
                // The instruction string takes the app name as its format argument.
                show(it, String.format(getString(R.string.ipcstep_connect_instructions), getString(R.string.app_name)))
            }
        requireView().findViewById<ProgressBar>(ResourceIds.progressbar).also {
            hide(it)
        }
        requireView().findViewById<ImageView>(ResourceIds.image).also {
            show(it, R.drawable.a218_camera_wifi)
        }
        requireView().findViewById<AppCompatTextView?>(ResourceIds.shortcut)?.apply {
            show(this, getString(R.string.lgstep_connect_open_wifi))
        }
        stepFrame?.showAllButtons()
    }

    /**
     * Shown while scan() runs; with the shortcut and buttons hidden, leaving LOADING normally
     * comes from the polling loop finding a device or the timeout firing.
     */
    override fun onLoading() {
        super.onLoading()
        tvTitle?.apply {
            show(this, getString(IPCStep.CONNECT.title))
        }
        requireView().findViewById<TextView>(ResourceIds.text_1)
            .also {
                show(it, getString(R.string.ipcstep_connect_loading_desc))
            }
        requireView().findViewById<ProgressBar>(ResourceIds.progressbar).also {
            show(it)
        }
        requireView().findViewById<ImageView>(ResourceIds.image).also {
            show(it, R.drawable.a218_camera_wifi)
        }
        requireView().findViewById<AppCompatTextView?>(ResourceIds.shortcut)?.apply {
            hide(this)
        }
        // Hide the buttons while scanning
        stepFrame?.hideAllButtons()
    }

    override fun onFailure(message: String) {
        super.onFailure(message)
        tvTitle?.apply {
            show(this, getString(R.string.ipcstep_connect_failed))
        }
        requireView().findViewById<TextView>(ResourceIds.text_1)
            .also {
                show(it, getString(R.string.ipcstep_connect_failed_desc))
            }
        requireView().findViewById<ProgressBar>(ResourceIds.progressbar).also {
            hide(it)
        }
        requireView().findViewById<ImageView>(ResourceIds.image).also {
            show(it, R.drawable.a218_fail)
        }
        requireView().findViewById<AppCompatTextView?>(ResourceIds.shortcut)?.apply {
            hide(this)
        }
        // From this screen retry() rescans and back() returns to START.
        stepFrame?.showAllButtons(true)
    }

    override fun onSuccess() {
        super.onSuccess()
        // Reached from LOADING through next(); SUCCESS has no screen of its own and hands straight
        // to stepFrame.autoNext().
        stepFrame?.autoNext()
    }

    /**
     * Reset instructions reached from the INIT shortcut; next() goes from here to START and back()
     * to INIT.
     */
    override fun onUnexpectedState() {
        super.onUnexpectedState()
        tvTitle?.apply {
            show(this, getString(R.string.ipcstep_enable_title))
        }
        requireView().findViewById<TextView>(ResourceIds.text_1)
            .also {
                show(it, getString(R.string.ipcstep_reset_desc))
            }
        requireView().findViewById<ProgressBar>(ResourceIds.progressbar).also {
            hide(it)
        }
        requireView().findViewById<ImageView>(ResourceIds.image).also {
            show(it, R.drawable.a218_paring_mode)
        }
        requireView().findViewById<AppCompatTextView?>(ResourceIds.shortcut)?.apply {
            hide(this)
        }
        stepFrame?.showAllButtons()
    }

    override fun transition(
        state: State,
        title: String,
        hopefulOnDelayResultSuffix: String?
    ) {
        super.transition(state, title, hopefulOnDelayResultSuffix)
        // Any state change cancels a pending scan timeout, including the FAILURE transition the
        // timeout itself makes, so callers must transition before calling scan() or the freshly
        // posted timeout would be removed at once.
        task?.also {
            handler.removeCallbacks(it)
        }
        task = null
    }

    override fun onDestroyView() {
        task?.also {
            handler.removeCallbacks(it)
        }
        task = null
        // Clears the polling flag so the loop ends once the view is gone.
        stopScan()
        super.onDestroyView()
    }


    // =============================================================
    // Fragment callbacks
    // =============================================================

    override fun back(): IPCStep {
        // Only INIT leaves to another step (POWER); START, UNEXPECTED and FAILURE step back within
        // this fragment and return NO_STEP so the wizard stays here.
        return when (currentState) {
            // Return to the previous step
            State.INIT -> IPCStep.POWER
            // Reset to initial state
            State.START, State.UNEXPECTED -> {
                transition(State.INIT)
                IPCStep.NO_STEP
            }
            // Return to start
            State.FAILURE -> {
                transition(State.START)
                IPCStep.NO_STEP
            }
            else -> IPCStep.NO_STEP
        }
    }

    override fun next(result: Any?): IPCStep {
        return when (currentState) {
            // Initial trigger - start the connection sequence
            State.INIT, State.UNEXPECTED -> {
                transition(State.START)
                IPCStep.NO_STEP
            }
            State.START -> {
                // Transition first: scan() posts the timeout, and a transition called afterwards
                // would cancel it.
                transition(State.LOADING)
                scan()
                IPCStep.NO_STEP
            }
            // Force success control to proceed to next step
            State.LOADING -> {
                // LOADING moves to SUCCESS without looking at the result argument.
                transition(State.SUCCESS)
                IPCStep.NO_STEP
            }
            // Pass the found device on to the bind config
            State.SUCCESS -> {
                // Only a BindConfig result is filled in; any other result still advances to WIFI
                // unchanged.
                if (result is BindConfig) {
                    updateBindConfig(bindConfig = result)
                }
                IPCStep.WIFI
            }
            else -> IPCStep.NO_STEP
        }
    }

    override fun quit(): IPCStep {
        return when (currentState) {
            State.LOADING -> {
                // Ends polling; transition(START) then cancels the timeout.
                stopScan()
                transition(State.START)
                IPCStep.NO_STEP
            }
            else -> IPCStep.NO_STEP
        }
    }

    override fun retry(): IPCStep {
        return when (currentState) {
            State.FAILURE -> {
                // Same ordering as in next(): transition before scan() so the new timeout
                // survives.
                transition(State.LOADING)
                scan()
                IPCStep.NO_STEP
            }
            else -> IPCStep.NO_STEP
        }
    }

    // =============================================================
    // Random helpers
    // =============================================================

    private fun stopScan() {
        // Only clears the flag; the polling loop exits at its next condition check, after its
        // current five-second delay.
        isCallbackRequired = false
    }

    private fun updateBindConfig(bindConfig: BindConfig) {
        // With no device found the config is left as it is, yet the log line is still written with
        // its current values; when a poll returned two devices, only the first one's port, bind
        // type, UID, MAC and IP are copied.
        foundDevices.firstOrNull()?.let { sd ->
            bindConfig.bindingport = sd.devbindport
            bindConfig.bindtype = sd.bindtype
            bindConfig.deviceId = sd.devuid
            bindConfig.deviceMac = sd.devmac
            bindConfig.remoteIp = sd.devip
        }
        Logger2.getInstance().log("LdsSdk binding:: Updating BindConfig instance " +
                    "(DEVICE_ID=${bindConfig.deviceId}, " +
                    "deviceMAC=${bindConfig.deviceMac}, " +
                    "remoteIP=${bindConfig.remoteIp}, " +
                    "bindingport=${bindConfig.bindingport})")
    }

    /**
     * Starts a search with the argument 10_000, arms a 60-second failure timeout on the main
     * handler and polls every 5 seconds until a poll returns at least one device, which calls
     * autoNext and ends the loop; with polls at 0, 5, …, 55 seconds, about twelve run before
     * FAILURE. Does nothing when the context is not an IPCAssociationActivity.
     */
    private fun scan() {
        // Clear any previous search results
        foundDevices.clear()
        (context as? IPCAssociationActivity)?.let { activity ->
            activity.repo.ipcManager?.searchStart(10_000)
            // Schedule failure transition in case nothing happens
            isCallbackRequired = true
            task = Runnable {
                stopScan()
                transition(State.FAILURE)
            }
            // The 60-second timeout is separate from the 10_000 value passed to searchStart.
            handler.postDelayed(task!!, 60_000)
            // Poll the search results on a separate thread
            Thread {
                AppCoroutines.launch {
                    while (isCallbackRequired) {
                        isCallbackRequired = true
                        foundDevices.clear()
                        activity.repo.ipcManager?.getSearchDevice(foundDevices)
                        if (foundDevices.size > 0) {
                            stepFrame?.autoNext()
                            break
                        }
                        delay(5_000)
                    }
                }
            }.start()
        }
    }
}
