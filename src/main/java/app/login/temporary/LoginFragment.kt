/*
 * Shows the email/password login screen inside LoginActivity and runs the sign-in. onCreateView
 * binds the fields, adds optional links and the brand logo, and wires the login button to
 * attemptLogin. attemptLogin validates the input, then calls AuthApi in a coroutine. Depending on
 * the response, it either moves on to AuthenticateFragment or stores the session, informs the web
 * view and finishes the activity. The three view fields are set in onCreateView and must exist
 * before any click handler runs.
 */
package app.login.temporary

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import android.graphics.drawable.Drawable
import com.google.gson.Gson
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.auth.network.requests.LoginBody
import com.nordelia.viva.login.LoginActivity
import com.nordelia.viva.signUp.SignUpActivity
import app.api.ApiException
import app.layout.LayoutConfig
import app.util.AuthHelper
import app.util.AppCoroutines
import app.util.AppUtils
import app.web.bridge.WebViewController
import app.auth.AuthApi
import brand.BrandConfig
import auth.LoginEvent
import org.greenrobot.eventbus.EventBus
import logging.Logger2

/**
 * Every LoginActivity call here uses an unchecked cast, so the fragment must be hosted by that
 * activity or a ClassCastException is thrown.
 */
class LoginFragment : Fragment() {
    lateinit var emailEditText: EditText
    /**
     * Nullable because the view is looked up by resource name at runtime and may be absent from a
     * layout; validation and focus wiring skip it when null.
     */
    private var passwordEditText: EditText? = null
    lateinit var parentLayout: ConstraintLayout

    /**
     * Validation runs first. The button stays disabled and the loading indicator shown until the
     * finally block, so a second tap cannot start a parallel request.
     */
    private fun attemptLogin(loginButton: AppCompatButton, view: View) {
        val email = emailEditText.text.toString()
        // Read before validation; when the password field is absent this is null and is passed
        // through to LoginBody unchanged.
        val password = passwordEditText?.text?.toString()

        if (!validateFields()) {
            return
        }

        loginButton.isEnabled = false
        (activity as LoginActivity).setLoadingVisible()

        AppCoroutines.launch {
            try {
                // Each device value below is read with !!, so a missing key throws
                // NullPointerException. Only ApiException is caught, but the finally block still
                // restores the button and loading state.
                val params = AppUtils.buildParamMap(context, "foreground")

                val appUid = AppUtils.getDeviceId(requireContext())
                val language = params["app.lang"]!!
                val osVersion = params["app.osver"]!!
                val platform = params["app.platform"]!!
                val locale = params["app.locale"]!!
                val model = params["app.model"]!!
                val appVersion = AppUtils.getAppVersionCodeAndName(context)

                val authResponse =
                    AuthApi().login(
                        appUid,
                        language,
                        osVersion,
                        platform,
                        locale,
                        model,
                        appVersion,
                        null,
                        LoginBody(false, "viva", email, password, null),
                    )

                // MainActivity may not exist yet; when it is null, the dev flag and token are
                // written to preferences directly instead.
                val mainActivity = MainActivity.getInstance2()

                // The dev flag is derived from the email and stored either way, e.g. as "1" in the
                // "web.dev" preference when MainActivity is absent.
                val isDevEmail = AppUtils.isDevEmail(email)
                if (mainActivity != null) {
                    mainActivity.setDevMode(isDevEmail)
                    mainActivity.saveToken(authResponse.token)
                } else {
                    AppUtils.setStringPref(
                        requireContext(),
                        "web.dev",
                        if (isDevEmail) "1" else "0",
                    )
                    AppUtils.setAppToken(requireContext(), authResponse.token)
                }

                // The user object is serialized to JSON and embedded between single quotes in the
                // script sent to the web view; nothing is sent when no controller exists.
                val json = Gson().toJson(authResponse.user)
                val controller = WebViewController.getInstance()
                if (controller != null) {
                    val js = String.format("('app.setUser', '%s')", json)
                    controller.evaluateScript(js)
                }

                // An unauthenticated response still carries a token. It is passed with the email
                // and change-password flags so AuthenticateFragment can finish the flow, and this
                // screen is replaced rather than closed.
                if (!authResponse.authenticated) {
                    val authenticateFragment: Fragment = AuthenticateFragment()

                    val args = Bundle()
                    args.putBoolean("isEmail", authResponse.email)
                    args.putBoolean("isChangePassword", authResponse.changePassword)
                    args.putString("token", authResponse.token)
                    authenticateFragment.arguments = args

                    (activity as LoginActivity).replaceFragment(authenticateFragment, true)
                } else {
                    // Full login path: token to the web view, logged-in and role preferences,
                    // login log event, home navigation, then a LoginEvent broadcast before the
                    // activity finishes.
                    val controller = WebViewController.getInstance()
                    if (controller != null) {
                        val js = String.format("('app.setToken', '%s')", authResponse.token)
                        controller.evaluateScript(js)
                    }

                    AuthHelper.setLoggedInPreviously(context, true)
                    mainActivity?.logLoginEvent(true)
                    AuthHelper.setUserRole(context, authResponse.user.role)

                    WebViewController.getInstance()?.evaluateScript("('app.goToHome')")

                    EventBus.getDefault().post(LoginEvent())
                    // Finishing here ends the whole login activity, so any steps after this line
                    // run against a closing host.
                    requireActivity().finish()
                }
            } catch (exception: ApiException) {
                exception.printStackTrace()
                // The exception message is mapped to a string resource by AuthHelper, and the text
                // is shown as a tooltip anchored on the email field.
                Logger2.getInstance().log("Authentication didn't work. Error: $exception")

                val message = exception.message

                val errorStringId = AuthHelper.resolveErrorId(activity, message)

                // On failure, show tooltip with error
                (activity as LoginActivity).showTooltip(
                    emailEditText,
                    parentLayout,
                    resources.getString(errorStringId),
                )
            } finally {
                loginButton.isEnabled = true
                (activity as LoginActivity).setLoadingVisible(false)
            }
        }
    }

