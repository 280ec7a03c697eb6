/*
 * Runs the battery-optimization step of a permission wizard and then hands control to the
 * AUTO_CALLS step. When INIT is entered, it picks two entries from the OEM intent list that
 * BatteryOptimizationUtil builds on attach: one that resolves and would open settings
 * (retryIntent), and the first one that resolves at all (optimizationIntent). Entering LOADING or
 * UNEXPECTED launches one of these intents. Later, onResume or onActivityResult moves the step to
 * SUCCESS or FAILURE. A counter stored in the "permissionScreens" preferences goes up on each
 * fail() and decides whether the step quits at once or offers a don't-show-again button.
 */
package com.nordelia.viva.wizard.permissions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.wizard.runMain

class BatteryOptimizationFragment : PermissionStepFragment() {
    /**
     * Created in onAttach, so it is null before attach, and shouldSkip then returns true.
     */
    private var utils: BatteryOptimizationUtil? = null
    /**
     * Launched on UNEXPECTED in preference to optimizationIntent. Its retryMessage and buttonText
     * fill the failure alert.
     */
    private var retryIntent: BatteryOptimizationUtil.OptimizationIntent? = null
    /**
     * Launched on LOADING. It also supplies the texts in initializeViews and is the fallback
     * wherever retryIntent is null.
     */
    private var optimizationIntent: BatteryOptimizationUtil.OptimizationIntent? = null

