/*
 * Shows a wizard one step at a time inside a fragment, keeping the position in wizard.steps as
 * index. onViewCreated binds the views and calls start, and start renders the step at index
 * through showCurrent. showCurrent sets the buttons, the title (through the host, which must
 * implement RulesEngineDescription), the body, the labels and the image. Moves go through getStep,
 * which passes over steps marked skip and restores index when it runs off either end. Running off
 * the end, or skip, pops the fragment and calls wizard.done; running off the start calls
 * wizard.out or pops.
 */
package com.nordelia.viva.wizard

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.nordelia.viva.R
import com.nordelia.viva.models.Wizard
import com.nordelia.viva.models.WizardSteps
import logging.Logger2
import app.rules.RulesEngineDescription
import app.util.AppUtils as PreferenceUtils
import java.io.IOException
import java.io.InputStream

class WizardFragment : Fragment() {
    /**
     * Position in wizard.steps of the step on screen; only getStep and go move it, and start never
     * resets it.
     */
    private var index = 0
    /**
     * While true, nextPage returns without moving; back only logs it and carries on.
     */
    private var navigating = false
    private lateinit var image: ImageView
    private lateinit var body: TextView
    private lateinit var backButton: Button
    private lateinit var centerButton: Button
    private lateinit var actionButton: Button
    private lateinit var nextButton: Button
    private lateinit var skipButton: TextView
    /**
     * While true, back leaves the step as it is unless the current step has a poll; nextPage only
     * logs it.
     */
    private var actionInProgress = false

    /**
     * Must be set, directly or through start, before the view is created, since most methods
     * dereference it with !!.
     */
    var wizard: Wizard? = null

    fun back(siblings: Int) {
        if (navigating) {
            Logger2.log("Attempting to go back before the last finished", TAG)
        }

        if (actionInProgress) {
            Logger2.log("Wizard: back: stopping progress", TAG)
        }

        // Read before getStep moves index, so bottom below refers to the step being left.
        val step = wizard!!.steps[index] as WizardSteps
        if (actionInProgress && step.poll == null) {
            // Do nothing
        } else {
            // On null, index stays where it was and the wizard is exited instead of showing an
            // earlier step.
            if (getStep(-1) != null) {
                if (step.bottom == true) {
                    wizard!!.onboardingSkipped = false
                }
                showCurrent()
            } else {
                Logger2.log("Wizard: back: calling custom back function", TAG)
                // The elvis branch runs when out is null or its call yields null, and the fragment
                // then pops itself off the back stack.
                wizard!!.out?.invoke() ?: run { parentFragmentManager.popBackStack() }
            }
        }
    }

    fun closeWizard() {
        wizard!!.out?.invoke() ?: run { parentFragmentManager.popBackStack() }
    }

    // Moves the index by the given offset until a step that is not skipped is found
    fun getStep(siblings: Int): WizardSteps? {
        // Example with four steps and index 1: if step 2 has skip set, getStep(1) lands on 3; if 3
        // is also skipped, index 4 is out of range, so index goes back to 1 and null is returned.
        var step: WizardSteps
        val start = index
        do {
            index += siblings
            if (index < 0 || index >= wizard!!.steps.size) {
                index = start
                return null
            }
            step = wizard!!.steps[index] as WizardSteps
        } while (step.skip != null || index <= -1)
        return step
    }

    /**
     * Finds the step whose numeric key equals page, then backs index up by one so that getStep(1)
     * in nextPage lands on it, or on the next unskipped step. Integer.parseInt throws
     * NumberFormatException on a non-numeric key met before the match. With no match, index moves
     * back one and then forward again from where it was.
     */
    fun go(page: Int) {
        for (i in 0 until wizard!!.steps.size) {
            if (Integer.parseInt((wizard!!.steps[i] as WizardSteps).key) == page) {
                index = i
                break
            }
        }
        index--
        nextPage()
    }

    fun nextPage() {
        Logger2.log("Wizard next: callback", TAG)
        if (navigating) {
            Logger2.log("Attempting to go next before the last finished", TAG)
            return
        }
        if (actionInProgress) {
            Logger2.log("Wizard: next: stopping progress", TAG)
        }
        // No further unskipped step: index is unchanged, and the wizard closes only when done is
        // set; otherwise the last step stays on screen.
        if (getStep(1) == null) {
            // Done with the wizard
            if (wizard!!.done != null) {
                // popBackStack only queues the pop, so done runs before the fragment is actually
                // removed.
                parentFragmentManager.popBackStack()
                wizard!!.done?.invoke()
            }
        } else {
            showCurrent()
        }
    }

    /**
     * Set in onAttach from the host context; showCurrent uses it to set the title.
     */
    lateinit var mRulesEngineListener: RulesEngineDescription

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host context has to implement RulesEngineDescription, or attaching fails with
        // ClassCastException.
        if (context is RulesEngineDescription) {
            mRulesEngineListener = context
        } else {
            throw ClassCastException("$context must implement RulesEngineDescription")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        image = view.findViewById(R.id.wizard_image)
        body = view.findViewById(R.id.wizard_body)
        backButton = view.findViewById(R.id.wizard_back_button)
        centerButton = view.findViewById(R.id.wizard_center_button)
        actionButton = view.findViewById(R.id.wizard_action_button)
        nextButton = view.findViewById(R.id.wizard_next_button)
        skipButton = view.findViewById(R.id.wizard_skip_button)

        // Next, action and center all go through updateFunctionButton, so a step's primaryAction
        // replaces the plain advance for each of them.
        nextButton.setOnClickListener { updateFunctionButton() }
        backButton.setOnClickListener { back(-1) }
        actionButton.setOnClickListener { updateFunctionButton() }
        centerButton.setOnClickListener { updateFunctionButton() }
        skipButton.setOnClickListener { skip() }
        start(wizard!!, null)
    }

