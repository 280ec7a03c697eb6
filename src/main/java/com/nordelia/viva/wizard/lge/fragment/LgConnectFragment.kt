/*
 * Fragment for the wizard step that asks the user to join the appliance's Wi-Fi access point. The
 * step's name and password cells are filled in one of two ways. If the hosting activity already
 * reports the access point, the fragment shows that name and a password derived from it. Otherwise
 * it shows colour-highlighted placeholder patterns. Pressing next moves the step from INIT to
 * LOADING and starts getApList; when that call completes, the step moves to SUCCESS, and a further
 * next returns WIFI. Each state callback shows or hides the same set of views.
 */
package com.nordelia.viva.wizard.lge.fragment

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.nordelia.viva.R
import com.nordelia.viva.wizard.lge.LgAssociationActivity

class LgConnectFragment : LgStepFragment() {

    companion object {
        @JvmStatic
        fun newInstance() =
            LgConnectFragment().apply {
                arguments = Bundle()
            }
    }

    /**
     * Set once in onViewCreated, and read by the state callbacks to decide whether tvExample takes
     * part in showing and hiding.
     */
    private var isApKnown = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The safe cast leaves currentAp null when the fragment has no activity, which is treated
        // the same as an unknown access point.
        val currentAp = (activity as LgAssociationActivity?)?.currentAp
        isApKnown = currentAp != null

        if (isApKnown) {
            requireView().findViewById<TextView>(R.id.tvCol0Row1).text = currentAp

            requireView().findViewById<TextView>(R.id.tvCol1Row1).apply {
                // The non-null assertion holds because isApKnown was set from currentAp != null
                // just above.
                text = passwordFromAP(currentAp!!)
            }

            requireView().findViewById<TextView>(R.id.tvCol0Row2).apply {
                hide(this)
            }

            requireView().findViewById<TextView>(R.id.tvCol1Row2).apply {
                hide(this)
            }

            requireView().findViewById<View>(R.id.separatorRow1).apply {
                hide(this)
            }

            // INVISIBLE rather than hidden keeps the example's space in the layout, and the state
            // callbacks never show it again while isApKnown is true.
            requireView().findViewById<TextView>(R.id.tvExample).apply {
                visibility = View.INVISIBLE
            }

        } else {
            // With no known access point, each cell shows a pattern whose fixed prefix is grey and
            // whose variable part is in the accent colour.
            requireView().findViewById<TextView>(R.id.tvCol0Row1).text = fromHtml(
                "<span style='color:#5d656a;'>LGE_AC2_</span>" +
                        "<span style='color:${ContextCompat.getColor(requireContext(), R.color.accentColor)};'>XX-XX-XX</span>"
            )

            requireView().findViewById<TextView>(R.id.tvCol1Row1).text = fromHtml(
                "<span style='color:${ContextCompat.getColor(requireContext(), R.color.accentColor)};'>lge12345</span>"
            )

            requireView().findViewById<TextView>(R.id.tvCol0Row2).text = fromHtml(
                "<span style='color:#5d656a;'>LGE_AC_</span>" +
                        "<span style='color:${ContextCompat.getColor(requireContext(), R.color.accentColor)};'>XXXX</span>"
            )

            requireView().findViewById<TextView>(R.id.tvCol1Row2).setTextColor(ContextCompat.getColor(requireContext(), R.color.bodyTextColor))
            val em = "<span style='color:${ContextCompat.getColor(requireContext(), R.color.accentColor)};'> XXXX </span>"
            // The localized template is a format string that receives the highlighted " XXXX "
            // span as its argument.
            requireView().findViewById<TextView>(R.id.tvCol1Row2).text = fromHtml(String.format("<span>${getString(R.string.lgstep_connect_col1row2)}</span>", em))
        }

        requireView().findViewById<TextView>(R.id.tvExample).apply {
            setTextColor(ContextCompat.getColor(requireContext(), R.color.bodyTextColor))
            val em = "<span style='color:${ContextCompat.getColor(requireContext(), R.color.accentColor)};'>015E015E</span>"
            text = fromHtml(String.format("<span>${getString(R.string.lgstep_connect_example)} </span>", em))
        }

