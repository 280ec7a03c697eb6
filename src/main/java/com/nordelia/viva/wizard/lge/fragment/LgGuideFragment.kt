/*
 * Fragment for the static guide step in the wizard. Back always goes to INTRO and next always goes
 * to LOCATION, with no internal states. onInit fills the title, a message, three notes and the
 * guide image from resources, then enables all buttons.
 */
package com.nordelia.viva.wizard.lge.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.nordelia.viva.R

class LgGuideFragment : LgStepFragment() {

    companion object {
        fun newInstance() =
            LgGuideFragment().apply {
                arguments = Bundle()
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) =
        inflater.inflate(R.layout.fragment_lg_guide, container, false)

    /**
     * back and next pass straight to the fixed step choices below.
     */
    override fun back(): LGStep = backStep()
    override fun next(input: Any?): LGStep = nextStep(input)

    override fun backStep(): LGStep =
        LGStep.INTRO

    override val defaultTitle: String get() = getString(LGStep.GUIDE.title)

    override fun nextStep(input: Any?): LGStep =
        LGStep.LOCATION

    override fun onInit() {
        super.onInit()
        // The title is set here explicitly, in addition to being exposed through defaultTitle.
        tvTitle?.let { show(it, getString(LGStep.GUIDE.title)) }
        requireView().findViewById<TextView>(R.id.tvMessage).run {
            show(this, getString(R.string.lgstep_guide_title))
        }
        requireView().findViewById<TextView>(R.id.tvNote0).run {
            show(this, getString(R.string.lgstep_guide_note_0))
        }
        requireView().findViewById<TextView>(R.id.tvNote1).run {
            show(this, getString(R.string.lgstep_guide_note_1))
        }
        requireView().findViewById<TextView>(R.id.tvNote2).run {
            show(this, getString(R.string.lgstep_guide_note_2))
        }
        requireView().findViewById<ImageView>(R.id.ivStep).run {
            show(this, R.drawable.ic_guide)
        }
        stepFrame?.showAllButtons()
    }
}
