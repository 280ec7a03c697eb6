/*
 * Drives the Wi-Fi selection step of IP camera binding. WifiStepCore builds the view, and when it
 * collects data it triggers getApList. That asks the activity repo's ipcManager for nearby
 * networks, turns the results into AP items and gives them to the core adapter. Each search also
 * posts a 5-second retry on the main-thread handler; an SDK answer cancels it, so at most one
 * retry is pending. State INIT shows the network list, START shows password entry and FAILURE
 * shows an error. next from START copies the choice into the BindConfig and moves on to REGISTER.
 */
package com.nordelia.viva.wizard.ipcamera.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garnorex.ipcsdk.BindConfig
import com.garnorex.ipcsdk.SearchWiFiListener
import com.garnorex.ipcsdk.WiFiObj
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.wizard.WifiStepCore
import com.nordelia.viva.wizard.ipcamera.IPCAssociationActivity
import com.nordelia.viva.wizard.lge.AP
import com.nordelia.viva.wizard.runMain
import logging.Logger2 as Logger

class IPCWifiFragment : IPCStepFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = IPCWifiFragment().apply {
            arguments = Bundle()
        }
    }

    /**
     * Runs the base collection first and then starts the SDK search for access points.
     */
    private val core: WifiStepCore = object : WifiStepCore(this) {

        override fun collectDataInternal() {
            super.collectDataInternal()
            // Calls the LdsSdk method searchGetWiFiList()
            getApList()
        }

    }

    val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the single pending retry runnable, or null when no retry is scheduled.
     */
    var task: Runnable? = null

    private fun getApList() {
        // Cancels any earlier retry so that repeated calls never stack several delayed searches.
        task?.run {
            handler.removeCallbacks(this)
            task = null
        }
        (activity as? IPCAssociationActivity)?.repo?.let {
            // Shared failure path: it stops the refresh spinner, hides the message and moves to
            // FAILURE with the no-networks error.
            val failTask: () -> Unit = {
                requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh)?.isRefreshing =
                    false
                requireView().findViewById<TextView>(ResourceIds.tvMessage)?.hide()
                transition(
                    State.FAILURE,
                    errorMsg = getString(R.string.lgstep_ap_failed_no_wifis),
                )
            }
            // When ipcManager is null, the elvis operator yields -1, the same value that is
            // treated as a failed start below.
            val success = it.ipcManager?.searchGetWiFiList(object : SearchWiFiListener {
                override fun onError(errorCode: Int) {
                    // An SDK answer cancels the pending retry, so a new search runs only if no
                    // answer arrived within 5 seconds.
                    task?.run {
                        handler.removeCallbacks(this)
                        task = null
                    }
                    // SDK callbacks touch views only through runMain, and only while the view exists.
                    runMain { if (view != null) failTask() }
                }

                override fun onSuccess(list: ArrayList<WiFiObj>?) {
                    task?.run {
                        handler.removeCallbacks(this)
                        task = null
                    }

                    runMain {
                        if (view == null) return@runMain
                        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh)?.isRefreshing =
                            false
                        requireView().findViewById<TextView>(ResourceIds.tvMessage)?.hide()
                        // A null list leaves the adapter data unchanged, though the spinner still
                        // stops.
                        list?.let {
                            core.adapter.setData(transform(ArrayList(it)))
                        }
                    }
                }
            }) ?: -1
            if (success == -1) {
                // Returns before the retry is posted, so a failed start ends the polling.
                runMain { failTask() }
                return
            }
        }

        // Set up a recursive call to check for more networks
        val r = Runnable {
            getApList()
        }
        // This line is also reached when the activity is not an IPCAssociationActivity or has no
        // repo. In that case the method reschedules itself every 5000 ms without ever searching.
        handler.postDelayed(r, 5000)
        task = r
    }

    /**
     * Maps each WiFiObj to an AP with signal and mode as strings, for example signal 80 and mode 3
     * give AP(ssid, "80", "3"). A null list gives an empty list.
     */
    private fun transform(list: List<WiFiObj>?): List<AP> {
        val wifis = mutableListOf<AP>()
        list?.forEach {
            val ssid = it.ssid
            val strength = it.signal.toString()
            val security = it.mode.toString()
            wifis.add(
                AP(
                    ssid, strength, security
                )
            )
        }
        return wifis
    }

    private fun updateBindConfig(bindConfig: BindConfig) {
        with(bindConfig) {
            val selectedObj = core.adapter.getSelectedItem()
            // With nothing selected, the config keeps its earlier ssid, password and secret.
            if (selectedObj != null) {
                ssid = selectedObj.ssid
                val passwordEditText =
                    requireView().findViewById<EditText>(ResourceIds.etPassword)
                val wifiPwd = passwordEditText?.text?.toString()
                password = wifiPwd
                secret = "WPA2"
            }
        }
        // The SSID is logged, but the password is masked.
        Logger.getInstance().log("LdsSdk binding:: Updating BindConfig instance (SSID=${bindConfig.ssid}, wifiPwd=***)")
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        core.setupView(view)
    }

    override fun onDestroyView() {
        // Stops the pending retry, so no search restarts after the view is gone.
        task?.let { handler.removeCallbacks(it) }
        task = null
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(core.getLayout(), container, false)
    }

    override val defaultTitle: String
        get() = getString(IPCStep.WIFI.title)

    /**
     * Error layout: it hides the list and password inputs and shows the failed image with the
     * message and all buttons.
     */
    override fun onFailure(message: String) {
        super.onFailure(message)
        stepFrame?.showAllButtons(true)
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh).isRefreshing =
            false
        tvTitle?.show(defaultTitle)
        requireView().findViewById<RecyclerView>(ResourceIds.wifiRecycler).hide()
        requireView().findViewById<ConstraintLayout>(ResourceIds.ltPassword).hide()
        requireView().findViewById<TextView>(ResourceIds.tvWifi).hide()
        requireView().findViewById<TextView>(ResourceIds.tvPassword).hide()
        requireView().findViewById<ImageView>(ResourceIds.ivStep).show(R.drawable.lg_failed)
        requireView().findViewById<TextView>(ResourceIds.tvMessage).show(message)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        stepFrame?.showBackOnly()
    }

    /**
     * List mode. Data is collected only while the adapter is empty, so going back from START to
     * INIT reuses the earlier list without searching again.
     */
    override fun onInit() {
        super.onInit()
        stepFrame?.showBackOnly()
        tvTitle?.show(defaultTitle)
        requireView().findViewById<RecyclerView>(ResourceIds.wifiRecycler).show()
        requireView().findViewById<ConstraintLayout>(ResourceIds.ltPassword).hide()
        requireView().findViewById<TextView>(ResourceIds.tvWifi)
            .show(getString(R.string.lgstep_wifi_select))
        requireView().findViewById<TextView>(ResourceIds.tvPassword).hide()
        requireView().findViewById<ImageView>(ResourceIds.ivStep).hide()
        requireView().findViewById<TextView>(ResourceIds.tvMessage).hide()
        if (core.adapter.itemCount == 0) {
            core.collectData()
        }
    }

    /**
     * Password mode: the list is hidden and the password field shown, with all buttons available.
     */
    override fun onStarted() {
        super.onStarted()
        stepFrame?.showAllButtons()
        tvTitle?.hide()
        requireView().findViewById<RecyclerView>(ResourceIds.wifiRecycler).hide()
        requireView().findViewById<ConstraintLayout>(ResourceIds.ltPassword).show()
        requireView().findViewById<TextView>(ResourceIds.tvWifi).hide()
        requireView().findViewById<TextView>(ResourceIds.tvPassword)
            .show(getString(R.string.lgstep_wifi_password))
        requireView().findViewById<ImageView>(ResourceIds.ivStep).hide()
        requireView().findViewById<TextView>(ResourceIds.tvMessage).hide()
    }

    /**
     * In START, a parameter that is not a BindConfig still advances to REGISTER but leaves the
     * config untouched. INIT and FAILURE stay on this step.
     */
    override fun next(parameter: Any?): IPCStep {
        return when (currentState) {
            State.INIT -> {
                IPCStep.NO_STEP
            }
            State.START -> {
                if (parameter is BindConfig) {
                    updateBindConfig(parameter)
                }
                IPCStep.REGISTER
            }
            else -> IPCStep.NO_STEP
        }
    }

    /**
     * In START, back returns to the list inside this fragment. In every other state it clears the
     * callback requirement and goes back to the CONNECT step.
     */
    override fun back(): IPCStep {
        return when (currentState) {
            State.START -> {
                transition(State.INIT)
                IPCStep.NO_STEP
            }
            else -> {
                setCallbackRequired(false)
                IPCStep.CONNECT
            }
        }
    }

    /**
     * Only FAILURE reacts to retry, by returning to INIT. Every state stays on this step.
     */
    override fun retry(): IPCStep {
        return when (currentState) {
            State.FAILURE -> {
                transition(State.INIT)
                IPCStep.NO_STEP
            }
            else -> IPCStep.NO_STEP
        }
    }

}
