/*
 * Shows a privacy policy or terms page from bundled HTML assets in a WebView and, on acceptance,
 * registers the customer held by the hosting SignUpActivity. onCreate reads the page kind from the
 * fragment arguments, and onCreateView needs it to pick the asset folder, file name and toolbar
 * title. The accept handler runs the registration calls in a coroutine. On success it moves to
 * SignUpCompletedFragment; on an ApiException it clears the back stack and returns to the account
 * info form with an error string id. onResume and onPause swap the toolbar title between this
 * page's title and the sign-up title.
 */
package app.signup.accountinfo

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.api.ApiException
import app.util.AppCoroutines
import app.util.AuthHelper
import app.util.AppUtils as VivaUtils
import com.nordelia.viva.R
import com.nordelia.viva.signUp.SignUpActivity
import java.util.Locale
import logging.Logger2
import registration.SignUpService

class LegalInfoFragment : Fragment() {

    /**
     * Chooses between the privacy and terms branches in onCreateView.
     */
    private lateinit var legalInfoType : LegalInfoType
    /**
     * Set in onCreateView and read in onResume, which the fragment lifecycle always runs after the
     * view is created.
     */
    private lateinit var pageTitle: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.containsKey(LegalInfoType::class.simpleName)
        // The argument key is the simple class name of LegalInfoType. A null arguments bundle
        // throws here, and a missing key makes the cast fail.
        legalInfoType = arguments!![LegalInfoType::class.simpleName] as LegalInfoType
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_legal_info, container, false)

        val acceptButton = view.findViewById<AppCompatButton>(R.id.accept_button)
        val webView = view.findViewById<WebView>(R.id.legal_info_webview)

        val path: String
        var filename: String? = null

        if (legalInfoType == LegalInfoType.PRIVACY) {
            path = "privacy-policy"
            pageTitle = resources.getString(R.string.privacy_policy_title)

            // try country specific version, fall back to English
            val act = activity as SignUpActivity
            // Locale.ROOT keeps the file name independent of the device language, so country "DE"
            // always becomes privacy-policy-de.html. The customer's country must be non-null.
            val countryCode = act.customer.country!!.lowercase(Locale.ROOT)

            filename = String.format(
                "privacy-policy-%s.html",
                countryCode
            )

            val assetList = resources.assets.list("privacy-policy")!!
            // A country without its own asset, such as one with no privacy-policy-xx.html, falls
            // back to the English page.
            if (!assetList.contains(filename)) {
                filename = "privacy-policy-en.html"
            }
        } else {
            path = "terms"
            pageTitle = resources.getString(R.string.terms_title)

            // the terms file name comes from a string resource
            val assetList = resources.assets.list("terms")!!
            // Since filename is still null on this branch, this check always takes the name from
            // the terms_body string resource. The next check falls back to terms-en.html when no
            // asset has that name.
            if (!assetList.contains(filename)) {
                filename = String.format(
                    "%s",
                    requireContext().resources.getString(R.string.terms_body)
                )
            }

            val assetList2 = resources.assets.list("terms")!!
            if (!assetList2.contains(filename)) {
                filename = "terms-en.html"
            }
        }

        // JavaScript must be on because LegalWebViewClient injects the stylesheet through
        // evaluateJavascript once each page finishes loading.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = LegalWebViewClient("file:///android_asset/legal-info.css", webView, this)
        webView.loadUrl("file:///android_asset/$path/$filename")

        acceptButton.setOnClickListener {
            // Blocks repeated taps while registration runs; the finally block turns the button
            // back on.
            acceptButton.isEnabled = false

            (activity as SignUpActivity).setLoadingVisible()

            AppCoroutines.launch {
                val signUpActivity = activity as SignUpActivity
                try {
                    try {
                        val paramMap = VivaUtils.buildParamMap(context, "foreground")
                        // The parameter map must hold app.uid and app.locale. A missing one throws
                        // a NullPointerException, which the ApiException handler does not catch,
                        // though the finally block still runs.
                        val uid = paramMap["app.uid"]!!
                        val locale = paramMap["app.locale"]!!
                        val customer = (activity as SignUpActivity).customer

                        // register returns a token. For partner sign-ups, registerPartner then
                        // needs that token and the customer's non-null email and password.
                        val token = SignUpService().register(uid, locale, customer)
                        if (signUpActivity.isPartnerSignUp()) {
                            SignUpService().registerPartner(
                                signUpActivity.customer.email!!,
                                signUpActivity.customer.password!!,
                                token.token()
                            )
                        }

                        signUpActivity.replaceFragment(SignUpCompletedFragment(), true)

                    } catch (e: ApiException) {
                        e.printStackTrace()

                        Logger2.instance.e("Signup didn't work. Error: ${e.message}")

                        // Clears every back stack entry so the account info form is shown on a
                        // fresh stack.
                        signUpActivity.supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

                        val errorId = AuthHelper.resolveErrorId(activity, e.message)

                        // Copies the activity's intent extras, or starts an empty bundle, so
                        // adding errorStringId leaves the intent's own extras unchanged.
                        val extras = signUpActivity.intent.extras?.let { Bundle(it) } ?: Bundle()
                        extras.putInt("errorStringId", errorId)
                        signUpActivity.replaceFragment(SignUpAccountInfoFragment.newInstance(extras))
                    }
                } finally {
                    // Runs after success or failure, so the button and loading indicator are
                    // always restored.
                    acceptButton.isEnabled = true
                    signUpActivity.setLoadingVisible(false)
                }
            }
        }

        return view
    }

    override fun onResume() {
        (activity as SignUpActivity).setToolbarTitle(pageTitle)

        super.onResume()
    }

    /**
     * Restores the sign-up title whenever this page leaves the foreground; onResume sets the page
     * title again on return.
     */
    override fun onPause() {
        (activity as SignUpActivity).setToolbarTitle(
            this@LegalInfoFragment.getString(R.string.signup_title)
        )

        super.onPause()
    }
}
