/*
 * Runs the verification step of login: it takes a code the user was sent and, in change-password
 * mode, a new password typed twice. It sends them through AuthApi and, on success, hands the user
 * and token to the web view before closing the activity. onCreate must set the three flags from
 * the arguments first, because onCreateView reads them when it builds the wording, shows the
 * fields and wires the listeners. The view fields are filled in onCreateView, and the click
 * handlers and validateInput rely on them. A shared listener serves the resend and call links.
 */
package app.login.temporary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.api.ApiException
import app.auth.AuthApi
import logging.Logger2
import app.util.AppCoroutines
import app.util.AuthHelper
import app.util.ViewUtils
import app.web.bridge.WebViewController
import com.google.gson.Gson
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.auth.network.requests.AuthenticateBody
import com.nordelia.viva.auth.network.requests.AuthenticateResendBody
import com.nordelia.viva.login.LoginActivity
import java.util.Locale

class AuthenticateFragment : Fragment() {
    /**
     * Read-only from outside and set only from the arguments in onCreate. When true, the password
     * fields are shown, the request body carries both passwords, and validateInput checks all
     * three fields.
     */
    var isChangePassword = false
        private set
    /**
     * Chooses the email wording over the SMS wording in the description, the resend link and the
     * resend toast.
     */
    var isEmail = false
        private set
    /**
     * Keeps the empty default when the argument is missing. After a successful authenticate it is
     * placed, unchanged, into the token script sent to the web view.
     */
    var token = ""
        private set
    /**
     * The four lateinit views are assigned in onCreateView, and every click handler and
     * validateInput read them. Using them before the view is created throws.
     */
    lateinit var codeEditText: EditText
    lateinit var passwordEditText: EditText
    lateinit var confirmPasswordEditText: EditText
    lateinit var parentLayout: ConstraintLayout
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            // The containsKey checks leave each property at its default when its key is absent
            // from the arguments.
            if(bundle.containsKey("isChangePassword")){
                isChangePassword = bundle.getBoolean("isChangePassword")
            }
            if(bundle.containsKey("isEmail")){
                isEmail = bundle.getBoolean("isEmail")
            }
            if(bundle.containsKey("token")){
                token = bundle.getString("token", "")
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_authenticate, container, false)
        // The views are looked up in the inflated view, not the activity, so these ids must exist
        // in fragment_authenticate.
        codeEditText = view.findViewById(R.id.code_edittext)
        passwordEditText = view.findViewById(R.id.new_password_edittext)
        confirmPasswordEditText = view.findViewById(R.id.confirm_password_edittext)
        parentLayout = view.findViewById(R.id.authenticateConstraint)

        val descriptionTextView = view.findViewById<AppCompatTextView>(R.id.authentication_description)
        val authenticateBtn = view.findViewById<AppCompatButton>(R.id.submit_button)
        val resendTextView = view.findViewById<AppCompatTextView>(R.id.resend_text)
        val callTextView = view.findViewById<AppCompatTextView>(R.id.call_text)

        val emailString: String = resources.getString(R.string.general_email_dash)
        val smsString: String = resources.getString(R.string.general_sms)

