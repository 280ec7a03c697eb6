/*
 * Runs the LG account sign-in step of a wizard inside a WebView. After attach, onViewCreated
 * configures the WebView, loads the authorize address and starts a timer. When the sign-in page
 * finishes loading, the step moves to START. When the redirect address loads, its query is parsed,
 * the state is checked, and the code, user number and backend URL are passed to LgRepository in a
 * coroutine, which ends in SUCCESS or FAILURE. Each state callback shows or hides the same five
 * views, and loginUrl must be set in onAttach before accountUrl or authorize is read.
 */
package com.nordelia.viva.wizard.lge.fragment

import app.util.AppUtils
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.lge.LgRepository
import java.math.BigInteger
import java.security.SecureRandom
import java.util.Locale
import app.util.AppCoroutines

class LgLoginFragment : LgStepFragment() {
    private lateinit var loginUrl: LoginUrl
    /**
     * Read when the fragment is constructed, so MainActivity.getInstance() must already return an
     * instance with its endpoint set.
     */
    private val redirectUri = MainActivity.getInstance().lambdaApiEndpoint + "lg-ac/oauth/"
    /**
     * 130 random bits written in base 32, which gives at most 26 characters; each fragment
     * instance gets its own value, and parseUrl compares the returned state against it.
     */
    private val oauthState: String = BigInteger(130, SecureRandom()).toString(32)

    /** The LG account's address: the "lg.account.url" setting, else the country's LG account host. */
    private val accountUrl: String
        get() = AppUtils.getPref(requireContext(), "lg.account.url").ifEmpty { loginUrl.baseUrl }

    override val defaultTitle: String get() = getString(LGStep.LOGIN.title)

    override fun back(): LGStep = backLg()

    override fun backLg(): LGStep = LGStep.INTRO

    /**
     * While INIT or LOADING, quitting goes back to INTRO if a callback is still awaited and to
     * NO_STEP otherwise; every other state returns to INTRO.
     */
    override fun quit(): LGStep {
        return when (currentState) {
            State.LOADING, State.INIT ->
                if (isCallbackRequired) LGStep.INTRO else LGStep.NO_STEP

            else -> LGStep.INTRO
        }
    }

    override fun next(response: Any?): LGStep = nextLg(response)

    override fun nextLg(response: Any?): LGStep = LGStep.GUIDE

    /**
     * Hides the WebView behind the mask and shows the failure icon with the given message.
     */
    override fun onFailure(message: String) {
        super.onFailure(message)
        stepFrame?.hideAllButtons()
        requireView().findViewById<TextView>(R.id.tvMessage).show(message)
        requireView().findViewById<ImageView>(R.id.ivStep).show(R.drawable.lg_failed)
        requireView().findViewById<ProgressBar>(R.id.progressBar).hide()
        requireView().findViewById<View>(R.id.webViewMask).show()
        requireView().findViewById<WebView>(R.id.loginWebView).hide()
    }

    override fun onInit() {
        super.onInit()
        // Setting this to true lets onPageFinished react to the sign-in page and lets authenticate
        // act on its result.
        isCallbackRequired = true
        stepFrame?.hideAllButtons()
        requireView().findViewById<ImageView>(R.id.ivStep).show(R.drawable.redirect)
        requireView().findViewById<TextView>(R.id.tvMessage).show(getString(R.string.lgstep_login_redirect))
        requireView().findViewById<ProgressBar>(R.id.progressBar).show()
        requireView().findViewById<View>(R.id.webViewMask).hide()
        requireView().findViewById<WebView>(R.id.loginWebView).show()
    }

    override fun onLoading() {
        super.onLoading()
        stepFrame?.hideAllButtons()
        requireView().findViewById<ImageView>(R.id.ivStep).show(R.drawable.setting)
        requireView().findViewById<TextView>(R.id.tvMessage).show(getString(R.string.lgstep_login_wait))
        requireView().findViewById<ProgressBar>(R.id.progressBar).show()
        requireView().findViewById<View>(R.id.webViewMask).show()
        requireView().findViewById<WebView>(R.id.loginWebView).hide()
    }

    override fun onStarted() {
        super.onStarted()
        stepFrame?.hideAllButtons()
        requireView().findViewById<TextView>(R.id.tvMessage).hide()
        requireView().findViewById<ImageView>(R.id.ivStep).hide()
        requireView().findViewById<ProgressBar>(R.id.progressBar).hide()
        requireView().findViewById<View>(R.id.webViewMask).hide()
        requireView().findViewById<WebView>(R.id.loginWebView).show()
    }

    override fun onSuccess() {
        super.onSuccess()
        stepFrame?.showNextOnly()
        requireView().findViewById<TextView>(R.id.tvMessage).show(getString(R.string.lgstep_login_success))
        requireView().findViewById<ImageView>(R.id.ivStep).show(R.drawable.lg_success)
        requireView().findViewById<ProgressBar>(R.id.progressBar).hide()
        requireView().findViewById<View>(R.id.webViewMask).show()
        requireView().findViewById<WebView>(R.id.loginWebView).hide()
    }