        requireView().findViewById<TextView>(R.id.tvOpenWifi).apply {
            text = fromHtml("<u>${getString(R.string.lgstep_connect_open_wifi)}</u>")
            setOnClickListener {
                // run on a null activity skips the click, so nothing is launched once the fragment
                // is detached.
                activity?.run {
                    startActivity(
                        Intent()
                            .setAction(Settings.ACTION_WIFI_SETTINGS)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                    )
                }
            }
        }
    }

    // Default password of the appliance's access point, derived from its name
    private fun passwordFromAP(apName: String): String? {
        // For "LGE_AC_AB12" the prefix is removed, giving "AB12", and the result is "AB12AB12".
        // Names with the "LGE_AC2_" prefix always get the fixed "lge12345". Any other name gives
        // null.
        return when {
            apName.startsWith("LGE_AC2_") -> "lge12345"
            apName.startsWith("LGE_AC_") -> {
                val suffix = apName.replace("LGE_AC_", "")
                suffix + suffix
            }
            else -> null
        }
    }

    override fun back(): LGStep = backStep()
    override fun next(input: Any?): LGStep = nextStep(input)

    /**
     * In INIT, back leaves for SOFT_AP. In any other state, back only resets the step to INIT and
     * returns NO_STEP, so the wizard stays on this step.
     */
    override fun backStep(): LGStep =
        when (currentState) {
            State.INIT -> LGStep.SOFT_AP
            else -> {
                transition(State.INIT)
                LGStep.NO_STEP
            }
        }

    override val defaultTitle: String get() = getString(LGStep.CONNECT.title)

    /**
     * From INIT, next starts the access-point list request and returns NO_STEP, so the wizard
     * stays while loading. Only SUCCESS advances to WIFI, and LOADING or failure ignore next.
     */
    override fun nextStep(input: Any?): LGStep =
        when (currentState) {
            State.INIT -> {
                transition(State.LOADING)
                getApList()
                LGStep.NO_STEP
            }
            State.SUCCESS -> LGStep.WIFI
            else -> LGStep.NO_STEP
        }

    override fun quit(): LGStep {
        // The reset to INIT only happens while isCallbackRequired is true. Otherwise quitting
        // leaves the current state unchanged.
        if (isCallbackRequired) {
            transition(State.INIT)
        }
        return LGStep.NO_STEP
    }

    override fun onInit() {
        super.onInit()
        stepFrame?.showAllButtons()
        hide(requireView().findViewById<ImageView>(R.id.ivStep))
        requireView().findViewById<TextView>(R.id.tvMessage)?.let { hide(it) }
        requireView().findViewById<TextView>(R.id.tvInstructions)?.let { show(it) }
        requireView().findViewById<ConstraintLayout>(R.id.tableLayout)?.let { show(it) }
        // The isApKnown guard keeps tvExample invisible when a real access-point name is
        // displayed.
        if (!isApKnown) requireView().findViewById<TextView>(R.id.tvExample)?.let { show(it) }
        requireView().findViewById<TextView>(R.id.tvOpenWifi)?.let { show(it) }
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.let { hide(it) }
    }

    /**
     * While loading, the instructions and table are swapped for the pairing image, a wait message
     * and the progress bar, and all buttons are hidden.
     */
    override fun onLoading() {
        super.onLoading()
        stepFrame?.hideAllButtons()
        show(requireView().findViewById<ImageView>(R.id.ivStep), R.drawable.lg_ac_pair)
        requireView().findViewById<TextView>(R.id.tvMessage)?.let { show(it, getString(R.string.lgstep_please_wait)) }
        requireView().findViewById<TextView>(R.id.tvInstructions)?.let { hide(it) }
        requireView().findViewById<ConstraintLayout>(R.id.tableLayout)?.let { hide(it) }
        if (!isApKnown) requireView().findViewById<TextView>(R.id.tvExample)?.let { hide(it) }
        requireView().findViewById<TextView>(R.id.tvOpenWifi)?.let { hide(it) }
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.let { show(it) }
    }

    override fun onSuccess() {
        super.onSuccess()
        stepFrame?.autoNext()
    }

    /**
     * A failure leaves only back available, and back from a non-INIT state returns the step to
     * INIT for another attempt.
     */
    override fun onFailure(message: String) {
        super.onFailure(message)
        stepFrame?.showBackOnly()
        show(requireView().findViewById<ImageView>(R.id.ivStep), R.drawable.lg_failed)
        requireView().findViewById<TextView>(R.id.tvMessage)?.let { show(it, message) }
        requireView().findViewById<TextView>(R.id.tvInstructions)?.let { hide(it) }
        requireView().findViewById<ConstraintLayout>(R.id.tableLayout)?.let { hide(it) }
        if (!isApKnown) requireView().findViewById<TextView>(R.id.tvExample)?.let { hide(it) }
        requireView().findViewById<TextView>(R.id.tvOpenWifi)?.let { hide(it) }
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.let { hide(it) }
    }

    /**
     * The state moves to SUCCESS only while isCallbackRequired is true, so a result that arrives
     * after quit or back has reset the step is not acted on.
     */
    override fun onGetApListCompleted(apList: String?) {
        super.onGetApListCompleted(apList)
        snoozeTimer()
        if (isCallbackRequired) {
            transition(State.SUCCESS)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) =
        inflater.inflate(R.layout.fragment_lg_connect, container, false)
}
