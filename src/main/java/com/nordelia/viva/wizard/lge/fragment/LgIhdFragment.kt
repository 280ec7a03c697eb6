/*
 * Fragment for a single-screen wizard step that shows a message and a device image. Only next is
 * offered, and it always leads to SPECIAL. Back returns NO_STEP.
 */
package com.nordelia.viva.wizard.lge.fragment

import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.nordelia.viva.R

class LgIhdFragment : LgStepFragment() {

    companion object {
        /**
         * Unlike the other step fragments, this one is created without an arguments Bundle.
         */
        fun newInstance() = LgIhdFragment()
    }

    override fun back(): LGStep = backStep()
    override fun next(input: Any?): LGStep = nextStep(input)

    override fun backStep(): LGStep = LGStep.NO_STEP

    override fun nextStep(input: Any?): LGStep =
        LGStep.SPECIAL

    override fun onInit() {
        super.onInit()
        tvTitle?.let {
            show(it, getString(LGStep.IHD.title))
        }
        requireView().findViewById<TextView>(R.id.tvMessage).run {
            show(this, getString(R.string.lgstep_ihd_message))
        }
        requireView().findViewById<ProgressBar>(R.id.progressBar).run {
            hide(this)
        }
        requireView().findViewById<ImageView>(R.id.ivStep).run {
            show(this, R.drawable.ac_device)
        }
        // Only the next button is shown, which fits backStep returning NO_STEP.
        stepFrame?.showNextOnly()
    }

    override val defaultTitle: String get() = getString(LGStep.IHD.title)
}
