/*
 * Shows the IHD step of the IP camera wizard as a single informational screen. onInit fills the
 * shared title, the description formatted with the app name and the device image, and hides the
 * progress bar and shortcut. There is no forward route: back() always leads to SPECIAL.
 */
package com.nordelia.viva.wizard.ipcamera.fragment

import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.wizard.ipcamera.fragment.IPCStepFragment.IPCStep

class IPCIhdFragment : IPCStepFragment() {

    companion object {
        fun newInstance() = IPCIhdFragment().apply {
            arguments = Bundle()
        }
    }

    override val defaultTitle: String get() = getString(IPCStep.IHD.title)

    // =============================================================
    // Fragment callbacks
    // =============================================================

    override fun back(): IPCStep {
        // Returns SPECIAL whatever the current state.
        return IPCStep.SPECIAL
    }

    override fun next(result: Any?): IPCStep {
        // Returns NO_STEP for any result, so this step never advances.
        return IPCStep.NO_STEP
    }

    override fun onInit() {
        super.onInit()
        tvTitle?.apply {
            show(this, defaultTitle)
        }
        requireView().findViewById<TextView>(ResourceIds.text_1)
            .also {
                // The description string takes the app name as its format argument.
                show(it, String.format(getString(R.string.ipcstep_ihd_desc), getString(R.string.app_name)))
            }
        requireView().findViewById<ProgressBar>(ResourceIds.progressbar).also {
            hide(it)
        }
        requireView().findViewById<ImageView>(ResourceIds.image).also {
            show(it, R.drawable.a218_device)
        }
        requireView().findViewById<AppCompatTextView?>(ResourceIds.shortcut)?.apply {
            hide(this)
        }
        // Only the back button is available here
        stepFrame?.showBackOnly()
    }

}