    /**
     * Checks email first, then password; the first empty field stops the check. The email must
     * then match Android's EMAIL_ADDRESS pattern. Whatever showTooltip returns becomes the
     * validation result, and true means every check passed.
     */
    private fun validateFields(): Boolean {
        val fields = listOf(emailEditText, passwordEditText)
        for (editText in fields) {
            // A null entry is only possible for the password field when its view was not found.
            if (editText != null) {
                val text = editText.text.toString()
                if (AuthHelper.isEmpty(text)) {
                    // Generate tooltip
                    return (activity as LoginActivity).showTooltip(
                        editText,
                        parentLayout,
                        resources.getString(R.string.required_field),
                    )
                }
            }
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(emailEditText.text.toString())
                .matches()
        ) {
            // Generate tooltip
            return (activity as LoginActivity).showTooltip(
                emailEditText,
                parentLayout,
                resources.getString(R.string.auth_validation_invalid_email),
            )
        }
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // The toolbar is cleared of its title and recoloured on every view creation, because other
        // fragments in the same activity change it.
        val rootView = inflater.inflate(R.layout.fragment_login, container, false)

        (activity as LoginActivity).setToolbarTitle("", false)

        (activity as LoginActivity).setToolbarTitleColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.loginTitleColor,
            ),
        )

        (activity as LoginActivity).setToolbarBackgroundColor(
            ContextCompat.getColor(
                requireContext(),
                R.color.loginToolbarBackground,
            ),
        )

        val logoView =
            rootView.findViewById<AppCompatImageView>(R.id.logo)

        emailEditText =
            rootView.findViewById(R.id.email_edittext)

        // Resolved through getIdentifier instead of R.id, so layouts without this view still
        // inflate; the lookup then yields no view.
        passwordEditText =
            rootView.findViewById(
                resources.getIdentifier(
                    "password_edittext",
                    "id",
                    requireActivity().packageName,
                ),
            )

        parentLayout =
            rootView.findViewById(R.id.loginViewConstraint)

        val loginButton =
            rootView.findViewById<AppCompatButton>(R.id.login_button)

        // One listener is shared by both fields, hiding the keyboard when focus leaves them.
        val onFocusChangeListener = AppUtils.hideKeyboardOnFocusLoss(context, rootView)
        val editTexts = listOf(emailEditText, passwordEditText)

        for (editText in editTexts) {
            editText?.onFocusChangeListener = onFocusChangeListener
        }

        val args = arguments
        // Prefills the email when the caller passes "registeredEmail" in the arguments, for
        // example after a completed sign-up.
        if (args != null && args.containsKey("registeredEmail")) {
            emailEditText.setText(args.getString("registeredEmail"))
        }

        // The extra links exist only in the STANDARD layout type and are all looked up by name, so
        // each may be null and is checked before use.
        if (LayoutConfig.factory.resolveType(requireContext()) ==
            LayoutConfig.LayoutType.STANDARD
        ) {
            val signUpText =
                rootView.findViewById<TextView>(
                    resources.getIdentifier(
                        "sign_up_text",
                        "id",
                        requireActivity().packageName,
                    ),
                )

            val scanText =
                rootView.findViewById<TextView>(
                    resources.getIdentifier(
                        "scan_text",
                        "id",
                        requireActivity().packageName,
                    ),
                )

            val forgotPasswordText =
                rootView.findViewById<TextView>(
                    resources.getIdentifier(
                        "forgot_password_text",
                        "id",
                        requireActivity().packageName,
                    ),
                )

            val getSmartHomeText =
                rootView.findViewById<TextView>(
                    resources.getIdentifier(
                        "get_smart_home_text",
                        "id",
                        requireActivity().packageName,
                    ),
                )

            // Sign-up, scan and smart-home links start out hidden in the layout as far as this
            // code shows, and become visible only when their beta flag is on.
            if (BrandConfig.getBetaFlags().isSignUpEnabled() && signUpText != null) {
                signUpText.text = AppUtils.underline(signUpText.text)
                signUpText.visibility = View.VISIBLE

                signUpText.setOnClickListener {
                    openSignUp(it)
                }
            }

            if (BrandConfig.getBetaFlags().isScanEnabled() && scanText != null) {
                scanText.text = AppUtils.underline(scanText.text)
                scanText.visibility = View.VISIBLE

                scanText.setOnClickListener {
                    openScan(it)
                }
            }

            // The forgot-password link needs no flag; it is underlined and wired whenever the view
            // exists, and its visibility is left to the layout.
            if (forgotPasswordText != null) {
                forgotPasswordText.text = AppUtils.underline(forgotPasswordText.text)

                forgotPasswordText.setOnClickListener {
                    openForgotPassword(it)
                }
            }

            if (BrandConfig.getBetaFlags().isGetSmartHomeEnabled() && getSmartHomeText != null) {
                getSmartHomeText.text = AppUtils.underline(getSmartHomeText.text)
                getSmartHomeText.visibility = View.VISIBLE

                getSmartHomeText.setOnClickListener {
                    openBrandSite(it)
                }
            }
        }

        // The logo file name depends on the stored partner brand and is read from the bundled web
        // assets; if the asset is missing, open throws and view creation fails.
        val brand =
            AppUtils.getPref(context, "PartnerBrand")
        val assetManager = requireContext().assets
        val inputStream =
            assetManager.open("web/images/" + BrandConfig.getLogoName(brand))

        logoView.setImageDrawable(Drawable.createFromStream(inputStream, null))
        inputStream.close()

        loginButton.setOnClickListener {
            attemptLogin(loginButton, it)
        }

        return rootView
    }

    /**
     * The activity, not the fragment, starts SignUpActivity with request code 5, so the result is
     * delivered to LoginActivity.
     */
    private fun openSignUp(view: View) {
        val intent = Intent(context, SignUpActivity::class.java)
        requireActivity().startActivityForResult(intent, 5)
    }

    /**
     * Both replaceFragment calls pass true, the same flag used for AuthenticateFragment above.
     */
    private fun openScan(view: View) {
        (activity as LoginActivity).replaceFragment(ScanFragment(), true)
    }

    private fun openForgotPassword(view: View) {
        (activity as LoginActivity).replaceFragment(ForgotPasswordFragment(), true)
    }

    /**
     * The brand help URL is a format string; the stored "CustomerId" preference is substituted
     * into it before it is opened in a browser.
     */
    private fun openBrandSite(view: View) {
        val brand =
            AppUtils.getPref(context, "PartnerBrand")
        val browserIntent =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse(String.format(BrandConfig.getHelpUrl(brand), AppUtils.getPref(context, "CustomerId"))),
            )
        requireContext().startActivity(browserIntent)
    }
}
