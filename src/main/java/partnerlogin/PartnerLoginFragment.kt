/*
 * Shows a partner sign-in form, checks the email and password locally, then signs in through
 * LoginService on a coroutine. onCreateView binds the views into lateinit fields and wires the
 * toolbar and button listeners, so every other method relies on it having run first. A valid form
 * shows the loading layout and calls login. It then either forwards the credentials to
 * SignUpActivity or, when the host activity's intent carries a customerId, logs in with that
 * customer, runs scripts in the web view and finishes the activity. Validation and API failures go
 * through showError, which styles, places and shows one tooltip and schedules its hiding on the
 * main-thread handler.
 */
package partnerlogin

import android.content.Intent
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import app.api.ApiException
import app.util.AppCoroutines
import app.web.bridge.WebViewController

import com.nordelia.viva.R
import com.nordelia.viva.auth.network.errors.LoginError
import com.nordelia.viva.login.PreauthenticationActivity
import com.nordelia.viva.signUp.SignUpActivity

import logging.Logger2
import login.LoginService

class PartnerLoginFragment : Fragment() {

    private lateinit var loadingLayout: RelativeLayout
    private lateinit var emailEditText: EditText
    private lateinit var passwordEditText: EditText
    private lateinit var errorTooltip: TextView
    private lateinit var parentLayout: ConstraintLayout
    private lateinit var editTextLayoutContainer: LinearLayout
    /**
     * Bound to the main looper so the delayed hide runs on the UI thread that owns errorTooltip.
     */
    private val hideHandler = Handler(Looper.getMainLooper())
    /**
     * Held as a single instance so removeCallbacks in showError can cancel the exact runnable
     * posted earlier.
     */
    private val hideRunnable = Runnable { hideErrorTooltip() }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated with attachToParent false; the fragment manager attaches the returned root.
        val rootView = inflater.inflate(R.layout.fragment_partnerlogin, container, false)
        val logo: ImageView = rootView.findViewById(R.id.logo)
        val toolbar: Toolbar = rootView.findViewById(R.id.toolbar)
        val loginPartnerDescription: TextView =
            rootView.findViewById(R.id.login_partner_description)
        loadingLayout = rootView.findViewById<RelativeLayout>(R.id.loading_layout)
        emailEditText = rootView.findViewById<EditText>(R.id.email_edittext)
        passwordEditText = rootView.findViewById<EditText>(R.id.password_edittext)
        errorTooltip = rootView.findViewById<TextView>(R.id.error_tooltip)
        parentLayout = rootView.findViewById<ConstraintLayout>(R.id.constraintPartnerLogin)
        editTextLayoutContainer = rootView.findViewById<LinearLayout>(R.id.editTextLayoutContainer)
        val loginButton = rootView.findViewById<Button>(R.id.login_button)
        val forgotPasswordButton = rootView.findViewById<Button>(R.id.forgot_password_button)

        // The logo is read from the app's assets, and the stream is closed only after the drawable
        // has been created from it.
        val logoStream = requireActivity().assets.open("web/images/logo.png")
        val logoImage = Drawable.createFromStream(logoStream, null);
        logo.setImageDrawable(logoImage)
        logoStream.close()

