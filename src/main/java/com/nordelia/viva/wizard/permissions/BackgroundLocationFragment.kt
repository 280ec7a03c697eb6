/*
 * Runs one wizard step that asks for the location permissions passed in through its arguments,
 * then tells a listener which permission step comes next. Control moves through transition():
 * next() in INIT goes to LOADING, which starts the system request, and onRequestPermissionsResult
 * then moves the step to SUCCESS or to FAILURE. In UNEXPECTED the step opens the app's settings
 * page, and onResume checks the grants again when the user comes back. A decline counter stored
 * under "neverAskLocationAgain" in the "permissionScreens" preferences controls what
 * initializeViews shows. Instances must come from newInstance, because args() force-unwraps the
 * "permissions" array.
 */
package com.nordelia.viva.wizard.permissions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.nordelia.viva.R
import com.nordelia.viva.wizard.StepFragment
import com.nordelia.viva.wizard.runMain

class BackgroundLocationFragment : PermissionStepFragment() {

    /**
     * Request code 1 must match the only case that onRequestPermissionsResult handles, and the
     * answer arrives there later.
     */
    private fun askForPermission() {
        ActivityCompat.requestPermissions(
            requireActivity(), requireArguments().getStringArray("permissions")!!,
            1
        )
    }

    /**
     * Throws if the fragment has no arguments or no "permissions" array, so the step needs
     * newInstance.
     */
    private fun args(): Array<String> =
        requireArguments().getStringArray("permissions")!!

    // Number of declined requests; Int.MAX_VALUE once the user chose "don't show me again".
    private fun neverAskAgainFlag() =
        activity?.getSharedPreferences("permissionScreens", Context.MODE_PRIVATE)?.getInt("neverAskLocationAgain", 0) ?: 0

    /**
     * Runs the failure transition first, then adds one to the stored counter when remember is
     * true. For example, 0 becomes 1, so the next setup offers "don't show me again". Then 1
     * becomes 2, so the next setup quits at once.
     */
    private fun fail(remember: Boolean) {
        fail()
        if (remember) {
            activity?.getSharedPreferences("permissionScreens", Context.MODE_PRIVATE)?.edit()?.putInt("neverAskLocationAgain", neverAskAgainFlag() + 1)?.apply()
        }
    }

    /**
     * Uses bg_location_alert_desc when fine location was requested and is still not granted, and
     * otherwise uses the no-background text.
     */
    override fun fail() {
        runMain {
            transition(
                StepFragment.State.FAILURE, message = if (args().contains(
                        android.Manifest.permission.ACCESS_FINE_LOCATION) && ContextCompat.checkSelfPermission(requireActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) getString(
                    R.string.bg_location_alert_desc
                ) else getString(R.string.bg_location_alert_desc_no_bg)
            )
        }
    }

    /**
     * Only on API 30 and later, and only when background location is the single requested
     * permission, because on those versions it has to be asked for apart from foreground location.
     */
    private fun isBackgroundLocationOnly() = Build.VERSION.SDK_INT >= 30 && android.Manifest.permission.ACCESS_BACKGROUND_LOCATION in args() && args().size == 1

    private fun isForegroundLocationOnly() = Build.VERSION.SDK_INT >= 30 && android.Manifest.permission.ACCESS_FINE_LOCATION in args() && args().size == 1

    /**
     * A foreground-only grant leads to LOCATION_BG so that background location can be asked for
     * next. Every other success leads to BATTERY.
     */
    private fun nextStepAfterSuccess(): PermissionStepFragment.PermissionStep =
        if (isForegroundLocationOnly()) PermissionStepFragment.PermissionStep.LOCATION_BG else PermissionStepFragment.PermissionStep.BATTERY

    /**
     * Below API 23 each permission counts as granted. An empty array also skips the step. A null
     * activity makes the check non-granted, so the step is not skipped.
     */
    override fun shouldSkip(): Boolean {
        return args().isEmpty() || args().all { permission -> Build.VERSION.SDK_INT < 23 || activity?.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED }
    }

    override fun transition(
        state: StepFragment.State,
        title: String,
        message: String?
    ) {
        // LOADING starts the permission request before the base class handles the state.
        when (state) {
            State.LOADING -> {
                askForPermission()
                super.transition(state, title, message)
            }
            State.UNEXPECTED -> {
                // Opens this app's details page in Settings. If no activity can resolve it, the
                // step falls back to the general Settings screen, in a new task that is kept out
                // of history and recents.
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                    Uri.fromParts("package", context?.packageName, null))
                context?.let {
                    startActivity((if (it.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) intent else Intent(
                        Settings.ACTION_SETTINGS)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY).addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS))
                }
                super.transition(state, title, message)
            }
            else -> super.transition(state, title, message)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Results with any request code other than 1 are ignored.
        when (requestCode) {
            1 -> when {
                // Each requested permission must appear in the result and be granted. A permission
                // missing from the arrays, as in an interrupted request that returns empty arrays,
                // counts as denied.
                args().all {
                    (it in permissions) && grantResults[permissions.indexOf(it)]==PackageManager.PERMISSION_GRANTED
                } -> {
                    transition(StepFragment.State.SUCCESS)
                }
                else -> when {
                    // A fine-location grant and any other denial both take fail(true), so each one
                    // adds to the decline counter.
                    android.Manifest.permission.ACCESS_FINE_LOCATION in permissions && grantResults[permissions.indexOf(
                        android.Manifest.permission.ACCESS_FINE_LOCATION)]==PackageManager.PERMISSION_GRANTED -> {
                        fail(true)
                    }
                    else -> fail(true)
                }
            }
        }
    }

