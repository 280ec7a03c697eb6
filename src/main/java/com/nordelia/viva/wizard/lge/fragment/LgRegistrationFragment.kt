/*
 * Runs the registration step of a step-based wizard as a state machine. onInit asks
 * RegisterManager to check the access-point values, and a successful check moves the step to
 * START, where onStarted calls registerProduct. Progress callbacks update a percentage message,
 * and when registration completes, stopRegistration is requested, whose reply moves the step to
 * LOADING. In LOADING, coroutines poll LgRepository for device ids, take the first one the host
 * activity does not report as installed, and store an encoded profile on the activity before
 * moving to SUCCESS. Most transitions are gated by isCallbackRequired, with startTimer and
 * snoozeTimer around each pending request.
 */
package com.nordelia.viva.wizard.lge.fragment

import android.os.Bundle
import android.util.Base64
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.Gson
import com.ralmerel.rmodule.controller.RegisterManager
import com.nordelia.viva.R
import com.nordelia.viva.lge.LgRepository
import com.nordelia.viva.wizard.lge.AP
import com.nordelia.viva.wizard.lge.LgAssociationActivity
import kotlinx.coroutines.delay
import app.util.AppCoroutines

class LgRegistrationFragment : LgStepFragment() {

    /**
     * Set when the SDK reports that registerProduct has completed; back and retry use it to decide
     * whether a failure can resume from device lookup instead of repeating the whole registration.
     */
    private var isSdkRegistrationComplete: Boolean = false

    /**
     * Starts the flow with the message at 0 percent; the result of the validity check arrives in
     * onCheckApValidationCompleted, or as a FAILURE if the call throws.
     */
    override fun onInit() {
        super.onInit()
        isCallbackRequired = true
        stepFrame?.hideAllButtons()
        tvTitle?.let { show(it, getString(LGStep.REGISTER.title)) }
        show(view!!.findViewById<ProgressBar>(R.id.progressBar))
        show(view!!.findViewById<ImageView>(R.id.ivStep), R.drawable.ac_cloud)
        show(view!!.findViewById<TextView>(R.id.tvMessage), "0" + getString(R.string.lgstep_register_black_percent))
        callCheckApValidation()
    }