        (activity as LoginActivity).setToolbarTitle(getString(R.string.authentication_title))
        (activity as LoginActivity).setToolbarTitleColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.authenticateTitleColor
            )
        )
        (activity as LoginActivity).setToolbarBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.authenticateBackground
            )
        )
        // The description resource is used as a format pattern. With isEmail true it gets the
        // email word lowercased in the default locale; otherwise it gets the SMS word unchanged.
        val description = resources.getString(R.string.authentication_description)
        descriptionTextView.text = String.format(description, if (isEmail) emailString.lowercase(Locale.getDefault()) else smsString)
        // The resend link uses its own layout text as the pattern and fills it with the same
        // email-or-SMS word before underlining it. Calling this a second time on the same view
        // would format already-filled text.
        resendTextView.text =
            ViewUtils.underline(
                String.format(
                    resendTextView.text.toString(),
                    if (isEmail) emailString.lowercase(Locale.getDefault()) else smsString
                )
            )
        callTextView.text =
            ViewUtils.underline(callTextView.text)

        // One focus listener is shared by all three fields so the keyboard hides when any of them
        // loses focus.
        val focusChangeListener =
            ViewUtils.hideKeyboardOnFocusLoss(context, view)

        for (currentView in listOf(
            codeEditText,
            passwordEditText, confirmPasswordEditText
        )) {
            currentView.onFocusChangeListener = focusChangeListener
        }

        // The password containers are only made visible here. Outside change-password mode they
        // keep whatever visibility the layout gives them.
        if (isChangePassword) {
            val newPassTextLayout =
                view.findViewById<LinearLayout>(R.id.newPasswordEditTextLayoutContainer)
            val confirmPassTextLayout =
                view.findViewById<LinearLayout>(R.id.confirmPasswordEditTextLayoutContainer)
            newPassTextLayout.visibility = View.VISIBLE
            confirmPassTextLayout.visibility = View.VISIBLE
        }

        // Shared by the resend and the call link; the call link asks for a call instead of a message
        val resendClickListener = View.OnClickListener { clickedView ->
            authenticateBtn.setEnabled(false)
            (activity as LoginActivity).setLoadingVisible()

            // The submit button is disabled and loading shown before the launch, and the finally
            // block undoes both whether the call succeeds or throws. The `as?` there skips the
            // loading call when no LoginActivity is attached.
            AppCoroutines.launch {
                try {
                    // The second body argument is true only when the tap came from the call link.
                    // The same id test picks the toast text below.
                    val response = AuthApi().resendCode(
                        AuthenticateResendBody(
                            "viva",
                            clickedView.id == R.id.call_text
                        ),
                        requireContext()
                    )

                    var toastString: String
                    if (clickedView.id == R.id.call_text) {
                        toastString = getString(R.string.authentication_call_successful)
                    } else {
                        // The success toast keeps the email word in its original case, unlike the
                        // lowercased form used in the description.
                        toastString = String.format(
                            getString(R.string.authentication_resend_successful),
                            if (isEmail) emailString else smsString
                        )
                    }
                    Toast.makeText(context, toastString, Toast.LENGTH_SHORT).show()
                    Logger2.getInstance().log(response.toString())

                } catch (e: ApiException) {
                    e.printStackTrace()
                    Logger2.getInstance().log("Authentication resend didn't work. Error: " + e.message)
                    // The exception message is mapped to a string resource id, which is then shown
                    // in a long toast. Only ApiException is caught here.
                    val error: Int =
                        AuthHelper.resolveErrorId(activity, e.message)
                    Toast.makeText(
                        activity,
                        resources.getString(error),
                        Toast.LENGTH_LONG
                    ).show()

                } finally {
                    authenticateBtn.setEnabled(true)
                    (activity as? LoginActivity)?.setLoadingVisible(false)
                }
            }
        }

        resendTextView.setOnClickListener(resendClickListener)
        callTextView.setOnClickListener(resendClickListener)

        authenticateBtn.setOnClickListener {
            // The code is read before validation and reused as the body value. In change-password
            // mode the passwords are read when the body is built.
            val smsCode: String = codeEditText.text.toString()
            val isValidInput = validateInput()
            if (isValidInput) {
                authenticateBtn.setEnabled(false)
                (activity as LoginActivity).setLoadingVisible()

                AppCoroutines.launch {
                    try {
                        val authenticateBody: AuthenticateBody
                        // Outside change-password mode the body carries only the code. Otherwise
                        // it carries the code, the new password and its confirmation in that
                        // order.
                        if (!isChangePassword) {
                            authenticateBody = AuthenticateBody(
                                "viva",
                                smsCode
                            )
                        } else {
                            authenticateBody = AuthenticateBody(
                                "viva",
                                smsCode,
                                passwordEditText.text.toString(),
                                confirmPasswordEditText.text.toString()
                            )
                        }
                        val register = AuthApi().authenticate(null, authenticateBody, requireContext())

                        Logger2.getInstance().log("Authentication call worked")
                        // Without a WebViewController instance the user and token are not
                        // delivered, but the login event and finish below still happen.
                        val webViewController: WebViewController? =
                            WebViewController.getInstance()
                        if (webViewController != null) {
                            Logger2.getInstance()
                                .log("AuthenticateFragment:: Web code is ready! Sending values now")
                            // The user is serialised to JSON with Gson and placed inside single
                            // quotes in the script text. The token is placed the same way below.
                            val userInfoScript = String.format(
                                format = "('app.setUser', '%s')",
                                Gson().toJson(register.user)
                            )
                            webViewController.evaluateScript(userInfoScript)
                            val tokenScript = String.format(
                                format = "('app.setToken', '%s')",
                                token
                            )
                            webViewController.evaluateScript(tokenScript)
                            // The scripts go in a fixed order: user, then token, then the
                            // navigation to home.
                            webViewController.evaluateScript("('app.goToHome')")
                        } else {
                            Logger2.getInstance()
                                .log("AuthenticateFragment:: webViewController is null, can't send values")
                        }
                        // These two steps run only when authenticate returned without an
                        // ApiException. Finishing the activity ends this login screen.
                        MainActivity.getInstance2().logLoginEvent(true)
                        requireActivity().finish()
                    } catch (e: ApiException) {
                        e.printStackTrace()
                        Logger2.getInstance().log("Authentication call didn't work. Error: " + e.message)
                        // On an ApiException the resolved message is shown as a tooltip on the
                        // code field, not as a toast as in the resend path.
                        val error = AuthHelper.resolveErrorId(
                            activity,
                            e.message
                        )
                        (activity as? LoginActivity)?.let { loginActivity ->
                            loginActivity.showTooltip(
                                codeEditText,
                                parentLayout,
                                loginActivity.getString(error)
                            )
                        }
                    } finally {
                        authenticateBtn.setEnabled(true)
                        (activity as? LoginActivity)?.setLoadingVisible(false)
                    }
                }
            }
        }
        return view
    }

    /**
     * The checks run in order and the first failure shows a tooltip; the result of that
     * showTooltip call becomes the return value. Example: in change-password mode with the code
     * filled but the password empty, the loop stops at passwordEditText and its tooltip is shown.
     */
    private fun validateInput(): Boolean {
        if (!isChangePassword) {
            val smsCode: String = codeEditText.text.toString()
            if (AuthHelper.isEmpty(smsCode)) {
                val emptyCodeErrorStr: String =
                    resources.getString(R.string.required_field)
                return (activity as LoginActivity).showTooltip(
                    codeEditText,
                    parentLayout,
                    emptyCodeErrorStr
                )
            }
        } else {
            // The list order decides which empty field gets the tooltip first: code, then
            // password, then confirmation.
            for (current in listOf(
                codeEditText,
                passwordEditText,
                confirmPasswordEditText
            )) {
                if (AuthHelper.isEmpty(current.text.toString())) {
                    val emptyInputErrorStr: String =
                        resources.getString(R.string.required_field)
                    return (activity as LoginActivity).showTooltip(
                        current,
                        parentLayout,
                        emptyInputErrorStr
                    )
                }
            }

            // Strength is checked before matching. So a weak password with a different
            // confirmation reports the invalid-password message, not the mismatch.
            if (!AuthHelper.isValidPassword(passwordEditText.text.toString())) {
                val invalidPasswordStr: String =
                    resources.getString(R.string.form_invalid_password_info)
                return (activity as LoginActivity).showTooltip(
                    passwordEditText,
                    parentLayout,
                    invalidPasswordStr
                )
            }
            // The mismatch tooltip is anchored on the password field rather than the confirmation
            // field.
            if (passwordEditText.text.toString() != confirmPasswordEditText.text.toString()) {
                val unmatchedPasswordStr: String =
                    resources.getString(R.string.auth_validation_password_unmatch)
                return (activity as LoginActivity).showTooltip(
                    passwordEditText,
                    parentLayout,
                    unmatchedPasswordStr
                )
            }
        }
        // Reached only when every check for the current mode has passed. Outside change-password
        // mode that means just a non-empty code.
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