    /**
     * The Settings screen sends back no result callback, so the grants are checked directly when
     * the user returns to UNEXPECTED.
     */
    override fun onResume() {
        super.onResume()
        if (currentState == StepFragment.State.UNEXPECTED) {
            when {
                args().all {
                    ContextCompat.checkSelfPermission(requireActivity(), it)==PackageManager.PERMISSION_GRANTED
                } -> {
                    transition(StepFragment.State.SUCCESS)
                }
                else -> {
                    // fail(false) leaves the counter unchanged. The next transition gives a
                    // message chosen by isBackgroundLocationOnly instead.
                    fail(false)
                    transition(
                        StepFragment.State.FAILURE,
                        message = if (isBackgroundLocationOnly()) getString(R.string.bg_location_alert_desc_no_bg) else getString(
                            R.string.bg_location_alert_desc
                        )
                    )
                }
            }
        }
    }

    /**
     * In INIT this starts the request and returns NO_STEP, so the wizard stays on this screen.
     * SUCCESS and FAILURE tell the listener about the chosen step and return it.
     */
    override fun next(data: Any?): StepFragment.Step =
        when(currentState) {
            StepFragment.State.INIT -> {
                transition(StepFragment.State.LOADING)
                PermissionStepFragment.PermissionStep.NO_STEP
            }
            StepFragment.State.SUCCESS -> nextStepAfterSuccess().apply {
                listener?.onPermissionStep(this)
            }
            StepFragment.State.FAILURE -> PermissionStepFragment.PermissionStep.AUTO_CALLS.apply {
                listener?.onPermissionStep(this)
            }
            else -> PermissionStepFragment.PermissionStep.NO_STEP
        }

    override val defaultTitle: String get() = getString(R.string.bg_location_title)
    /**
     * Quitting goes to AUTO_CALLS, the same step that follows a failure.
     */
    override fun quit(): StepFragment.Step = PermissionStepFragment.PermissionStep.AUTO_CALLS.apply {
        listener?.onPermissionStep(this)
    }

