/*
 * Drives one step of a permission wizard: it inflates a shared step layout, wires its next, fail,
 * retry and quit buttons, and reshapes that layout for each state the step enters. onInit either
 * jumps straight to SUCCESS when the subclass's shouldSkip returns true, or shows the step's icon,
 * title and description with only the next button, then hands the view to initializeViews.
 * onLoading shows the progress bar and hides the action buttons, and onSuccess advances through
 * autoNext. onFailure swaps the step content for a scrollable failure area that holds the message,
 * retry and quit.
 */
package com.nordelia.viva.wizard.permissions

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView

import androidx.appcompat.widget.AppCompatTextView

import com.nordelia.viva.R
import com.nordelia.viva.wizard.StepFragment
import com.nordelia.viva.wizard.StepFragment.State
import com.nordelia.viva.wizard.StepFragment.Step
import com.nordelia.viva.wizard.StepFrame

abstract class PermissionStepFragment :
	StepFragment(),
	StepFrame {
	/**
	 * Implemented by the host context to hear which step comes next; in this class only quit
	 * reports to it.
	 */
	interface OnPermissionStepListener {
		fun onPermissionStep(step: PermissionStep)
	}

	enum class PermissionStep : Step {
		NO_STEP, LOCATION, LOCATION_BG, BATTERY, AUTO_CALLS, END
	}

	companion object {
		val tags =
			arrayOf(
				"BackgroundLocationFragment",
				"BatteryOptimizationFragment",
				"AutomatedCallsFragment"
			)
	}

	protected var listener: OnPermissionStepListener? = null

	/**
	 * The listener is taken only when the attaching context implements the interface; otherwise it
	 * stays null and quit reports nothing.
	 */
	override fun onAttach(context: Context) {
		if (context is OnPermissionStepListener) {
			listener = context
		}
		super.onAttach(context)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		val view = inflater.inflate(R.layout.fragment_permission_step, container, false)
		// Consume touches so they don't reach views underneath
		view.setOnTouchListener { _, _ -> true }
		tvTitle = view.findViewById<AppCompatTextView>(R.id.tv_title)
		view.findViewById<AppCompatTextView>(R.id.btn_next)?.setOnClickListener { next() }
		view.findViewById<AppCompatTextView>(R.id.btn_fail)?.setOnClickListener { fail() }
		view.findViewById<AppCompatTextView>(R.id.btn_retry)?.setOnClickListener { retry() }
		view.findViewById<AppCompatTextView>(R.id.btn_quit)?.setOnClickListener { quit() }
		return view
	}

	override fun onInit() {
		super.onInit()
		// When shouldSkip returns true the views are left untouched and the step goes straight to
		// SUCCESS, which through onSuccess and autoNext calls next() at once.
		if (shouldSkip()) {
			transition(State.SUCCESS)
		} else {
			showNextOnly()
			view?.let { view ->
				arrayOf(
					view.findViewById<ImageView>(R.id.iv_status_icon),
					view.findViewById<AppCompatTextView>(R.id.tv_step_title),
					view.findViewById<AppCompatTextView>(R.id.tv_step_description)
				).forEach { it?.show() }
				// Undoes what onLoading and onFailure may have hidden or shown, so the step looks
				// the same however it re-enters this state.
				view.findViewById<ScrollView>(R.id.fail_step_scrollview_id)?.hide()
				view.findViewById<ProgressBar>(R.id.progressBar)?.hide()
				view.findViewById<AppCompatTextView>(R.id.btn_fail)?.isEnabled = true
				// The non-null assertion means the layout must contain btn_next, or this throws.
				view.findViewById<AppCompatTextView>(R.id.btn_next)!!.isEnabled = true
				initializeViews(view)
			}
		}
	}

	override fun onLoading() {
		showNextOnly()
		view?.let { view ->
			arrayOf(
				view.findViewById<ImageView>(R.id.iv_status_icon),
				view.findViewById<AppCompatTextView>(R.id.tv_step_description),
				view.findViewById<AppCompatTextView>(R.id.tv_step_title),
				view.findViewById<ProgressBar>(R.id.progressBar)
			).forEach { it?.show() }
			// Hiding next and fail means neither can be pressed while the progress bar shows.
			arrayOf(
				view.findViewById<ScrollView>(R.id.fail_step_scrollview_id),
				view.findViewById<AppCompatTextView>(R.id.btn_fail),
				view.findViewById<AppCompatTextView>(R.id.btn_next)
			).forEach { it?.hide() }
		}
	}

	override fun onSuccess() {
		super.onSuccess()
		autoNext()
	}

	override fun onFailure(message: String) {
		super.onFailure(message)
		showAllButtons()
		view?.let { view ->
			arrayOf(
				view.findViewById<ImageView>(R.id.iv_status_icon),
				view.findViewById<AppCompatTextView>(R.id.tv_step_title),
				view.findViewById<AppCompatTextView>(R.id.tv_step_description),
				view.findViewById<AppCompatTextView>(R.id.btn_fail),
				view.findViewById<ProgressBar>(R.id.progressBar)
			).forEach { it?.hide() }
			// The failure area replaces the step content, and the message goes to the alert
			// description inside ll_alert_container; showAllButtons has already hidden next, so
			// only retry and quit remain.
			view.findViewById<ScrollView>(R.id.fail_step_scrollview_id)?.show()
			view.findViewById<LinearLayout>(R.id.ll_alert_container)?.let { alertContainer ->
				alertContainer.findViewById<BulletpointTextView>(R.id.tvAlertDescription)?.show(
					message
				)
			}
		}
	}

	override fun autoNext() {
		next()
	}

	override fun showTitle(title: String) {
		tvTitle?.text = ""
	}

	override fun hideAllButtons(show: Boolean) {
	}

	override fun showNextOnly(show: Boolean) {
		view?.let { view ->
			view.findViewById<AppCompatTextView>(R.id.btn_next)?.show()
			view.findViewById<AppCompatTextView>(R.id.btn_retry)?.hide()
			view.findViewById<AppCompatTextView>(R.id.btn_quit)?.hide()
		}
	}

	override fun showAllButtons(show: Boolean) {
		view?.let { view ->
			view.findViewById<AppCompatTextView>(R.id.btn_next)?.hide()
			view.findViewById<AppCompatTextView>(R.id.btn_retry)?.show()
			view.findViewById<AppCompatTextView>(R.id.btn_quit)?.show()
		}
	}

	override fun showBackOnly() {
	}

	override fun back(): Step = PermissionStep.NO_STEP

	/**
	 * Retry reports no step change; it only moves this step to UNEXPECTED and leaves further
	 * handling to transition.
	 */
	override fun retry(): Step {
		transition(State.UNEXPECTED)
		return PermissionStep.NO_STEP
	}

	/**
	 * Quit always yields END and passes it to the listener, if any, before returning it.
	 */
	override fun quit(): Step {
		val step = PermissionStep.END
		listener?.onPermissionStep(step)
		return step
	}

	open fun fail() {
	}

	abstract fun shouldSkip(): Boolean
	abstract fun initializeViews(view: View)
}