    /**
     * Returns true below M, and also when no context is attached, so in those cases callers treat
     * the optimization as already disabled.
     */
    private fun isIgnoringBatteryOptimizations(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context?.let {
                return BatteryOptimizationUtil.isIgnoringBatteryOptimizations(it)
            }
        }
        return true
    }

    private fun prepareIntents() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        // Returns early when utils is not set yet. The two searches below can pick the same entry
        // if the first resolving intent would also open settings. optimizationIntent is only
        // assigned when a match exists, so any earlier value survives an empty result.
        val intents = utils?.getRelevantIntentsForManufacturer() ?: return

        // Find the first intent on the manufacturer-specific OEM list that would open up settings
        // and also resolves into an actual Activity to open.
        retryIntent = intents.firstOrNull { intent ->
            intent.wouldOpenSettings() && requireContext().packageManager.resolveActivity(
                    intent.intent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )
                    ?.let { true } == true
        }

        // Find the first intent on the manufacturer-specific OEM list that resolves into an
        // actual Activity to open.
        intents.firstOrNull { intent ->
            requireContext().packageManager.resolveActivity(
                intent.intent,
                PackageManager.MATCH_DEFAULT_ONLY
            )?.let { true } == true
        }?.let { optimizationIntent = it }
    }

    /**
     * Returns 0 when there is no activity or the key is absent. For example, the first fail()
     * writes 1, so the next view shows the button. A second fail() writes 2, and after that
     * initializeViews quits straight away.
     */
    private fun neverAskAgainFlag(): Int = activity?.getSharedPreferences("permissionScreens", AppCompatActivity.MODE_PRIVATE)
        ?.getInt("neverAskLocationAgain", 0) ?: 0

    override val defaultTitle: String
        get() = getString(R.string.battery_opt_title)

    /**
     * For LOADING and UNEXPECTED, super.transition runs before applyIntent because applyIntent
     * branches on currentState. For INIT, the intents are prepared before super.transition.
     */
    override fun transition(state: State, title: String, customMessage: String?) {
        when (state) {
            State.LOADING,
            State.UNEXPECTED -> {
                super.transition(state, title, customMessage)
                applyIntent()
            }
            State.INIT -> {
                prepareIntents()
                super.transition(state, title, customMessage)
            }
            else -> super.transition(state, title, customMessage)
        }
    }

    /**
     * Acts only in LOADING or UNEXPECTED and does nothing when the chosen intent is null.
     */
    private fun applyIntent() {
        when (currentState) {
            State.LOADING -> {
                optimizationIntent?.applyIntent(requireActivity())
            }
            State.UNEXPECTED -> {
                // Prefer the intent that opens the settings screen; retryIntent is null if the
                // OEM intent list has none, in which case the optimization intent is used again.
                val intent = retryIntent ?: optimizationIntent
                intent?.applyIntent(requireActivity())
            }
            else -> return
        }
    }

    override fun initializeViews(parent: View) {
        // With a counter of 0, only the step content is shown. A value of 1 adds the button, and 2
        // or more skips the step.
        val neverCheckForLocation = neverAskAgainFlag() >= 2
        val showNeverAskAgainCheckbox = neverAskAgainFlag() == 1

        if (neverCheckForLocation) {
            quit()
        } else {
            // If optimizationIntent is null, the views are left as they are.
            optimizationIntent?.let {
                if (it.wouldOpenSettings()) {
                    // An intent that would open settings goes straight to the failure alert
                    // instead of the step content.
                    fail()
                } else {
                    parent.findViewById<ImageView>(ResourceIds.stepImage)
                        .setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.battery_optimization))

                    parent.findViewById<AppCompatTextView>(ResourceIds.stepTitle).text = it.title
                    parent.findViewById<AppCompatTextView>(ResourceIds.stepMessage).text = it.message
                    parent.findViewById<AppCompatTextView>(ResourceIds.actionButton).text = it.buttonText

                    if (showNeverAskAgainCheckbox) {
                        parent.findViewById<TextView?>(ResourceIds.neverAskAgainButton)?.text =
                            getString(R.string.general_dont_show_me_again)

                        // Storing Int.MAX_VALUE makes the ">= 2" check quit on every later visit.
                        parent.findViewById<TextView?>(ResourceIds.neverAskAgainButton)?.setOnClickListener {
                            activity?.getSharedPreferences(
                                "permissionScreens",
                                AppCompatActivity.MODE_PRIVATE
                            )?.edit()?.putInt("neverAskLocationAgain", Int.MAX_VALUE)?.apply()
                            quit()
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the alert from retryIntent, or from optimizationIntent when retryIntent is null. The
     * app name is formatted into the retryMessage placeholder, and the message is empty when
     * neither intent exists.
     */
    override fun onFailure(message: String) {
        super.onFailure(message)

        view?.findViewById<TextView>(ResourceIds.alertTitle)?.text = getString(
            R.string.battery_opt_alert_title
        )

        view?.findViewById<TextView>(ResourceIds.alertMessage)?.text =
            String.format(
                (retryIntent ?: optimizationIntent)?.retryMessage ?: "",
                getString(R.string.app_name)
            )

        view?.findViewById<TextView>(ResourceIds.alertButton)
            ?.text = (retryIntent ?: optimizationIntent)?.buttonText
    }

    override fun onResume() {
        super.onResume()
        // Only UNEXPECTED is checked, because that is the state in which a settings screen was
        // launched.
        when (currentState) {
            State.UNEXPECTED -> {
                // When coming back from the settings screen, check whether the user disabled
                // battery optimization and move to success if so.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isIgnoringBatteryOptimizations()) {
                    transition(State.SUCCESS)
                }
            }

            else -> return
        }
    }

    /**
     * In INIT, moving to LOADING launches the optimization intent and keeps the wizard on this
     * step by returning NO_STEP. Every other state notifies the listener and returns AUTO_CALLS.
     */
    override fun next(data: Any?): Step {
        return when (currentState) {
            State.INIT -> {
                transition(State.LOADING)
                PermissionStep.NO_STEP
            }
            State.SUCCESS, State.FAILURE -> {
                listener?.onPermissionStep(PermissionStep.AUTO_CALLS)
                PermissionStep.AUTO_CALLS
            }
            else -> {
                listener?.onPermissionStep(PermissionStep.AUTO_CALLS)
                PermissionStep.AUTO_CALLS
            }
        }
    }

    override fun fail() {
        // Only the transition is wrapped in runMain; the counter write below runs directly on the
        // calling thread.
        runMain {
            transition(
                State.FAILURE,
                customMessage = getString(R.string.battery_opt_alert_description)
            )
        }

        // Raises the stored counter by one, for example from 0 to 1.
        activity?.getSharedPreferences(
            "permissionScreens",
            AppCompatActivity.MODE_PRIVATE
        )?.edit()?.putInt(
            "neverAskLocationAgain",
            neverAskAgainFlag() + 1
        )?.apply()
    }

    override fun quit(): Step {
        listener?.onPermissionStep(PermissionStep.AUTO_CALLS)
        return PermissionStep.AUTO_CALLS
    }

    /**
     * Skips when any one of these holds: the SDK is below M, utils is not attached, the
     * optimization is already ignored, or no OEM intent resolved.
     */
    override fun shouldSkip(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                utils == null ||
                isIgnoringBatteryOptimizations() ||
                optimizationIntent == null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Only results for request code 47735 are handled. RESULT_OK means success; any other
            // code shows the failure alert.
            47735 -> {
                when (resultCode) {
                    AppCompatActivity.RESULT_OK -> transition(State.SUCCESS)
                    else -> transition(
                        State.FAILURE,
                        customMessage = getString(R.string.battery_opt_alert_description)
                    )
                }
            }

            else -> return
        }
    }

    companion object {
        const val TAG = "BatteryOptimizationFragment"

        @JvmStatic
        fun newInstance(): BatteryOptimizationFragment {
            return BatteryOptimizationFragment()
        }
    }

    /**
     * utils is built before super.onAttach, so it exists for everything that runs after attaching.
     */
    override fun onAttach(context: Context) {
        utils = BatteryOptimizationUtil(context)
        super.onAttach(context)
    }
}
