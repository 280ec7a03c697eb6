/*
 * Shows a static wizard step asking for the camera to be powered: onInit fills the shared views
 * with the power text and image, hides the progress bar and note, and shows the buttons. The step
 * keeps no state, so back always returns to LOGIN and next always goes to CONNECT.
 */
package com.nordelia.viva.wizard.ipcamera.fragment

import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.nordelia.viva.R

class IPCPowerFragment : IPCStepFragment() {

    override fun back() = backStep()

    override fun next(params: Any?) = nextStep(params)

    override val defaultTitle: String
        get() = getString(IPCStep.POWER.title)

    override fun onInit() {
        super.onInit()
        tvTitle?.let { show(it, defaultTitle) }
        show(requireView().findViewById<TextView>(R.id.tvMessage), getString(R.string.ipcstep_power_desc))
        hide(requireView().findViewById<ProgressBar>(R.id.progressBar))
        show(requireView().findViewById<ImageView>(R.id.ivStep),
            R.drawable.a218_power)
        requireView().findViewById<AppCompatTextView>(R.id.tvNote)?.let { hide(it) }
        stepFrame?.showAllButtons()
    }

    override fun backStep() = IPCStep.LOGIN

    /**
     * params is ignored; the BindConfig filled by the login step is not touched here.
     */
    override fun nextStep(params: Any?) = IPCStep.CONNECT

    companion object {
        fun newInstance() = IPCPowerFragment().apply {
            arguments = Bundle()
        }
    }
}
