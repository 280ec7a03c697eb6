/*
 * Runs the subscription cancellation flow: on first creation it sends the user to authentication,
 * and only an accepted result leads to reading the stored subscription id and asking the shared
 * payment view model to cancel it. The view model reports back through the cancel listener
 * callbacks, which hide the progress bar and then either show an error dialog or open the success
 * screen. Each ending path finishes this activity, directly or once the error dialog closes.
 */
package com.nordelia.viva.payment.ui.billing.cancel

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ProgressBar
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.payment.PaymentViewModel
import app.subscription.CancelSubscriptionView
import app.util.ViewUtils
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.auth.ui.AuthenticationActivity
import com.nordelia.viva.components.SuccessActivity
import java.text.DateFormat
import java.text.Format
import java.util.Locale

class CancelSubscriptionActivity : AppCompatActivity(), CancelSubscriptionView {

	/**
	 * Registered as a field so it exists before the activity starts, which the activity result API
	 * requires; after a recreation the pending result is still delivered here.
	 */
	private val resultLauncher = registerForActivityResult(
		ActivityResultContracts.StartActivityForResult()
	) { result ->
		handleCancelResult(result)
	}

	private fun handleCancelResult(result: ActivityResult) {
		// Only result code 1621 goes on to cancel. Any other result (the user left the
		// authentication) closes this screen.
		if (result.resultCode != 1621) {
			finish()
		} else {
			val sharedPrefs: SharedPreferences =
				getSharedPreferences("StripePrefs", Context.MODE_PRIVATE)
			val currentSubscriptionId =
				sharedPrefs.getString("currentSubscriptionId", "")

			// The id is read from the private StripePrefs file; a missing key and a stored empty
			// string both lead to the error dialog.
			if (currentSubscriptionId.isNullOrEmpty()) {
				showErrorDialog()
			} else {
				// The outcome arrives later through onCancelFailed or onCancelSucceeded, because
				// onCreate registers this activity as cancelListener.
				viewModel.cancelSubscription(this, currentSubscriptionId)
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_cancel_subscription)

		viewModel = ViewModelProvider(this)[PaymentViewModel::class.java]
		viewModel.cancelListener = this

		// Launching only when there is no saved state keeps a rotation from opening authentication
		// a second time.
		if (savedInstanceState == null) {
			val intent = Intent(this, AuthenticationActivity::class.java)
			resultLauncher.launch(intent)
		}
		// The progress bar stays visible from creation until one of the cancel callbacks hides it.
		val progressBar: ProgressBar = findViewById(ResourceIds.cancel_subscription_progress_bar)
		ViewUtils.show(progressBar)
	}

	private fun showErrorDialog() {
		val dialog = AlertDialog.Builder(this).apply {
			setTitle(getString(R.string.general_error))
			setMessage(getString(R.string.subscription_error_general))
			// Pressing OK and any other dismissal both finish the activity, so the error dialog
			// always ends the flow.
			setPositiveButton(getString(R.string.ok), this@CancelSubscriptionActivity::onErrorOkClicked)
			setOnDismissListener(this@CancelSubscriptionActivity::onErrorDismissed)
		}

		dialog.show()
	}

	private fun onErrorOkClicked(dialogInterface: DialogInterface, ignoredParameter: Int) {
		finish()
	}

	private fun onErrorDismissed(dialogInterface: DialogInterface) {
		finish()
	}

	override fun onCancelFailed() {
		val progressBar: ProgressBar = findViewById(ResourceIds.cancel_subscription_progress_bar)
		ViewUtils.hide(progressBar)
		showErrorDialog()
	}

	override fun onCancelSucceeded(endsAt: Long) {
		val progressBar: ProgressBar = findViewById(ResourceIds.cancel_subscription_progress_bar)
		ViewUtils.hide(progressBar)

		val successIntent = Intent(this, SuccessActivity::class.java)

		val successTitle = R.string.successful_subscription_cancellation_title

		var dateString = ""

		// DateFormat treats the Long as milliseconds since the epoch and renders it in the long
		// date style of the device locale; if formatting throws NumberFormatException, the
		// subtitle gets an empty date.
		val sdf: Format = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
		try {
			dateString = sdf.format(endsAt)
		} catch (e: NumberFormatException) {
			e.printStackTrace()
		}
		val subtitle = getString(R.string.successful_subscription_cancellation_subtitle)
		// The subtitle string is used as a format pattern, with dateString as its only argument.
		val successDescription = String.format(subtitle, dateString)
		val successButtonTitle = R.string.general_i_understand

		// The extras carry resolved strings rather than resource ids, and isGatewaySwitched is
		// always false from this screen.
		successIntent.apply {
			putExtra("successTitle", getString(successTitle))
			putExtra("successDescription", successDescription)
			putExtra("successButtonText", getString(successButtonTitle))
			putExtra("isGatewaySwitched", false)
		}
		startActivity(successIntent)
		// Finishing removes this screen, so going back from the success screen does not return
		// here.
		finish()
	}

	/**
	 * Assigned in onCreate; reading it before then throws UninitializedPropertyAccessException.
	 */
	lateinit var viewModel: PaymentViewModel
}
