/*
 * Runs the intro step of the LG wizard as a small state machine. The first next() moves INIT to
 * LOADING and starts a background auth check through LgRepository. The result of that check picks
 * the following step and moves the fragment to SUCCESS or FAILURE. The onInit, onLoading and
 * onFailure hooks redraw the message, image, progress bar, settings link and frame buttons, and
 * tapping the settings link moves to START, which auto-advances to the login step.
 */
package com.nordelia.viva.wizard.lge.fragment

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import app.api.ApiException
import app.util.AppCoroutines

import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.lge.LgRepository

class LgIntroFragment : LgStepFragment() {

  /**
   * The step chosen by the auth check, which nextStep returns only in SUCCESS; it stays NO_STEP
   * until a check finishes and is reset to NO_STEP after a failure.
   */
  private var step : LGStep = LGStep.NO_STEP

  companion object {

    fun newInstance(): LgIntroFragment = LgIntroFragment().apply {
      arguments = Bundle()
    }
  }

  override val defaultTitle: String
    get() = getString(LGStep.INTRO.title)

  override fun back() : LGStep {
    return backStep()
  }

  override fun next(args : Any?) : LGStep {
    return nextStep(args)
  }

  /**
   * In FAILURE, back resets the fragment to INIT and returns NO_STEP, so the wizard stays here for
   * a retry; in every other state it returns SPECIAL.
   */
  override fun backStep() : LGStep {

    return when (currentState) {
      State.FAILURE -> {
        transition(State.INIT)
        LGStep.NO_STEP
      }
      else -> LGStep.SPECIAL
    }
  }

  /**
   * LOADING and FAILURE fall to the else branch, so next does nothing while the check runs or
   * after it has failed.
   */
  override fun nextStep(args : Any?) : LGStep {

    return when (currentState) {
      State.INIT -> {
        load()
        LGStep.NO_STEP
      }
      State.START -> {
        LGStep.LOGIN
      }

      State.SUCCESS -> {
        step
      }
      else -> LGStep.NO_STEP
    }
  }

  override fun onInit() {
    super.onInit()

    getTvTitle()?.show(getString(LGStep.INTRO.title))

    requireView().findViewById<TextView>(ResourceIds.tvMessage).show(getString(R.string.lgstep_intro_welcome))

    requireView().findViewById<AppCompatTextView>(ResourceIds.tvSettings)?.show(
        fromHtml("<u>${getString(R.string.lgstep_intro_change_account)}</u>")
    )

    requireView().findViewById<ProgressBar>(ResourceIds.progressBar).hide()

    requireView().findViewById<ImageView>(ResourceIds.ivStep).show(R.drawable.ac_device)

    getStepFrame()?.showAllButtons()
  }

  override fun onLoading() {
    super.onLoading()
    requireView().findViewById<ImageView>(ResourceIds.ivStep).hide()
    requireView().findViewById<TextView>(ResourceIds.tvMessage).show(getString(R.string.lgstep_please_wait))
    requireView().findViewById<AppCompatTextView>(ResourceIds.tvSettings)?.hide()
    requireView().findViewById<ProgressBar>(ResourceIds.progressBar).show()

    getStepFrame()?.hideAllButtons()
  }

  override fun onFailure(message : String) {
    super.onFailure(message)
    getTvTitle()?.show(getString(LGStep.INTRO.title))
    requireView().findViewById<TextView>(ResourceIds.tvMessage).show(message)
    requireView().findViewById<AppCompatTextView>(ResourceIds.tvSettings)?.hide()
    requireView().findViewById<ImageView>(ResourceIds.ivStep).hide()
    requireView().findViewById<ProgressBar>(ResourceIds.progressBar).hide()

    getStepFrame()?.showBackOnly()
  }

  override fun onStarted() {
    super.onStarted()
    getStepFrame()?.autoNext()
  }

  override fun onViewCreated(
    view : View,
    savedInstanceState : Bundle?
  ) {
    super.onViewCreated(view, savedInstanceState)

    view.findViewById<AppCompatTextView>(ResourceIds.tvSettings)?.setOnClickListener {
      transition(State.START)
    }
  }

  private fun checkToken() {
    startTimer()

    AppCoroutines.launch {
      try {
        val api = LgRepository()

        val token = api.checkLgAuth()

        // When isCallbackRequired() is false, nothing is stored and no transition is made, though
        // the timer is still snoozed.
        if (isCallbackRequired()) {
          // Already logged in to LG: go on to the guide, otherwise ask for login
          step = if (token.loggedIn) {
            LGStep.GUIDE
          } else {
            LGStep.LOGIN
          }

          transition(State.SUCCESS)

          // autoNext is posted to the UI thread because this code runs inside the launched
          // coroutine; with the state now SUCCESS, nextStep returns the stored step.
          activity?.runOnUiThread {
            getStepFrame()?.autoNext()
          }
        }
      } catch (he : ApiException) {
        // Only ApiException is caught here; clearing step keeps a stale GUIDE or LOGIN from being
        // returned later.
        step = LGStep.NO_STEP
        transition(State.FAILURE)
      } finally {
        // Runs after both success and failure, pairing with the startTimer call made before the
        // launch.
        snoozeTimer()
      }
    }
  }

  private fun load() {
    transition(State.LOADING)
    checkToken()
  }
}