        (activity as PreauthenticationActivity).setSupportActionBar(toolbar)
        (activity as PreauthenticationActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        (activity as PreauthenticationActivity).supportActionBar!!.setDisplayShowHomeEnabled(true)

        toolbar.setNavigationOnClickListener {
            onBackClicked(it)
        }

        var description = getString(R.string.login_partner_description)
        description = String.format(description, "")
        loginPartnerDescription.setText(description)

        loginButton.setOnClickListener {
            onLoginClicked(it)
        }

        forgotPasswordButton.setOnClickListener {
            onForgotPasswordClicked(it)
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onForgotPasswordClicked(view: View) {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(""))
        startActivity(browserIntent)
    }

    private fun onBackClicked(view: View) {
        val activity = requireActivity()
        activity.onBackPressed()
    }

    private fun onLoginClicked(view: View) {
        val email = emailEditText.text.toString()
        val password = passwordEditText.text.toString()

        // Empty fields are checked before the email pattern, so an empty email reports
        // UNFILLED_FIELD rather than WRONG_EMAIL_SYNTAX.
        if (email == "" || password == "") {
            showError(LoginError.UNFILLED_FIELD)
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(LoginError.WRONG_EMAIL_SYNTAX)
        } else {
            // Loading is shown before the launch and cleared in the finally block, so it is hidden
            // whether login returns or throws.
            setLoading(true)
            AppCoroutines.launch {
                try {
                    val loginService = LoginService()
                    // The fields are read again inside the coroutine rather than reusing the email
                    // and password captured above.
                    loginService.login(
                        emailEditText.text.toString(),
                        passwordEditText.text.toString()
                    )
                    // The fragment may have been detached while login ran, and requireActivity
                    // would then throw, so the follow-up work stops here while finally still runs.
                    if (!isAdded) return@launch
                    // Extras come from the host activity's launching intent; a missing bundle and
                    // a missing customerId both take the sign-up branch.
                    val i = requireActivity().getIntent().extras
                    //Check if application contains customerId as extra
                    if (i?.getString("customerId") == null) {
                        val intent = Intent(activity, SignUpActivity::class.java)
                        intent.putExtra("partnerSignUp", true)

                        intent.putExtra("email", email)
                        intent.putExtra("password", password)

                        // Started from the activity rather than the fragment, so the result for
                        // request code 5 is delivered to the activity's onActivityResult.
                        requireActivity().startActivityForResult(intent, 5)


                    } else {
                        // A second sign-in with the customerId added, made only after the plain
                        // login above has succeeded.
                        val customerId = i.getString("customerId")
                        val lastResp = loginService.loginWithCustomer(
                            emailEditText.text.toString(),
                            passwordEditText.text.toString(),
                            customerId
                        )
                        // If getInstance returns null, the safe call skips both scripts.
                        WebViewController.getInstance()?.evaluateScript("('app.goToHome')");
                        WebViewController.getInstance()?.evaluateScript("('reloadEnergyData')");

                        // activity is nullable here, so finish is skipped when the fragment has no
                        // activity.
                        activity?.finish()
                    }
                } catch (e: ApiException) {
                    // Only ApiException is caught; it is logged with its full stack trace and
                    // mapped to INVALID_CREDENTIALS, which is shown only while the fragment is
                    // still added.
                    val logger = Logger2.getInstance()
                    logger.error("Authentication didn't work. Error: " + e.stackTraceToString())
                    if (isAdded) showError(LoginError.INVALID_CREDENTIALS)
                } finally {
                    setLoading(false)
                }



            }
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the loading layout's space reserved in the layout.
     */
    fun setLoading(flag: Boolean) {
        loadingLayout.visibility =
            if (flag) RelativeLayout.VISIBLE else RelativeLayout.INVISIBLE
    }

    private fun showError(error: LoginError?) {
        // Hidden while its background, text and position change, then shown again at the end.
        errorTooltip.visibility = TextView.INVISIBLE

        when (error) {
            LoginError.WRONG_EMAIL_SYNTAX -> {
                errorTooltip.background =
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.topleft_tooltip
                    )

                val errorMessage = resources.getString(R.string.invalid_mail)

                setErrorMessage(errorMessage)
                // true selects the below-field offset in positionErrorTooltip, matching the
                // top-left tooltip background.
                positionErrorTooltip(emailEditText, true)
            }
            LoginError.UNFILLED_FIELD -> {
                errorTooltip.background =
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.bottomcenter_tooltip
                    )

                val errorMessage = resources.getString(R.string.required_field)

                var errorRelatedEditText: EditText = emailEditText;
                setErrorMessage(errorMessage)
                // The tooltip points at the email field unless that field has text, in which case
                // the empty one must be the password.
                if (!emailEditText.text.toString().isEmpty()) {
                    errorRelatedEditText = passwordEditText
                }
                positionErrorTooltip(errorRelatedEditText, false)
            }
            LoginError.INVALID_CREDENTIALS -> {
                errorTooltip.background =
                    ContextCompat.getDrawable(
                        requireContext(),
                        R.drawable.bottomcenter_tooltip
                    )

                val errorMessage = resources.getString(R.string.invalid_login)

                setErrorMessage(errorMessage)
                // Credential errors always point at the email field.
                positionErrorTooltip(emailEditText, false)
            }
            // A null error changes nothing but the tooltip's visibility.
            null -> {}
        }

        errorTooltip.visibility = TextView.VISIBLE
        // Each call replaces any pending hide with a new one after 4000 ms, so the newest
        // tooltip stays for the full time.
        hideHandler.removeCallbacks(hideRunnable)
        hideHandler.postDelayed(hideRunnable, 4000)
    }

    private fun setErrorMessage(msg: String) {
        errorTooltip.text = msg
    }

    private fun hideErrorTooltip() {
        // GONE, unlike the INVISIBLE used in showError, removes the tooltip from layout until the
        // next error.
        errorTooltip.visibility = TextView.GONE
    }

    /**
     * Places the tooltip through its margins, so errorTooltip's layout params must be
     * RelativeLayout.LayoutParams or the cast throws.
     */
    private fun positionErrorTooltip(errorRelatedEditText: EditText, wrongEmail: Boolean) {
        val layoutParams: RelativeLayout.LayoutParams =
            errorTooltip.getLayoutParams() as RelativeLayout.LayoutParams
        val bounds = Rect()
        // getDrawingRect gives the field's bounds in its own coordinates, including its scroll
        // offset.
        errorRelatedEditText.getDrawingRect(bounds)

        // Converts those bounds into parentLayout's coordinates, which requires the field to be a
        // descendant of parentLayout.
        parentLayout.offsetDescendantRectToMyCoords(errorRelatedEditText, bounds);

        var top = bounds.top

        if (wrongEmail) {
            // With bounds.top 300, a container height of 400 and a tooltip height of 80, top
            // becomes 300 + 400 + 80 - 100 = 680; the heights come from the last measure pass.
            top = bounds.top + editTextLayoutContainer.measuredHeight + errorTooltip.measuredHeight - 100
        } else {
            // With bounds.top 300, top becomes 250, which lifts the tooltip 50 px above the
            // field's top.
            top -= 50
        }

        // The left edge is shifted 50 px right of the field, and the right and bottom margins are
        // cleared.
        layoutParams.setMargins(bounds.left + 50, top, 0, 0)

        // setLayoutParams requests a new layout pass, so the new margins take effect.
        errorTooltip.setLayoutParams(layoutParams)
    }


}
