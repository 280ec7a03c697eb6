/*
 * Wi-Fi selection step of the wizard, built on WifiStepCore for its layout, list adapter and data
 * collection, with collection extended to ask the host activity for the access-point list. The
 * list arrives as a JSON string through onChanged and is parsed into AP objects for the adapter.
 * The step moves between three screens: INIT shows the network list, START the password entry for
 * the chosen network, and FAILURE an error image and message. From START, next() copies the
 * selected network and typed password into the AP it is given and moves to REGISTER. back()
 * returns to the list from START, or from other states stops registration and goes back to
 * SOFT_AP.
 */
package com.nordelia.viva.wizard.lge.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralmerel.rmodule.controller.RegisterManager
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.wizard.WifiStepCore
import com.nordelia.viva.wizard.lge.AP

class LgWifiFragment : LgStepFragment.ObserverLgStepFragment<String?>() {

    companion object {
        @JvmStatic
        fun newInstance(): LgWifiFragment {
            val fragment = LgWifiFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The core is created with the fragment itself. After the core's own collection, each run also
     * calls getApList() on the host activity.
     */
    private val core: WifiStepCore = object : WifiStepCore(this) {
        override fun collectDataInternal() {
            super.collectDataInternal()
            getApList()
        }
    }

    override val defaultTitle: String get() = getString(LGStep.WIFI.title)

    /**
     * Returns an empty list for a null response or when Gson cannot parse it; the parse error is
     * only printed.
     */
    private fun transform(response: String?): List<AP> {
        var list: List<AP> = ArrayList()
        response?.let { string ->
            try {
                val type = object : TypeToken<List<AP>>() {}.type
                list = Gson().fromJson(string, type)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return list
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The layout resource comes from the core, so the view ids used below must exist in that
        // layout.
        return inflater.inflate(core.getLayout(), container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // stepFrame is nullable, so nothing happens if it is not yet set at attach time.
        stepFrame?.showBackOnly()
    }

    /**
     * Code A_9999 is dropped before the base handler, so it neither snoozes the timer nor moves to
     * FAILURE. A null code still reaches the base handler. All other errors also stop the
     * pull-to-refresh spinner.
     */
    override fun onErrorReceived(appType: String?, code: String?, data: String?) {
        if (code != "A_9999") {
            super.onErrorReceived(appType, code, data)
            view?.findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh)?.let {
                it.isRefreshing = false
            }
        }
    }

    /**
     * Failure screen: the spinner stops, the list, the password field and the labels are hidden,
     * and the failed image and message are shown under the step title.
     */
    override fun onFailure(message: String) {
        super.onFailure(message)
        stepFrame?.showAllButtons(true)
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh).let {
            it.isRefreshing = false
        }
        tvTitle?.let { show(it, getString(LGStep.WIFI.title)) }
        requireView().findViewById<RecyclerView>(ResourceIds.wifiRecycler).let {
            hide(it)
        }
        requireView().findViewById<ConstraintLayout>(ResourceIds.ltPassword).let {
            hide(it)
        }
        requireView().findViewById<TextView>(ResourceIds.tvWifi).let {
            hide(it)
        }
        requireView().findViewById<TextView>(ResourceIds.tvPassword).let {
            hide(it)
        }
        requireView().findViewById<ImageView>(ResourceIds.ivStep).let {
            show(it, R.drawable.lg_failed)
        }
        requireView().findViewById<TextView>(ResourceIds.tvMessage).let {
            show(it, message)
        }
    }

    /**
     * List screen. Data is collected only while the adapter is empty, so coming back from START
     * keeps the current list, while a retry after an empty scan triggers a new collection.
     */
    override open fun onInit() {
        super.onInit()
        stepFrame?.showBackOnly()
        tvTitle?.let { show(it, getString(LGStep.WIFI.title)) }
        requireView().findViewById<RecyclerView>(ResourceIds.wifiRecycler).let {
            show(it)
        }
        requireView().findViewById<ConstraintLayout>(ResourceIds.ltPassword).let {
            hide(it)
        }
        requireView().findViewById<TextView>(ResourceIds.tvWifi).let {
            show(it, getString(R.string.lgstep_wifi_select))
        }
        requireView().findViewById<TextView>(ResourceIds.tvPassword).let {
            hide(it)
        }
        requireView().findViewById<ImageView>(ResourceIds.ivStep).let {
            hide(it)
        }
        requireView().findViewById<TextView>(ResourceIds.tvMessage).let {
            hide(it)
        }
        if (core.adapter.itemCount == 0) core.collectData()
    }

    /**
     * Password screen for the chosen network: the step title is hidden and all frame buttons are
     * shown.
     */
    override fun onStarted() {
        super.onStarted()
        stepFrame?.showAllButtons()
        tvTitle?.let { hide(it) }
        requireView().findViewById<RecyclerView>(ResourceIds.wifiRecycler).let {
            hide(it)
        }
        requireView().findViewById<ConstraintLayout>(ResourceIds.ltPassword).let {
            show(it)
        }
        requireView().findViewById<TextView>(ResourceIds.tvWifi).let {
            hide(it)
        }
        requireView().findViewById<TextView>(ResourceIds.tvPassword).let {
            show(it, getString(R.string.lgstep_wifi_password))
        }
        requireView().findViewById<ImageView>(ResourceIds.ivStep).let {
            hide(it)
        }
        requireView().findViewById<TextView>(ResourceIds.tvMessage).let {
            hide(it)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        core.setupView(view)
    }

    /**
     * From START, back returns to the list inside this step. From any other state the step clears
     * isCallbackRequired, so onErrorReceived ignores later errors. It then asks RegisterManager on
     * the UI thread to stop registration and returns to SOFT_AP.
     */
    override fun back(): LGStep {
        return when (currentState) {
            State.START -> {
                transition(
                    State.INIT
                )
                LGStep.NO_STEP
            }
            else -> {
                isCallbackRequired = false
                activity?.runOnUiThread {
                    try {
                        RegisterManager.getInstance(requireContext()).stopRegistration()
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
                LGStep.SOFT_AP
            }
        }
    }

    /**
     * In START, the selection is written into the AP passed in as data. If data is not an AP or no
     * item is selected, nothing is copied, but REGISTER is still returned. No other state leaves
     * the step.
     */
    override fun next(data: Any?): LGStep {
        return when (currentState) {
            State.START -> {
                if (data is AP) {
                    core.adapter.getSelectedItem()?.let {
                        data.ssid = it.ssid
                        data.security = it.security
                        data.password =
                            requireView().findViewById<EditText>(ResourceIds.etPassword).text.toString()
                    }
                }
                LGStep.REGISTER
            }
            State.INIT -> LGStep.NO_STEP
            else -> LGStep.NO_STEP
        }
    }

    /**
     * Each new response ends the refresh spinner and hides any message. Only a null or empty
     * string leads to FAILURE. A string such as "[]" is not empty, so it reaches the adapter as an
     * empty list.
     */
    override fun onChanged(response: String?) {
        requireView().findViewById<SwipeRefreshLayout>(ResourceIds.swipeRefresh)?.let {
            it.isRefreshing = false
        }
        requireView().findViewById<TextView>(ResourceIds.tvMessage)?.let {
            hide(it)
        }
        if (response == null || response.isEmpty()) {
            transition(
                State.FAILURE,
                errorMsg = getString(R.string.lgstep_ap_failed_no_wifis)
            )
        } else {
            core.adapter.setData(transform(response))
        }
    }

    /**
     * Only FAILURE can be retried. It returns to INIT, whose onInit collects again if the list is
     * empty.
     */
    override fun retry(): LGStep {
        return when (currentState) {
            State.FAILURE -> {
                transition(
                    State.INIT
                )
                LGStep.NO_STEP
            }
            else -> LGStep.NO_STEP
        }
    }
}
