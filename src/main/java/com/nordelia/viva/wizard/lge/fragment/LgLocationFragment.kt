/*
 * Runs the location step of the LG wizard. Each onResume re-checks the fine-location permission
 * and, from API 28, whether device location is on, then moves the fragment to INIT (permission
 * missing), START (location off) or SUCCESS. INIT and START each show a prompt whose link opens
 * the matching system settings screen; returning from that screen resumes the fragment and repeats
 * the check. SUCCESS auto-advances to the soft-AP step, while back from either prompt returns to
 * the guide.
 */
package com.nordelia.viva.wizard.lge.fragment

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.Intent.FLAG_ACTIVITY_NO_HISTORY
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds

class LgLocationFragment : LgStepFragment() {

  companion object {

    @JvmStatic
    fun newInstance(): LgLocationFragment = LgLocationFragment()
  }

  override val defaultTitle: String
    get() = getString(LGStep.LOCATION.title)

  private fun checkGpsActivation() {
    // If the fragment is detached, context is null and no transition happens. Below API 28
    // isLocationEnabled is not available, so location is treated as on and the state goes straight
    // to SUCCESS.
    context?.apply {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        if (!(getSystemService(Context.LOCATION_SERVICE) as LocationManager).isLocationEnabled) {
          transition(State.START)
          return
        }
      }

      transition(State.SUCCESS)
    }
  }

  private fun checkPermission() {
    activity?.apply {
      // Below API 23 permissions are granted at install time, so the permission check is skipped.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
          transition(State.INIT)
          return
        }
      }

      checkGpsActivation()
    }
  }

  override fun back() : LGStep {
    return backStep()
  }

  /**
   * The settings screen is started as a new task kept out of history and recents; onResume runs
   * when the user comes back, and it re-checks the state.
   */
  private fun requestGps() {

    startActivity(
        Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).setFlags(FLAG_ACTIVITY_NEW_TASK)
            .addFlags(FLAG_ACTIVITY_NO_HISTORY)
            .addFlags(FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
    )
  }

  private fun requestPermissions() {

    context?.apply {
      var intent = Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS
      ).setData(Uri.fromParts("package", packageName, null))

      // Fall back to the general settings screen when the app details screen can't be opened
      if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
        intent = Intent(Settings.ACTION_SETTINGS)
      }

      // The label makes this call the fragment's startActivity rather than the Context's, which
      // the apply block would otherwise resolve to.
      this@LgLocationFragment.startActivity(
          intent.setFlags(FLAG_ACTIVITY_NEW_TASK).addFlags(FLAG_ACTIVITY_NO_HISTORY)
              .addFlags(FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
      )
    }
  }

  override fun next(args : Any?) : LGStep {
    return nextStep(args)
  }

  override fun onInit() {
    super.onInit()

    getStepFrame()?.showBackOnly()

    requireView().findViewById<ImageView>(ResourceIds.ivStep).show(R.drawable.location_settings)

    requireView().findViewById<TextView>(ResourceIds.tvMessage)?.show(
        String.format(getString(R.string.step_location_permission), getString(R.string.app_name))
    )

    requireView().findViewById<AppCompatTextView>(ResourceIds.tvSettings)?.apply {
      show(fromHtml(getString(R.string.step_location_open_permissions)))
      // Each onInit and onStarted call replaces this link's text and click listener, so the same
      // view opens either app details or location settings depending on the state.
      setOnClickListener { requestPermissions() }
    }

    requireView().findViewById<ProgressBar>(ResourceIds.progressBar)?.hide()

  }

  override fun onResume() {
    super.onResume()
    checkPermission()
  }

  override fun onStarted() {
    super.onStarted()
    getStepFrame()?.showBackOnly()

    requireView().findViewById<ImageView>(ResourceIds.ivStep).show(R.drawable.location_settings)

    requireView().findViewById<TextView>(ResourceIds.tvMessage)?.show(
        String.format(getString(R.string.step_location_gps), getString(R.string.app_name))
    )

    requireView().findViewById<AppCompatTextView>(ResourceIds.tvSettings)?.apply {
      show(fromHtml(getString(R.string.step_location_open_gps)))
      setOnClickListener { requestGps() }
    }

    requireView().findViewById<ProgressBar>(ResourceIds.progressBar)?.hide()
  }

  override fun onSuccess() {
    super.onSuccess()
    getStepFrame()?.autoNext()
  }

  /**
   * Back leads to the guide only from the two prompt states; in SUCCESS or any other state it
   * returns NO_STEP.
   */
  override fun backStep(): LGStep {

    return when (currentState) {
      State.INIT, State.START -> {
        LGStep.GUIDE
      }
      else -> LGStep.NO_STEP
    }
  }

  /**
   * Only SUCCESS, reached once the permission is granted and location is on, moves on to SOFT_AP.
   */
  override fun nextStep(args: Any?): LGStep {

    return when (currentState) {
      State.SUCCESS -> {
        LGStep.SOFT_AP
      }
      else -> LGStep.NO_STEP
    }
  }
}