    override fun initializeViews(parent: View) {
        // Exactly one earlier decline turns the secondary button into "don't show me again".
        val neverAskForBgLocation = neverAskAgainFlag()==1
        when {
            // Two or more declines, including the Int.MAX_VALUE marker, skip the screen
            // completely.
            neverAskAgainFlag()>=2 -> {
                quit()
            }
            else -> {
                showNextOnly()
                // Three layouts are possible. Background-only shows the settings-oriented title,
                // and its button calls retry() instead of next(). Foreground-only and the combined
                // request both request through next(). Each description is formatted with the app
                // name. In the combined case it gets the API 29+ (_q) or older (_p) text after a
                // blank line.
                val description = when {
                    isBackgroundLocationOnly() -> getString(R.string.bg_location_start_desc_r_bg_only).format(
                        getString(R.string.app_name)
                        ).apply {
                            parent.findViewById<AppCompatTextView>(R.id.startTitle).text = getString(R.string.bg_location_start_title_bg_only)
                            parent.findViewById<AppCompatTextView>(R.id.actionButton).run {
                                text = getString(R.string.general_goto_settings)
                                setOnClickListener {
                                    retry()
                                }
                            }
                        }
                    isForegroundLocationOnly() -> getString(R.string.bg_location_start_desc_r_no_bg).format(
                        getString(R.string.app_name)
                    ).apply {
                                parent.findViewById<AppCompatTextView>(R.id.startTitle).text = getString(R.string.bg_location_start_title_no_bg)
                                parent.findViewById<AppCompatTextView>(R.id.actionButton).run {
                                    text = getString(R.string.general_allow)
                                    setOnClickListener {
                                        next()
                                    }
                                }
                            }
                    else -> (getString(R.string.bg_location_start_desc).format(getString(R.string.app_name))+"\n\n"+if (Build.VERSION.SDK_INT>=29) getString(R.string.bg_location_start_desc_q) else getString(
                        R.string.bg_location_start_desc_p
                    )).apply {
                                parent.findViewById<AppCompatTextView>(R.id.startTitle).text = getString(R.string.bg_location_start_title)
                                parent.findViewById<AppCompatTextView>(R.id.actionButton).run {
                                    text = getString(R.string.general_allow)
                                    setOnClickListener {
                                        next()
                                    }
                                }
                            }
                }
                if (neverAskForBgLocation) {
                    parent.findViewById<TextView>(R.id.secondaryButton)?.run {
                        text = getString(R.string.general_dont_show_me_again)
                        setOnClickListener {
                            // Int.MAX_VALUE keeps the ">= 2" check true, so every later setup
                            // quits immediately.
                            activity?.getSharedPreferences("permissionScreens", Context.MODE_PRIVATE)?.edit()?.putInt("neverAskLocationAgain", Int.MAX_VALUE)?.apply()
                            quit()
                        }
                    }
                } else {
                    // Without the opt-out option, the secondary button counts as a decline.
                    parent.findViewById<AppCompatTextView>(R.id.secondaryButton)?.setOnClickListener {
                        fail(true)
                    }
                }
                // This runs after the branches above, so bg_location_start_title is only set when
                // neither single-permission branch applied.
                if (!isBackgroundLocationOnly() && !isForegroundLocationOnly()) parent.findViewById<AppCompatTextView>(R.id.startTitle).text = getString(R.string.bg_location_start_title)
                parent.findViewById<AppCompatTextView>(R.id.startDescription).text = description
                parent.findViewById<TextView>(R.id.solveDescription).text = getString(R.string.bg_location_solve_desc).format(getString(
                    R.string.app_name))
                parent.findViewById<ImageView>(R.id.settingsImage).setImageResource(R.drawable.location_settings)
                // Removes the progress bar when parent is a ViewGroup, since this screen has
                // nothing to load.
                parent.findViewById<ProgressBar>(R.id.progressBar)?.run {
                    (parent as? ViewGroup)?.removeView(this) }
            }
        }
    }

    /**
     * After the base failure handling, replaces the alert title and the solve text with the
     * location-specific strings.
     */
    override fun onFailure(message: String) {
        super.onFailure(message)
        view?.findViewById<TextView>(R.id.alertTitle)?.also { view ->
            view.text = getString(R.string.bg_location_alert_title)
        }
        view?.findViewById<TextView>(R.id.solveDescription)?.also { view ->
            view.text = getString(R.string.bg_location_solve_desc).format(getString(
                R.string.app_name))
        }
    }

    /**
     * Hides any open soft keyboard so that it does not cover the permission screen.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    companion object {
        const val TAG = "BackgroundLocationFragment"

        /**
         * Stores the array under "permissions", the key that args() and askForPermission read.
         */
        @JvmStatic
        fun newInstance(permissions: Array<String>): BackgroundLocationFragment = BackgroundLocationFragment().apply {
            arguments = Bundle().apply { putStringArray("permissions", permissions) }
        }
    }
}