    /**
     * Read in onCreate from the serializable "PARAMS" argument, and its ssid, password and
     * security feed both RegisterManager calls; being lateinit, it has to be set before onInit or
     * onStarted reads it.
     */
    private lateinit var ap: AP

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            ap = getSerializable("PARAMS") as AP
        }
    }

    override fun onStarted() {
        super.onStarted()
        isCallbackRequired = true
        tvTitle?.let { show(it, getString(LGStep.REGISTER.title)) }
        show(view!!.findViewById<ProgressBar>(R.id.progressBar))
        show(view!!.findViewById<ImageView>(R.id.ivStep), R.drawable.ac_cloud)
        show(view!!.findViewById<TextView>(R.id.tvMessage), "0" + getString(R.string.lgstep_register_black_percent))
        callRegisterProduct()
    }

    /**
     * startTimer runs before the request, and snoozeTimer runs when it ends, either here on an
     * exception or in the completion callback.
     */
    private fun callCheckApValidation() {
        startTimer()
        try {
            RegisterManager.getInstance(requireContext()).checkApValidation(ap.ssid, ap.password, ap.security)
        } catch (e: Exception) {
            e.printStackTrace()
            if (isCallbackRequired) {
                snoozeTimer()
                transition(State.FAILURE, getString(R.string.lgstep_register_failed))
            }
        }
    }

    /**
     * Reached after callCheckApValidation; only a completed check leads on to START, while an
     * exception thrown by the call goes to FAILURE instead.
     */
    override fun onCheckApValidationCompleted() {
        super.onCheckApValidationCompleted()
        snoozeTimer()
        if (isCallbackRequired)
            transition(State.START)
    }

    private fun callRegisterProduct() {
        startTimer()
        try {
            RegisterManager.getInstance(requireContext()).registerProduct(ap.ssid, ap.password, ap.security)
        } catch (e: Exception) {
            e.printStackTrace()
            if (isCallbackRequired) {
                snoozeTimer()
                transition(State.FAILURE, getString(R.string.lgstep_register_failed))
            }
        }
    }

    /**
     * Each report restarts the timer, and while in START it shows currentStep/maxStep scaled to
     * 100 and truncated; for example, 3 of 7 gives 42.85, shown as 42.
     */
    override fun onRegistrationProceeded(maxStep: Int, currentStep: Int) {
        super.onRegistrationProceeded(maxStep, currentStep)
        if (isCallbackRequired) {
            isCallbackRequired = true
            startTimer()

            if (currentState == State.START) {
                show(
                    view!!.findViewById<TextView>(R.id.tvMessage),
                    "" + (currentStep.toDouble() / maxStep * 100).toInt() + getString(R.string.lgstep_register_black_percent)
                )
            }
        }
    }

    /**
     * The flag is set before the gate, so back and retry see it even when callbacks are no longer
     * wanted; the reply to stopRegistration arrives in onStopRegistrationCompleted.
     */
    override fun onRegisterProductCompleted() {
        super.onRegisterProductCompleted()
        snoozeTimer()
        isSdkRegistrationComplete = true
        if (isCallbackRequired) {
            isCallbackRequired = true
            startTimer()
            RegisterManager.getInstance(requireContext()).stopRegistration()
        }
    }

    /**
     * Moves to LOADING whatever isStopped holds, so device lookup starts after any stop reply.
     */
    override fun onStopRegistrationCompleted(isStopped: Boolean) {
        super.onStopRegistrationCompleted(isStopped)
        snoozeTimer()
        if (isCallbackRequired)
            transition(State.LOADING)
    }

    /**
     * Every code reaches the superclass handler first; only A_0015 also asks RegisterManager to
     * stop registration, posted to the UI thread.
     */
    override fun onErrorReceived(command: String?, errorCode: String?, description: String?) {
        super.onErrorReceived(command, errorCode, description)
        if (errorCode == LgError.A_0015.name) {
            activity?.runOnUiThread {
                RegisterManager.getInstance(requireContext()).stopRegistration()
            }
        }
    }

    override fun onLoading() {
        super.onLoading()

        tvTitle?.let { show(it, getString(LGStep.REGISTER.title)) }
        show(view!!.findViewById<ProgressBar>(R.id.progressBar))
        show(view!!.findViewById<ImageView>(R.id.ivStep), R.drawable.ac_cloud)
        show(view!!.findViewById<TextView>(R.id.tvMessage), getString(R.string.lgstep_register_checkout))

        stepFrame?.hideAllButtons()

        checkDevice()
    }

    /**
     * Polls for a new device up to ten times. The first call waits 20 seconds because the default
     * retryCount of 9 makes isRetry false, and each retry passes retryCount minus one, which makes
     * isRetry true and the wait 10 seconds, so the worst case waits 20 + 9 × 10 = 110 seconds.
     * When retryCount is 0, an empty list, no new device or an exception ends in FAILURE instead
     * of another attempt.
     */
    private fun checkDevice(
        retryCount: Int = 9,
        isRetry: Boolean = retryCount < 9
    ) {
        AppCoroutines.launch {
            delay(if (isRetry) 10000L else 20000L)
            isCallbackRequired = true
            startTimer()

            try {
                val deviceIds = LgRepository().getDeviceIds().deviceIds
                if (isCallbackRequired) {
                    startTimer()
                    isCallbackRequired = true

                    if (deviceIds.isEmpty()) {
                        if (retryCount == 0) transition(State.FAILURE, getString(R.string.lgstep_register_failed))
                        else checkDevice(retryCount = retryCount - 1)
                    } else {
                        // Skips ids the activity reports as already installed; the cast expects
                        // the host to be LgAssociationActivity.
                        val deviceId = deviceIds.firstOrNull { deviceId ->
                            val isDeviceInstalled = (activity as LgAssociationActivity).isDeviceInstalled(deviceId)
                            !isDeviceInstalled
                        }

                        // Running out of attempts without a new device adds its own failure detail
                        // to the message.
                        if (deviceId == null) {
                            if (retryCount == 0) transition(
                                State.FAILURE,
                                getString(R.string.lgstep_register_failed),
                                getString(R.string.lgstep_register_failed_no_new_device)
                            )
                            else checkDevice(retryCount = retryCount - 1)
                        } else checkoutDevice(deviceId, retryCount)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                snoozeTimer()
                if (isCallbackRequired) {
                    if (retryCount == 0) transition(State.FAILURE, getString(R.string.lgstep_register_failed))
                    else checkDevice(retryCount = retryCount - 1)
                }
            }
        }
    }

    /**
     * Converts the device profile through intoThermoControl, serializes it with Gson, and
     * Base64-encodes the UTF-8 bytes. The DEFAULT flag inserts line breaks into the output. The
     * string is stored as editCommand on the host activity before SUCCESS. A failure calls
     * checkDevice with retryCount minus one, so lookup and checkout share the same ten-attempt
     * budget.
     */
    fun checkoutDevice(deviceId: String, retryCount: Int) {

        AppCoroutines.launch {
            try {
                isCallbackRequired = true
                startTimer()

                val deviceProfile = LgRepository().getDeviceProfile(deviceId)

                val intoThermoControl = deviceProfile.intoThermoControl(
                    deviceId = deviceId
                )
                val json = Gson().toJson(intoThermoControl)
                val encodedBytes = Base64.encode(json.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
                // 인코딩한 json을 utf-8로 변환해서 최종적으로는 string으로 유지함
                val userData = String(encodedBytes, Charsets.UTF_8)

                (activity as LgAssociationActivity?)?.editCommand = userData

                if (isCallbackRequired)
                    transition(State.SUCCESS)
            } catch (e: Exception) {
                e.printStackTrace()
                snoozeTimer()
                if (isCallbackRequired) {
                    if (retryCount == 0) transition(State.FAILURE, getString(R.string.lgstep_register_failed))
                    else checkDevice(retryCount = retryCount - 1)
                }
            }
        }
    }

    override val defaultTitle: String
        get() = getString(LGStep.REGISTER.title)

    /**
     * Leaves only the next button, which next() maps from SUCCESS to SPECIAL.
     */
    override fun onSuccess() {
        super.onSuccess()

        tvTitle?.let { show(it, getString(LGStep.REGISTER.title)) }
        show(view!!.findViewById<TextView>(R.id.tvMessage), getString(R.string.lgstep_reg_success))
        hide(view!!.findViewById<ProgressBar>(R.id.progressBar))
        show(view!!.findViewById<ImageView>(R.id.ivStep), R.drawable.lg_success)

        stepFrame?.showNextOnly()
    }

    /**
     * Shows all buttons, and back() and retry() then choose by isSdkRegistrationComplete where to
     * resume.
     */
    override fun onFailure(message: String) {
        super.onFailure(message)

        tvTitle?.let { show(it, getString(LGStep.REGISTER.title)) }
        show(view!!.findViewById<TextView>(R.id.tvMessage), message)
        hide(view!!.findViewById<ProgressBar>(R.id.progressBar))
        show(view!!.findViewById<ImageView>(R.id.ivStep), R.drawable.lg_failed)
        stepFrame?.showAllButtons(true)
    }

    /**
     * Leaves only the back button, so the user has no retry from this state.
     */
    override fun onUnexpectedState() {
        super.onUnexpectedState()

        tvTitle?.let { show(it, getString(LGStep.REGISTER.title)) }
        show(view!!.findViewById<TextView>(R.id.tvMessage), getString(R.string.lgstep_connect_reg_a0015))
        hide(view!!.findViewById<ProgressBar>(R.id.progressBar))
        show(view!!.findViewById<ImageView>(R.id.ivStep), R.drawable.lg_failed)

        stepFrame?.showBackOnly()
    }

    override fun next(payload: Any?): LGStep {
        return when (currentState) {
            State.SUCCESS -> LGStep.SPECIAL
            else -> LGStep.NO_STEP
        }
    }

    /**
     * Quitting while registration is still running, in INIT, START or LOADING with callbacks
     * wanted, returns SOFT_AP; every other case gives NO_STEP.
     */
    override fun quit(): LGStep {
        return when (currentState) {
            State.INIT,
            State.START,
            State.LOADING -> {
                if (isCallbackRequired)
                    LGStep.SOFT_AP
                else
                    LGStep.NO_STEP
            }
            else -> LGStep.NO_STEP
        }
    }

    /**
     * After a failure, back returns to SOFT_AP if the SDK part had completed, otherwise to WIFI.
     */
    override fun back(): LGStep {
        return when (currentState) {
            State.FAILURE -> {
                if (isSdkRegistrationComplete)
                    LGStep.SOFT_AP
                else
                    LGStep.WIFI
            }
            State.UNEXPECTED -> LGStep.SOFT_AP
            else -> LGStep.NO_STEP
        }
    }

    /**
     * Retry never changes the step. It restarts inside this fragment, from LOADING (device lookup
     * only) when SDK registration had completed, otherwise from INIT, which repeats validation and
     * registration.
     */
    override fun retry(): LGStep {
        return when (currentState) {
            State.FAILURE -> {
                if (isSdkRegistrationComplete)
                    transition(State.LOADING)
                else
                    transition(State.INIT)
                LGStep.NO_STEP
            }
            else -> LGStep.NO_STEP
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): LgRegistrationFragment {
            // The bundle starts empty, and onCreate reads its "PARAMS" entry, so the caller is
            // expected to add that entry before the fragment is created.
            val fragment = LgRegistrationFragment()
            val bundle = Bundle()
            fragment.arguments = bundle
            return fragment
        }
    }
}
