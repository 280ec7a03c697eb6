/*
 * Runs the access-point step of an LG pairing wizard as a small state machine: `back`, `next` and
 * `retry` move between states, and the `on*` overrides draw the screen for each state. Calling
 * `next` from INIT or FAILURE starts a chain of steps. The chain gets the device list, loads
 * parameters from `LgRepository` on a coroutine, calls `callInitThinQ`, then calls
 * `callInitRegistration` when the ThinQ completion callback arrives. It ends in UNEXPECTED or
 * SUCCESS once registration finishes. Each asynchronous step starts the timer and snoozes it when
 * its answer comes, and each handler acts only while `isCallbackRequired` is set.
 */
package com.nordelia.viva.wizard.lge.fragment

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.util.AppCoroutines
import com.google.gson.Gson
import com.ralmerel.rmodule.controller.RegisterManager
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.lge.GetParamsResponse
import com.nordelia.viva.lge.LgRepository
import com.nordelia.viva.lge.callInitRegistration
import com.nordelia.viva.lge.callInitThinQ
import com.nordelia.viva.wizard.lge.LgAssociationActivity
import app.devicesetup.DeviceSetup
import com.nordelia.viva.models.gateway.DeviceList
import json.JsonStringReader
import java.io.StringReader

class LgAccessPointFragment : LgStepFragment() {

    companion object {

        @JvmStatic
        fun newInstance() =
            LgAccessPointFragment().apply {
                arguments = Bundle()
            }
    }

    /**
     * From INIT this leaves for the GUIDE step. From a running or finished attempt it goes back to
     * INIT inside this fragment and returns NO_STEP, so the wizard stays on this step.
     */
    override fun back(): LGStep {
        return when (currentState) {
            State.INIT -> LGStep.GUIDE
            State.LOADING, State.SUCCESS, State.FAILURE -> {
                transition(State.INIT)
                LGStep.NO_STEP
            }
            else -> LGStep.NO_STEP
        }
    }

    /**
     * Only INIT and FAILURE start the chain. LOADING returns NO_STEP, so pressing again while
     * loading does not start a second request. UNEXPECTED leads on to CONNECT and SUCCESS to WIFI.
     */
    override fun next(next: Any?): LGStep {
        return when (currentState) {
            State.INIT, State.FAILURE -> {
                transition(State.LOADING)
                initDeviceIds()
                LGStep.NO_STEP
            }
            State.UNEXPECTED -> {
                LGStep.CONNECT
            }
            State.SUCCESS -> {
                LGStep.WIFI
            }
            else -> LGStep.NO_STEP
        }
    }

    /**
     * Retry is only acted on after a failure: it hides the location-settings link and asks the
     * frame to advance automatically.
     */
    override fun retry(): LGStep {
        return when (currentState) {
            State.FAILURE -> {
                requireView().findViewById<TextView>(ResourceIds.text_location_not_enabled)?.hide()
                stepFrame?.autoNext()
                LGStep.NO_STEP
            }
            else -> LGStep.NO_STEP
        }
    }

    private fun initDeviceIds() {
        startTimer()
        DeviceSetup.requestDeviceList(true) { response ->
            if (isCallbackRequired) {
                snoozeTimer()
                // The list arrives as a string, and the literal text "null" counts as no list: the
                // step fails without reaching ThinQ initialisation.
                if (response == "null") {
                    transition(State.FAILURE)
                    return@requestDeviceList
                }
                val jsonString = JsonStringReader(StringReader(response)).readJson()
                // Keeps only the entries for which `isLgAc` holds and asserts that `acAddress` is
                // non-null for each of them.
                val installedDevices =
                    Gson().fromJson(jsonString, DeviceList::class.java).filter { it.isLgAc() }
                        .map { it.acAddress!! }
                val activity = activity
                // The addresses are handed on only when the host is an `LgAssociationActivity`;
                // with any other host the chain still goes on to `initThinQ`.
                if (activity != null && activity is LgAssociationActivity) {
                    activity.updateInstalledDevices(installedDevices)
                }
                initThinQ()
            }
        }
    }

