/*
 * Shows a fixed warning screen in the IP camera wizard. On init it sets the title, warning text
 * and warning image, hides the hint and progress bar, and leaves only the back button. Forward
 * navigation keeps the user here, and back leads to the SPECIAL step.
 */
package com.nordelia.viva.wizard.ipcamera.fragment

import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds

class IPCWarningFragment : IPCStepFragment() {

    companion object {
        fun newInstance() = IPCWarningFragment().apply {
            arguments = Bundle()
        }
    }

    override val defaultTitle: String
        get() = getString(IPCStep.WARNING.title)

    override fun onInit() {
        super.onInit()
        tvTitle?.show(getString(IPCStep.WARNING.title))
        requireView().findViewById<TextView>(ResourceIds.tvMessage).show(getString(R.string.ipcstep_warning_description))
        requireView().findViewById<AppCompatTextView>(ResourceIds.tvHint)?.hide()
        requireView().findViewById<ProgressBar>(ResourceIds.progressBar).hide()
        requireView().findViewById<ImageView>(ResourceIds.ivStep).show(R.drawable.warning)
        stepFrame?.showBackOnly()
    }

    override fun next(parameter: Any?): IPCStep {
        // NO_STEP keeps the wizard on this screen, because the warning has no forward step.
        return IPCStep.NO_STEP
    }

    override fun back(): IPCStep {
        return IPCStep.SPECIAL
    }

}