    fun showCurrent() {
        Logger2.log("Wizard: step $index", TAG)

        updateButton()
        val step = wizard!!.steps[index] as WizardSteps
        // Prefix for resource names: wizard key intro and step key 2 give intro.2., then
        // intro.2.title and intro.2.body.
        val s = "${wizard!!.key}.${step.key}."

        if (step.title != null) {
            mRulesEngineListener.setTitle(step.title)
        } else {
            // getIdentifier returns 0 for a missing name, and getString(0) then throws
            // Resources.NotFoundException.
            val id = requireContext().resources.getIdentifier(
                s + "title", "string", requireContext().packageName
            )
            mRulesEngineListener.setTitle(requireContext().getString(id))
        }

        if (step.body != null) {
            body.text = step.body
        } else {
            val id = requireContext().resources.getIdentifier(
                s + "body", "string", requireContext().packageName
            )
            body.text = requireContext().getString(id)
        }

        // Both primary buttons get the same label; updateButton decides which one is visible.
        if (step.primaryLabel != null) {
            centerButton.text = step.primaryLabel
            actionButton.text = step.primaryLabel
        } else {
            centerButton.text = getString(R.string.general_next)
            actionButton.text = getString(R.string.general_next)
        }

        updateImage(step.img)
    }

    /**
     * Stores true under the preference wizard.<key>, e.g. wizard.intro, then closes like finishing
     * the last step; with no done callback only the preference is written.
     */
    public fun skip() {
        val key = "wizard." + wizard!!.key
        PreferenceUtils.setBoolPref(context, key, true)
        if (wizard!!.done != null) {
            parentFragmentManager.popBackStack()
            wizard!!.done?.invoke()
        }
    }

    /**
     * The index parameter only decides whether to render: null shows the step at the field index,
     * any other value shows nothing and leaves index alone.
     */
    fun start(wiz: Wizard, index: Int?) {
        this.wizard = wiz
        actionInProgress = false
        navigating = false
        if (index == null) {
            // start the wizard at the first page
            showCurrent()
        }
    }

    /**
     * First step: only center and skip are shown. A middle step without primaryLabel shows next
     * and back, and the last step with primaryLabel shows back and action. Any other case keeps
     * the visibility left by the previous step.
     */
    fun updateButton() {
        if (index == 0) {
            nextButton.visibility = View.GONE
            backButton.visibility = View.GONE
            actionButton.visibility = View.GONE
            centerButton.visibility = View.VISIBLE
            skipButton.visibility = View.VISIBLE
        } else {
            if (index + 1 != wizard!!.steps.size &&
                (wizard!!.steps[index] as WizardSteps).primaryLabel == null
            ) {
                nextButton.visibility = View.VISIBLE
                backButton.visibility = View.VISIBLE
                actionButton.visibility = View.GONE
                centerButton.visibility = View.GONE
                skipButton.visibility = View.GONE
            } else if (index + 1 == wizard!!.steps.size &&
                (wizard!!.steps[index] as WizardSteps).primaryLabel != null
            ) {
                nextButton.visibility = View.GONE
                backButton.visibility = View.VISIBLE
                actionButton.visibility = View.VISIBLE
                centerButton.visibility = View.GONE
                skipButton.visibility = View.GONE
            }
        }


    }

    /**
     * The step's primaryAction takes over if set; otherwise the wizard advances.
     */
    fun updateFunctionButton() {
        val step = wizard!!.steps[index] as WizardSteps
        if (step.primaryAction != null) {
            step.primaryAction?.invoke()
        } else {
            nextPage()
        }
    }

    /**
     * path is first tried as an asset file; if no such asset exists, it is used as a drawable
     * resource name.
     */
    fun updateImage(path: String) {
        val exists = checkPathIfExist(path)
        if (exists) {
            var stream: InputStream? = null

            // A read failure is ignored and the previous image stays; finally closes the stream
            // either way.
            try {
                stream = requireContext().assets.open(path)
                val d = Drawable.createFromStream(stream, null)
                image.setImageDrawable(d)
            } catch (ioe: IOException) {
            } finally {
                stream?.close()
            }
        } else {
            val id = requireContext().resources.getIdentifier(
                path, "drawable", requireContext().packageName
            )
            image.setImageResource(id)
        }
    }

    /**
     * Opens and at once closes the asset; any IOException, a missing file included, counts as
     * absent.
     */
    fun checkPathIfExist(path: String): Boolean {
        return try {
            requireContext().assets.open(path).close()
            true
        } catch (e: IOException) {
            false
        }
    }

    companion object {
        val TAG = "wizardFragment"
        /**
         * Returns a bare fragment; wizard has to be assigned before its view is created.
         */
        fun newInstance() = WizardFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_wizard, container, false)
    }
}
