/*
 * Shows a critical alarm notice with a title, a description and two buttons: one that turns off
 * the alarm and one that opens the phone dialer on an emergency number. The layout is inflated in
 * onCreateView. showContent must only be called after that, because it looks up its views through
 * requireView. The primary button either sends a forced disarm command over the web view bridge or
 * first launches the authentication activity. The result of that activity goes to the hosting
 * activity rather than to this fragment.
 */
package com.nordelia.viva.security

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.auth.ui.AuthenticationActivity
import androidx.appcompat.content.res.AppCompatResources
import app.util.ViewUtils
import app.web.bridge.WebViewController

class CriticalNotificationDialogFragment : Fragment() {

    companion object {
        @JvmStatic
        val logTag = "CriticalNotificationDialogFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(
            R.layout.fragment_dialog_popup,
            container,
            false
        )
    }

    private fun dialNumber(number: String) {
        // An empty number opens nothing; otherwise the dialer opens prefilled with a tel: URI and
        // does not place the call itself.
        if (number.isNotEmpty()) {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))
            startActivity(intent)
        }
    }

    private fun forceDisarm() {
        WebViewController.getInstance()
            .sendSecurityCommand(SecurityCommunicator.AlarmCommand.FORCE_DISARMED, null)
    }

    fun showContent(
        title: String,
        description: String,
        callButtonText: String,
        needsAuth: Boolean,
        shouldTurnOffAlarm: Boolean,
        emergencyPhoneNumber: String
    ) {
        val titleTextView = requireView().findViewById<AppCompatTextView>(ResourceIds.title)
        titleTextView.text = title

        val descriptionTextView =
            requireView().findViewById<AppCompatTextView>(ResourceIds.description)
        descriptionTextView.text = description

        val turnOffAlarmButton = requireView().findViewById<AppCompatButton>(ResourceIds.deleteGroup)
        // When no turn-off is wanted, the button is passed to ViewUtils.hide instead of getting
        // its label, though its click listener is still set below.
        if (shouldTurnOffAlarm) {
            turnOffAlarmButton.text = getString(R.string.security_turn_off_alarm)
        } else {
            ViewUtils.hide(turnOffAlarmButton)
        }
        turnOffAlarmButton.setOnClickListener { this.onPrimaryButtonClick(needsAuth, this, it) }

        val drawable = AppCompatResources.getDrawable(requireContext(), R.drawable.phone_icon)

        // The call button gets the phone icon on its left side, drawn at its intrinsic size, next
        // to the given label.
        val callButton = requireView().findViewById<AppCompatButton>(ResourceIds.townhouseCancel)
        callButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        callButton.text = callButtonText
        callButton.setOnClickListener { this.onEmergencyButtonClick(this, emergencyPhoneNumber, it) }
    }

    // Asks for authentication before disarming when needed, otherwise disarms right away
    private fun onPrimaryButtonClick(
        needsAuth: Boolean,
        fragment: CriticalNotificationDialogFragment,
        view: View
    ) {
        if (needsAuth) {
            val intent = Intent(fragment.context, AuthenticationActivity::class.java)
            // 1201 is both the authCode extra and the request code; since the activity starts it,
            // the activity rather than this fragment receives the result.
            intent.putExtra("authCode", 1201)
            fragment.activity?.startActivityForResult(intent, 1201)
        } else {
            fragment.forceDisarm()
        }
    }

    private fun onEmergencyButtonClick(
        fragment: CriticalNotificationDialogFragment,
        emergencyPhoneNumber: String,
        view: View
    ) {
        fragment.dialNumber(emergencyPhoneNumber)
    }
}