    @SuppressLint("SetJavaScriptEnabled", "UseKtx")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Setup runs in a later main-thread message, after onViewCreated has returned.
        view.post {
            view.findViewById<WebView>(R.id.loginWebView).settings.javaScriptEnabled = true
            view.findViewById<WebView>(R.id.loginWebView).settings.javaScriptCanOpenWindowsAutomatically = true
            view.findViewById<WebView>(R.id.loginWebView).settings.builtInZoomControls = false
            // The scale argument is a percentage, so pages open at 150%.
            view.findViewById<WebView>(R.id.loginWebView).setInitialScale(150)

            view.findViewById<WebView>(R.id.loginWebView).webViewClient = object : WebViewClient() {
                @Suppress("OVERRIDE_DEPRECATION")
                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String,
                    failingUrl: String?
                ) {
                    // Any error reported through this overload fails the step.
                    transition(State.FAILURE)
                }


                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    if (request != null) {
                        val currentURL = request.url.toString()

                        // Navigation to Google sign-in is cancelled by returning true, and a toast
                        // is shown instead; any other URL falls through to the default handling,
                        // which lets the WebView load it.
                        if (currentURL.startsWith("https://accounts.google.com")) {
                            Toast.makeText(
                                context!!,
                                getString(R.string.lgstep_error_google),
                                Toast.LENGTH_SHORT
                            ).show()
                            return true // Prevents loading the URL
                        }
                    }

                    return super.shouldOverrideUrlLoading(view, request)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Each finished page snoozes the timer that was started when the first address
                    // was loaded.
                    snoozeTimer()

                    // The sign-in page triggers START only while a callback is still awaited, so a
                    // page reload after that has no effect.
                    if (url!!.startsWith(accountUrl + "spx/login/signIn") && isCallbackRequired) {
                        transition(State.START, getString(R.string.lgstep_title_login))
                    } else if (url.startsWith(redirectUri)) {
                        parseUrl(url)
                    }
                }
            }
            // resumeTimers restarts JavaScript timers, which are shared by every WebView in the
            // process.
            view.findViewById<WebView>(R.id.loginWebView).resumeTimers()
            view.findViewById<WebView>(R.id.loginWebView).loadUrl(authorize())
            startTimer()
        }
    }

    private fun authorize(): String = accountUrl +
            "emp/v2/authorize?" +
            "response_type=code&" +
            "client_id=YOUR_LG_CLIENT_ID&" +
            "redirect_uri=$redirectUri&" +
            "state=$oauthState&&" +
            "country=${loginUrl.name}&" +
            "language=${loginUrl.language}"

    /**
     * Splits on "?" and then on "&" and "="; for example, "…/oauth/?code=abc&state=xyz" yields
     * {code=abc, state=xyz}. Values are kept as they appear, without decoding.
     */
    private fun parseUrl(url: String) {
        val result = HashMap<String, String>()
        val parts = url.split("?")
        val params = parts[1].split("&")
        for (param in params) {
            val pair = param.split("=")
            result[pair[0]] = pair[1]
        }

        // A state that does not match this instance's value stops the flow before any code is
        // sent.
        if (result["state"] != oauthState) {
            transition(State.FAILURE)
            return
        }

        transition(State.LOADING, getString(R.string.lgstep_login_loading))

        authenticate(
            result["code"]!!,
            result["user_number"]!!,
            result["oauth2_backend_url"]!!
        )

    }

    @Suppress("SameParameterValue")
    private fun authenticate(code: String, userId: String, backendUrl: String) {
        // The timer runs for the whole network call, and the finally block snoozes it whatever the
        // outcome.
        startTimer()
        AppCoroutines.launch {
            try {
                val r = LgRepository()
                // Locale.ROOT keeps the lowercasing independent of the device language; for
                // example, "TR" always becomes "tr".
                var login = r.lgAuthenticate(code, userId, backendUrl, loginUrl.name.lowercase(Locale.ROOT))

                // The flag is read after the suspending call, so a result that arrives once the
                // flag has been cleared is ignored.
                if (isCallbackRequired) {
                    if (!login.authenticated)
                        transition(State.FAILURE)
                    else {
                        // The flag is set again before checkLgAuth and read again afterwards, so
                        // SUCCESS is shown only if it is still true once that check returns.
                        isCallbackRequired = true
                        LgRepository().checkLgAuth()

                        if (isCallbackRequired)
                            transition(State.SUCCESS)
                    }
                }
            } catch (e: Exception) {
                // An exception becomes FAILURE only while a callback is still awaited.
                e.printStackTrace()
                if (isCallbackRequired)
                    transition(State.FAILURE)
            } finally {
                snoozeTimer()
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Resolved here, before the view exists, because authorize and accountUrl read loginUrl
        // when the page is loaded.
        loginUrl = LoginUrl.getLocale(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_lg_login, container, false)


    companion object {
        @JvmStatic
        fun newInstance() = LgLoginFragment().apply {
            arguments = Bundle()
        }
    }
}
