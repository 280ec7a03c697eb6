/*
 * Runs the camera registration step of a wizard: the first next() from INIT switches to LOADING
 * and sends a bind command built from the BindConfig stored under "PARAMS" through the activity's
 * IPC manager. Once the camera acknowledges the bind, the backend is polled for a CameraObject
 * with the same device ID, which is stored on the activity before OSD suppression is attempted and
 * SUCCESS is reported. The failure paths in bindDevice and fetchServerCamera go through finalize,
 * which holds back the state change so the loading screen stays up at least MIN_DELAY. The shared
 * isCallbackRequired flag gates whether finalize and polling still act; terminal transitions and
 * quit clear it. The activity's bindingPerformed flag lets a retry skip the bind and only poll,
 * and it chooses the step back() returns.
 */
package com.nordelia.viva.wizard.ipcamera.fragment

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.util.AppCoroutines
import com.garnorex.ipcsdk.BindConfig
import com.garnorex.ipcsdk.BindListener
import com.nordelia.viva.R
import com.nordelia.viva.getStringSafe
import com.nordelia.viva.ipc.CameraObject
import com.nordelia.viva.ipc.IPCRepository
import com.nordelia.viva.wizard.StepFragment
import com.nordelia.viva.wizard.ipcamera.IPCAssociationActivity
import com.nordelia.viva.wizard.runMain
import com.nordelia.viva.wizard.since
import logging.Logger2
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Date
import java.util.Enumeration
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class IPCRegistrationFragment : IPCStepFragment() {

    companion object {

        /**
         * The argument bundle starts empty; bindDevice later reads a BindConfig from it under
         * "PARAMS", and without that entry registration fails with the arg-not-found message.
         */
        fun newInstance(): IPCRegistrationFragment {
            val fragment = IPCRegistrationFragment()
            fragment.arguments = Bundle()
            return fragment
        }

        /**
         * Minimum time in milliseconds between starting the bind and showing a terminal state; if
         * finalize is called 500 ms after start, the transition waits another 1500 ms.
         */
        private const val MIN_DELAY: Long = 2000
    }

    override val defaultTitle: String
        get() = getStringSafe(IPCStep.REGISTER.title)

    /**
     * Fills the BindConfig and either sends the bind command or, if the camera already
     * acknowledged one, goes straight to polling the backend. Missing arguments, config, user ID
     * or activity each end in FAILURE with the arg-not-found message; a detached fragment returns
     * without any transition.
     */
    private fun bindDevice() {

        if (!isAdded) {
            return
        }

        // The same start time is passed to every finalize call and to the polling path, so
        // MIN_DELAY is always measured from here.
        val timestamp = Date()

        // finalize and findBoundDevice do nothing unless this flag is set, so it must be true
        // before any callback can arrive.
        isCallbackRequired = true
        startTimer()

        if (arguments != null) {

            val bindConfig = requireArguments().getSerializable("PARAMS") as? BindConfig
            val userId = bindConfig?.userId

            if (bindConfig != null && !userId.isNullOrEmpty()) {

                // localIp can be null when there is no connected network or no usable address is
                // found.
                bindConfig.localIp = getIpAddress()
                bindConfig.timeZone = "GMT+1:00"
                bindConfig.terminalId = "MEI-123456"
                bindConfig.randCode = "8686"
                bindConfig.area = "Europe/rome"
                bindConfig.reconfigWifi = "0"

                Logger2.getInstance().log("LdsSdk binding:: Pushing BindConfig instance (USER_ID=${bindConfig.userId}, DEVICE_ID=${bindConfig.deviceId}, SSID=${bindConfig.ssid})")

                (activity as? IPCAssociationActivity)?.apply {
                    // bindingPerformed lives on the activity, so it survives a retry of this step;
                    // it becomes true only after the camera acknowledges the bind.
                    if (!bindingPerformed) {
                        val manager = repo.getIPCManager()

                        val listener = object : BindListener {

                            override fun onError(code: Int) {
                                finalize(timestamp, state = StepFragment.State.FAILURE, message = getStringSafe(R.string.ipcstep_reg_failure_desc))
                                Logger2.getInstance().log("LdsSdk binding:: ERROR; Bind command did not reach the camera")
                            }

                            override fun onSuccess() {
                                Logger2.getInstance().log("LdsSdk binding:: Bind command successfully received by IPC")
                                // Set before polling starts so that a retry after a failed search
                                // takes the else branch instead of binding again.
                                bindingPerformed = true
                                fetchServerCamera(this@apply, bindConfig.deviceId, timestamp)
                            }
                        }

                        // A missing manager is mapped to -1 as well, so both that case and a -1
                        // result from bindingDevice end in FAILURE right away.
                        val success = manager?.bindingDevice(bindConfig, listener) ?: -1
                        if (success == -1) {
                            finalize(timestamp, state = StepFragment.State.FAILURE, message =  getStringSafe(R.string.ipc_reg_arg_not_found))
                        }

                    } else {
                        Logger2.getInstance().log("LdsSdk binding:: Bind command already issued; we are currently disconnected from the camera, searching for a CameraObject on backend")
                        val deviceId = bindConfig.deviceId
                        fetchServerCamera(this, deviceId, timestamp)
                    }
                } ?: run {
                    finalize(timestamp, state = StepFragment.State.FAILURE, message =  getStringSafe(R.string.ipc_reg_arg_not_found))
                }
            } else {
                finalize(timestamp, state = StepFragment.State.FAILURE, message =  getStringSafe(R.string.ipc_reg_arg_not_found))
            }
        } else {
            finalize(timestamp, state = StepFragment.State.FAILURE, message =  getStringSafe(R.string.ipc_reg_arg_not_found))
        }
    }

    /**
     * Searches for the bound camera on the Default dispatcher; finalize hands the UI transition to
     * runMain. On a match, the camera is stored on the activity and the timer is stopped before
     * OSD suppression, which can take up to five attempts, and before SUCCESS.
     */
    fun fetchServerCamera(activity: IPCAssociationActivity, deviceId: String, timestamp: Date) {
        AppCoroutines.launch {
            withContext(Dispatchers.Default) {
                Logger2.getInstance().log("LdsSdk binding:: fetching installed cameras to find a match with ID=$deviceId")
                val cameraObject = findBoundDevice(activity, deviceId)
                if (cameraObject == null) {
                    Logger2.getInstance().log("LdsSdk binding:: match NOT found!")
                    finalize(timestamp, state = StepFragment.State.FAILURE, message = getStringSafe(R.string.ipcstep_reg_failure_desc))
                } else {
                    Logger2.getInstance().log("LdsSdk binding:: match found!")
                    activity.cameraObject = cameraObject

                    snoozeTimer()
                    suppressOsd(activity, timestamp, cameraObject)
                    finalize(timestamp, state = StepFragment.State.SUCCESS)
                }
            }
        }
    }

    /**
     * Does nothing once the fragment is detached or after quit or a terminal transition has
     * cleared the flag, so late callbacks are dropped. The delay is MIN_DELAY minus the time
     * elapsed since timestamp, floored at zero: 800 ms elapsed gives a 1200 ms wait, and 3000 ms
     * elapsed gives none.
     */
    fun finalize(timestamp: Date, state: StepFragment.State, message: String? = null) {
        if (isCallbackRequired && isAdded) {
            try {
                snoozeTimer()
                // Keep the loading state visible for at least MIN_DELAY
                runMain(max(0L, MIN_DELAY - timestamp.since())) {
                    transition(state = state, message = message)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Polls recursively. Each round checks for cancellation, stops and restarts the timer, waits
     * 7.5 s and queries the repository, treating an exception as no match. With the default of 20,
     * there are at most 20 queries and 150 s of waiting, and the call with 0 returns null.
     */
    private suspend fun findBoundDevice(context: Context, deviceId: String, retryCount: Int = 20): CameraObject? {

        // Returning null here still reaches finalize, but finalize ignores it under the same
        // conditions.
        if (!isAdded || !isCallbackRequired) {
            Logger2.getInstance().log("LdsSdk binding:: findBoundDevice() cancelled")
            return null
        }

        snoozeTimer()
        isCallbackRequired = true
        startTimer()

        if (retryCount <= 0) {
            return null
        }

        delay(7500)

        val camera: CameraObject? = try {
            IPCRepository.instance().getCameraByDevId(context, deviceId)
        } catch (e: Exception) {
            e.printStackTrace()
            Logger2.getInstance().log("LdsSdk binding:: error while fetching a match for ID=$deviceId")
            null
        }

        if (camera == null) {
            return findBoundDevice(context, deviceId, retryCount - 1)
        }

        return camera
    }

    /**
     * On mobile data this returns the first non-loopback IPv4 address of any interface, which need
     * not be the cellular one. On Wi-Fi it takes the address from WifiManager. Other network
     * types, no connection or a SocketException give null.
     */
    private fun getIpAddress(): String? {
        val cm = (context?.getSystemService(
            Context.CONNECTIVITY_SERVICE
        ) as? ConnectivityManager) ?: return null

        val ni = cm.activeNetworkInfo
        if (ni != null && ni.isConnected) {
            if (ni.type == ConnectivityManager.TYPE_MOBILE) {
                try {
                    val networkInterfaces: Enumeration<NetworkInterface> =
                        NetworkInterface.getNetworkInterfaces()
                    while (networkInterfaces.hasMoreElements()) {
                        val networkInterface = networkInterfaces.nextElement()
                        val inetAddresses: Enumeration<InetAddress> = networkInterface.getInetAddresses()
                        while (inetAddresses.hasMoreElements()) {
                            val inetAddress = inetAddresses.nextElement()
                            if (!inetAddress.isLoopbackAddress) {
                                if (inetAddress is Inet4Address) {
                                    return inetAddress.getHostAddress()
                                }
                            }
                        }
                    }
                } catch (e: SocketException) {
                    e.printStackTrace()
                }
            } else if (ni.type == ConnectivityManager.TYPE_WIFI) {
                val wifiManager = ((context
                        ?.applicationContext
                        ?.getSystemService(Context.WIFI_SERVICE)) as? WifiManager)
                    ?: return null

                val wifiInfo = wifiManager.connectionInfo
                val ipAddress = wifiInfo.ipAddress
                return intIP2StringIP(ipAddress)
            }
        }
        return null
    }

    private fun intIP2StringIP(ip: Int): String {
        return (ip and 0xFF).toString() + "." +
                (ip shr 8 and 0xFF) + "." +
                (ip shr 16 and 0xFF) + "." +
                (ip shr 24 and 0xFF)
    }

    /**
     * Stops at the first attempt that reports success and gives up after five. The result is not
     * returned, so the step reports SUCCESS either way.
     */
    private suspend fun suppressOsd(context: Context, timestamp: Date, camera: CameraObject, retryCount: Int = 5): Unit = if (retryCount == 0) {
        Unit
    } else {
        val done = IPCRepository.instance().suppressOsd(context, camera)
        if (!done) {
            suppressOsd(context, timestamp, camera, retryCount - 1)
        } else Unit
    }

    /**
     * On FAILURE, reads bindingPerformed and then clears it: if the camera had acknowledged the
     * bind, the step returns CONNECT, otherwise WIFI. In other states it returns WIFI and leaves
     * the flag untouched.
     */
    override fun back(): IPCStep {

        val currentState = currentState

        return when (currentState) {
            StepFragment.State.FAILURE -> {
                val bindingPerformed = (activity as? IPCAssociationActivity)?.let {
                    it.bindingPerformed
                } ?: false
                (activity as? IPCAssociationActivity)?.bindingPerformed = false

                if (bindingPerformed) IPCStep.CONNECT else IPCStep.WIFI
            }
            else -> IPCStep.WIFI
        }
    }

    /**
     * INIT moves to LOADING and starts binding; LOADING can be pushed to SUCCESS directly; SUCCESS
     * hands over with SPECIAL; any other state stays put.
     */
    override fun next(payload: Any?): IPCStep {

        val currentState = currentState

        return when (currentState) {

            StepFragment.State.INIT -> {
                transition(state = StepFragment.State.LOADING)
                bindDevice()

                IPCStep.NO_STEP
            }
            StepFragment.State.LOADING -> {
                transition(state = StepFragment.State.SUCCESS)
                IPCStep.NO_STEP
            }
            StepFragment.State.SUCCESS -> {
                IPCStep.SPECIAL
            }
            else -> {
                IPCStep.NO_STEP
            }
        }
    }

    /**
     * Shows the failure screen and brings back all buttons so that retry, back and quit are
     * offered.
     */
    override fun onFailure(message: String) {
        super.onFailure(message)

        tvTitle?.show(getStringSafe(R.string.step_generic_failure_title))
        view!!.findViewById<TextView>(R.id.tvMessage).show(message)
        view!!.findViewById<ProgressBar>(R.id.progressBar).hide()
        view!!.findViewById<ImageView>(R.id.ivStep).show(R.drawable.a218_fail)
        view!!.findViewById<AppCompatTextView>(R.id.tv_link)?.hide()

        stepFrame?.showAllButtons(true)
    }

    /**
     * Only calls autoNext on the frame; binding starts when next() runs in INIT.
     */
    override fun onInit() {
        super.onInit()

        stepFrame?.autoNext()
    }

    /**
     * Buttons are hidden while the bind and polling run, so the step can only end through finalize
     * or the frame's own controls.
     */
    override fun onLoading() {

        tvTitle?.show(defaultTitle)
        view!!.findViewById<TextView>(R.id.tvMessage).show(getStringSafe(R.string.ipcstep_reg_loading))
        view!!.findViewById<ProgressBar>(R.id.progressBar).show()
        view!!.findViewById<ImageView>(R.id.ivStep).show(R.drawable.a218_camera_wifi)
        view!!.findViewById<AppCompatTextView>(R.id.tv_link)?.hide()

        stepFrame?.hideAllButtons()
    }

    override fun onSuccess() {
        super.onSuccess()

        tvTitle?.show(defaultTitle)
        view!!.findViewById<TextView>(R.id.tvMessage).show(getStringSafe(R.string.ipcstep_reg_success_desc))
        view!!.findViewById<ProgressBar>(R.id.progressBar).hide()
        view!!.findViewById<ImageView>(R.id.ivStep).show(R.drawable.a218_success)
        view!!.findViewById<AppCompatTextView>(R.id.tv_link)?.hide()

        stepFrame?.showNextOnly()
    }

    /**
     * The link opens the system Wi-Fi settings without keeping them in history or recents; each
     * state screen in this class hides it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(view.findViewById<AppCompatTextView>(R.id.tv_link)) {

            this?.text = fromHtml(getStringSafe(R.string.lgstep_connect_open_wifi))
            this?.setOnClickListener {
                activity?.startActivity(Intent().setAction(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS))
            }
        }
    }

    /**
     * Terminal states stop the timer and clear isCallbackRequired before the base transition, so a
     * pending finalize or poll can no longer change the state. On SUCCESS, the device search is
     * stopped on a separate thread.
     */
    override fun transition(state: StepFragment.State, title: String, message: String?) {

        if (state == StepFragment.State.FAILURE || state == StepFragment.State.SUCCESS) {
            snoozeTimer()
            isCallbackRequired = false

            if (state == StepFragment.State.SUCCESS) {
                // Registration is done, so the search for nearby devices can stop
                Thread {
                    (activity as? IPCAssociationActivity)?.repo?.getIPCManager()?.searchStop()
                }.start()
            }
        }

        super.transition(state, title, message)
    }

    /**
     * Only LOADING leads anywhere. Quitting there drops pending callbacks and resets
     * bindingPerformed so the next attempt binds again, then the step returns CONNECT.
     */
    override fun quit(): IPCStep {

        val currentState = currentState

        return when (currentState) {

            StepFragment.State.LOADING -> {
                isCallbackRequired = false
                (activity as? IPCAssociationActivity)?.bindingPerformed = false
                IPCStep.CONNECT
            }
            else -> IPCStep.NO_STEP
        }
    }

    /**
     * Going back to INIT lets next() run bindDevice again; bindingPerformed is left as it is, so
     * if the camera already acknowledged the bind, the retry only polls the backend.
     */
    override fun retry(): IPCStep {

        val currentState = currentState

        return when (currentState) {

            StepFragment.State.FAILURE -> {
                transition(state = StepFragment.State.INIT)
                IPCStep.NO_STEP
            }
            else -> IPCStep.NO_STEP
        }
    }
}