    /**
     * Sets the flag again and starts a fresh timer before fetching parameters off the calling
     * thread. An exception from `getParams` ends in FAILURE, and the `finally` block snoozes the
     * timer whether the call worked or not.
     */
    private fun initThinQ() {
        isCallbackRequired = true
        startTimer()
        AppCoroutines.launch {
            var response: GetParamsResponse? = null
            try {
                response = LgRepository().getParams()
                if (isCallbackRequired) {
                    initThinQInternal(response)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                if (isCallbackRequired) {
                    transition(State.FAILURE)
                }
            } finally {
                snoozeTimer()
            }
        }
    }

    /**
     * Starts another timer for ThinQ initialisation, whose result comes back through
     * `onInitializeThinQCompleted`. Only an exception thrown at once by `callInitThinQ` is turned
     * into FAILURE here.
     */
    private fun initThinQInternal(response: GetParamsResponse) {
        startTimer()
        try {
            isCallbackRequired = true
            callInitThinQ(requireContext(), response.accessToken, response.backendUrl)
        } catch (e: Exception) {
            e.printStackTrace()
            if (isCallbackRequired) {
                snoozeTimer()
                transition(State.FAILURE)
            }
        }
    }

    override fun onInit() {
        super.onInit()
        tvTitle?.show(getString(LGStep.SOFT_AP.title))
        requireView().findViewById<TextView>(ResourceIds.text_activate_ap)
            .show(getString(R.string.lgstep_activate_ap))
        requireView().findViewById<ProgressBar>(ResourceIds.progressbar).hide()
        requireView().findViewById<ImageView>(ResourceIds.lg_ac).show(R.drawable.lg_ac_pair)
        stepFrame?.showAllButtons()
    }

    override fun onFailure(message: String) {
        super.onFailure(message)
        tvTitle?.show(getString(LGStep.SOFT_AP.title))
        requireView().findViewById<TextView>(ResourceIds.text_activate_ap).show(message)

        // Only this exact error text gets the extra link. Its three `findViewById` blocks
        // underline the text, colour it with the accent colour and make it open the location
        // settings.
        if (message == getString(R.string.lgstep_error_a0004)) {
            requireView().findViewById<TextView>(ResourceIds.text_location_not_enabled)?.let {
                it.show(fromHtml("<u>${getString(R.string.lgstep_activate_ap_location)}</u>"))
            }
            requireView().findViewById<TextView>(ResourceIds.text_location_not_enabled)?.let {
                it.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.accentColor
                    )
                )
            }
            requireView().findViewById<TextView>(ResourceIds.text_location_not_enabled)?.let {
                it.setOnClickListener {
                    // Opens the system location-settings screen in a new task that is kept out of
                    // the recent-apps list.
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    startActivity(intent)
                }
            }
        }

        requireView().findViewById<ProgressBar>(ResourceIds.progressbar).hide()
        stepFrame?.showAllButtons(true)
    }

    override fun onSuccess() {
        super.onSuccess()
        stepFrame?.autoNext()
    }

    override fun onUnexpectedState() {
        super.onUnexpectedState()
        stepFrame?.autoNext()
    }

    override fun onLoading() {
        super.onLoading()
        tvTitle?.show(getString(LGStep.SOFT_AP.title))
        requireView().findViewById<TextView>(ResourceIds.text_activate_ap)
            .show(getString(R.string.lgstep_please_wait))
        requireView().findViewById<ProgressBar>(ResourceIds.progressbar).show()
        stepFrame?.hideAllButtons()
    }

    override val defaultTitle: String get() {
        return getString(LGStep.SOFT_AP.title)
    }

    /**
     * Completion of registration is the last callback in the chain.
     */
    override fun onInitializeRegistrationCompleted() {
        super.onInitializeRegistrationCompleted()
        snoozeTimer()
        if (isCallbackRequired) {
            // On API level 29 and higher the step goes to UNEXPECTED, which `next` maps to
            // CONNECT. Below that it asks for the access-point list and waits for
            // `onGetApListCompleted`.
            if (Build.VERSION.SDK_INT >= 29) {
                transition(State.UNEXPECTED)
            } else {
                isCallbackRequired = true
                getApList()
            }
        }
    }

    /**
     * The list result is not read here: any completion while the flag is set counts as SUCCESS.
     */
    override fun onGetApListCompleted(result: String?) {
        super.onGetApListCompleted(result)
        snoozeTimer()
        if (isCallbackRequired) {
            transition(State.SUCCESS)
        }
    }

    override fun onErrorReceived(id: String?, code: String?, message: String?) {
        super.onErrorReceived(id, code, message)
        // Any error code other than A_0015 stops registration through `RegisterManager` on the UI
        // thread; A_0015 leaves registration running.
        if (code != LgError.A_0015.name) {
            activity?.runOnUiThread {
                RegisterManager.getInstance(requireContext()).stopRegistration()
            }
        }
    }

    /**
     * After ThinQ initialisation, registration is started on the UI thread under a new timer,
     * which links the two SDK calls in order.
     */
    override fun onInitializeThinQCompleted() {
        super.onInitializeThinQCompleted()
        snoozeTimer()
        if (isCallbackRequired) {
            startTimer()
            isCallbackRequired = true
            requireActivity().runOnUiThread {
                callInitRegistration(requireContext())
            }
        }
    }
}
