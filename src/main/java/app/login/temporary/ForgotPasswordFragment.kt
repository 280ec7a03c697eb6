/*
 * Lets the user request a temporary password for the text entered in an email field. onCreateView
 * inflates the layout, restyles the host LoginActivity's toolbar and wires the send button to
 * submitForgotPassword. That method rejects an empty field with a tooltip. Otherwise it shows the
 * activity's loading state, disables the button and calls ResendSmsApi in a coroutine. Success
 * clears the back stack and opens TemporaryPasswordSentFragment; an ApiException is logged and
 * shown as a tooltip. The host activity is cast to LoginActivity throughout.
 */
package app.login.temporary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.api.ApiException
import app.util.AppCoroutines
import app.util.AuthHelper
import app.util.AppUtils as VivaUtils
import com.nordelia.viva.R
import com.nordelia.viva.auth.network.ResendSmsApi
import com.nordelia.viva.login.LoginActivity
import logging.Logger2

class ForgotPasswordFragment : Fragment() {

    private fun submitForgotPassword(emailEditText: EditText, parentLayout: ConstraintLayout, button: AppCompatButton, view: View) {
        // Only a zero-length field is rejected here; whitespace-only text still goes on to the
        // API.
        if (emailEditText.text.isEmpty()) {
            val errorString = getString(R.string.forgotpassword_empty_email)
            (activity as LoginActivity).showTooltip(emailEditText, parentLayout, errorString)
        } else {
            (activity as LoginActivity).setLoadingVisible()
            // The button stays disabled while the request runs, so repeated taps cannot start
            // parallel requests until the finally block re-enables it.
            button.isEnabled = false
            AppCoroutines.launch {
                try {
                    // The email flag from the response is handed to the confirmation screen under
                    // the "isEmail" key.
                    val usingEmail = ResendSmsApi().resendSms(emailEditText.text.toString()).email
                    val fragment = TemporaryPasswordSentFragment()
                    val bundle = Bundle()
                    bundle.putBoolean("isEmail", usingEmail)
                    fragment.arguments = bundle

                    // Clear the whole back stack before showing the confirmation screen
                    requireActivity().supportFragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    (activity as LoginActivity).replaceFragment(fragment, true)
                } catch (e: ApiException) {
                    e.printStackTrace()
                    Logger2.getInstance().error("Authentication resend sms didn't work. Error: " + e)
                    // AuthHelper maps the exception message to a string resource id, which the
                    // next line turns into the tooltip text.
                    val errorString = AuthHelper.resolveErrorId(activity, e.message)
                    val error = resources.getString(errorString)
                    (activity as LoginActivity).showTooltip(emailEditText, parentLayout, error)
                } finally {
                    (activity as LoginActivity).setLoadingVisible(false)
                    button.isEnabled = true
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_forgotpassword, container, false)

        (activity as LoginActivity).setToolbarTitle(getString(R.string.forgotpassword_title))
        (activity as LoginActivity).setToolbarTitleColor(ContextCompat.getColor(requireContext(), R.color.forgotPasswordTitleColor))
        (activity as LoginActivity).setToolbarBackgroundColor(ContextCompat.getColor(requireContext(), R.color.forgotPasswordBackground))
        val emailEditText = view.findViewById<EditText>(R.id.email_edittext)
        val sendButton = view.findViewById<AppCompatButton>(R.id.send_button)
        val parentLayout = view.findViewById<ConstraintLayout>(R.id.forgotPasswordConstraint)

        emailEditText.onFocusChangeListener = VivaUtils.hideKeyboardOnFocusLoss(context, view)
        sendButton.setOnClickListener {
            // `it` is the clicked send button, passed on as the view argument.
            submitForgotPassword(emailEditText, parentLayout, sendButton, it)
        }
        return view
    }

}
