/*
 * Hosts insurance portal pages in a WebView and picks the page from the "type" intent extra. For
 * claim, recharge and onBoarding it builds a portal URL from intent extras and AlarmState values
 * and loads it; "ihd" only wires a back button, and any other type closes the activity. The
 * WebView client keeps navigation inside the portal and hands PDF and mailto links to other apps.
 * It finishes the activity when a portal URL signals close or ok, first flagging AlarmState for a
 * reload. On claim pages the file input opens an image chooser, and the pending WebView callback
 * waits in a field until onActivityResult answers and clears it.
 */
package com.nordelia.viva.security

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.Toast

import androidx.fragment.app.FragmentActivity

import app.util.AppUtils
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.security.repository.OnBoardingBody

import java.io.UnsupportedEncodingException
import java.util.ArrayList

class NsWebViewActivity : FragmentActivity() {
    /** The insurance portal's address: the "insurance.portal" setting, else the portal's own host. */
    private val portal: String
        get() = AppUtils.getPref(this, "insurance.portal").ifEmpty { "https://insurance.example/portal/" }

    /**
     * Each holds the page's pending file request until the chooser result arrives;
     * onActivityResult ignores any result that comes in while both are null.
     */
    private var fileCallback: ValueCallback<Uri>? = null
    private var fileCallbackArray: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_insurance)

        // The "ihd" type gets no WebView setup here; only its back button is wired, and the
        // activity stays open until the user goes back.
        when (intent.getStringExtra("type")) {
            "ihd" -> {
                findViewById<ImageButton>(R.id.btnBack)?.setOnClickListener {
                    onBackPressed()
                }
            }
            else -> {
                findViewById<WebView>(R.id.wvInsurance)?.apply {
                    settings.javaScriptEnabled = true
                    settings.javaScriptCanOpenWindowsAutomatically = true
                    settings.builtInZoomControls = false
                    settings.domStorageEnabled = true
                    overScrollMode = View.OVER_SCROLL_NEVER
                    // Remote DevTools debugging of this WebView is on only when the app is built
                    // debuggable.
                    WebView.setWebContentsDebuggingEnabled(
                        0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
                    )
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            super.onPageStarted(view, url, favicon)
                            // Only pages under the portal address can end the activity, and the
                            // markers may sit anywhere in the URL, e.g. portal +
                            // "done?nsr_action:close" triggers it.
                            url?.takeIf {
                                url.startsWith(portal)
                            }?.apply {
                                if(url.contains("nsr_action:close") || url.contains("nsr_action:ok")) {
                                    // Before closing, AlarmState is flagged as loading and the
                                    // main activity is set to observe it again.
                                    AlarmState.getInstance().run {
                                        loading = true
                                        observeAlarmState(MainActivity.getInstance())
                                    }
                                    finish()
                                }
                            }
                        }

                        // Returning true cancels the navigation in this WebView. Checks run in
                        // order: any URL containing ".pdf", even a portal one, goes to an external
                        // viewer, then mailto links, then portal URLs load normally, and every
                        // other URL is dropped without opening anything. A null request or URL
                        // falls back to the default handling.
                        override fun shouldOverrideUrlLoading(
                            view: WebView?,
                            request: WebResourceRequest?
                        ): Boolean {
                            val url = request?.url
                            return url?.let {
                                val urlStr = url.toString()
                                if (urlStr.contains(".pdf")) {
                                    startActivity(Intent(Intent.ACTION_VIEW, it))
                                    return true
                                }

                                if (urlStr.startsWith("mailto:")) {
                                    Intent(Intent.ACTION_SEND).run {

                                        // Every "mailto:" occurrence is removed, and the rest of
                                        // the string becomes the sole recipient.
                                        type = "text/html"
                                        putExtra(
                                            Intent.EXTRA_EMAIL, arrayOf(
                                                urlStr.replace(
                                                    "mailto:",
                                                    ""
                                                )
                                            )
                                        )

                                        startActivity(
                                            Intent.createChooser(
                                                this, getString(R.string.einsurance_send_email)
                                            )
                                        )
                                    }
                                    return true
                                }

                                if (urlStr.startsWith(portal)) {
                                    return super.shouldOverrideUrlLoading(view, request)
                                }
                                return true
                            } ?: super.shouldOverrideUrlLoading(view, request)
                        }
                    }

                    when(intent.getStringExtra("type")) {
                        "claim" -> {
                            // Only the claim type installs a chrome client, so file inputs on
                            // recharge and onboarding pages get the default handling, which opens
                            // no chooser.
                            webChromeClient = object : WebChromeClient() {
                                override fun onShowFileChooser(
                                    webView: WebView?,
                                    filePathCallback: ValueCallback<Array<Uri>>,
                                    fileChooserParams: FileChooserParams?
                                ): Boolean {
                                    // Returning true commits this activity to answering the
                                    // callback exactly once, which handleFileResult does.
                                    fileCallbackArray = filePathCallback
                                    openImageChooser()
                                    return true
                                }
                            }

                            loadClaimPage()
                        }

                        "recharge" -> loadRechargePage()
                        "onBoarding" -> loadOnBoardingPage(intent)

                        else -> finish()
                    }
                }
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any page still loading when the activity goes away; the safe call covers a view
        // that can't be found.
        findViewById<WebView>(R.id.wvInsurance)?.stopLoading()
    }

    companion object

    /**
     * The claim URL is the portal address plus the claim page query, with optional video
     * parameters appended.
     */
    @Throws(UnsupportedEncodingException::class)
    private fun buildInsuranceUrl(activationUid: String, videos: Array<String>?): String {
        // activationUid and the token are URL-encoded; homixUid is inserted as it is.
        var url = portal + String.format(
            "claim.html?homixUid=%s&activationUid=%s&ns_token=%s",
            AlarmState.getInstance().homixUid,
            activationUid.encodeUrlComponent(),
            AlarmState.getInstance().getToken()
        )

        // Each non-null video adds its own encoded video_url parameter in array order, e.g. ["a
        // b", "c"] appends "&video_url=a%20b&video_url=c"; a null array adds none.
        videos?.forEach {
            it?.let {
                url += String.format("&video_url=%s", it.encodeUrlComponent())
            }
        }

        return url
    }

    /**
     * homixUid and the token are formatted in unchanged, with no encoding step here.
     */
    @Throws(UnsupportedEncodingException::class)
    private fun buildRechargeUrl() = portal + String.format(
        "charge.html?homixUid=%s&ns_token=%s",
        AlarmState.getInstance().homixUid,
        AlarmState.getInstance().getToken()
    )


    /**
     * homixUid comes from the body, and the cu parameter carries the string from
     * body.encodeBase64(), inserted without URL encoding.
     */
    @Throws(UnsupportedEncodingException::class)
    private fun buildOnBoardingUrl(body: OnBoardingBody) = portal + String.format(
        "onboarding.html?homixUid=%s&cu=%s",
        body.homixUid,
        body.encodeBase64()
    )

    /**
     * Opens a system chooser for one openable image; request code 10000 must match the checks in
     * onActivityResult and handleFileResult.
     */
    private fun openImageChooser() {
        Intent(Intent.ACTION_GET_CONTENT).run {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            startActivityForResult(Intent.createChooser(this, "Image Chooser"), 10000)
        }
    }

    /**
     * Any exception while building or loading the URL shows the generic error toast and closes the
     * activity.
     */
    private fun loadRechargePage() {
        try {
            buildRechargeUrl().run {
                findViewById<WebView>(R.id.wvInsurance)?.apply {
                    // resumeTimers acts on every WebView in the process, so the page's JavaScript
                    // timers run even if another WebView paused them.
                    resumeTimers()
                    loadUrl(this@run)
                }
            }
        } catch (e: Exception) {
            Toast.makeText(
                this,
                getString(R.string.general_error_message),
                Toast.LENGTH_LONG
            ).show()
            finish()
        }
    }

    private fun loadOnBoardingPage(intent: Intent?) {
        // A null intent loads nothing and leaves the activity open on an empty WebView.
        intent?.let {
            try {
                // email, lastname, firstname and homixUid are required: a missing one throws at !!
                // and ends in the catch below, while address, city and zipCode may be null.
                buildOnBoardingUrl(
                    OnBoardingBody(
                        it.getStringExtra("email")!!,
                        it.getStringExtra("lastname")!!,
                        it.getStringExtra("firstname")!!,
                        it.getStringExtra("homixUid")!!,
                        it.getStringExtra("address"),
                        it.getStringExtra("city"),
                        it.getStringExtra("zipCode")
                    )
                ).run {
                    findViewById<WebView>(R.id.wvInsurance)?.apply {
                        resumeTimers()
                        loadUrl(this@run)
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(
                    this,
                    getString(R.string.general_error_message),
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }
    }

    private fun loadClaimPage() {
        intent?.let {
            try {
                // activationUid is required in the same way; the video array is optional.
                buildInsuranceUrl(
                    it.getStringExtra("activationUid")!!,
                    it.getStringArrayExtra("video")
                ).run {
                    findViewById<WebView>(R.id.wvInsurance)?.apply {
                        resumeTimers()
                        loadUrl(this@run)
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(
                    this,
                    this@NsWebViewActivity.getString(R.string.general_error_message),
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }
    }

    /**
     * Results with other request codes, or with no pending callback, are ignored. The array
     * callback takes precedence, and the single-Uri callback gets the data URI, or null when the
     * pick was cancelled or returned no intent.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode != 10000) {
            return
        }

        if (fileCallback == null && fileCallbackArray == null) {
            return
        }

        val result = if ((intent == null) || (resultCode != Activity.RESULT_OK)) null else intent.data

        when {
            fileCallbackArray != null -> handleFileResult(requestCode, resultCode, intent)
            fileCallback != null -> {
                fileCallback?.onReceiveValue(result)
                fileCallback = null
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun handleFileResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        if ((requestCode != 10000) || fileCallbackArray == null) {
            return
        }

        var result: Array<Uri>? = null
        // Only a successful result that carries an intent is read; anything else leaves result
        // null.
        if ((resultCode == Activity.RESULT_OK) && (intent != null)) {
            val dataString = intent.dataString
            val clipData = intent.clipData

            when {
                // A multi-item result arrives as clipData, and each item's URI is collected in
                // order.
                clipData != null -> {
                    val uriList = ArrayList<Uri>()
                    for (i in 0 until clipData.itemCount)
                    {
                        val item = clipData.getItemAt(i)
                        uriList.add(item.uri)
                    }
                    result = uriList.toTypedArray()
                }
            }

            // A data string, when present, replaces the clipData list with one URI, e.g. two clip
            // items plus a data string yield a single URI.
            dataString?.let {
                result = arrayOf(Uri.parse(dataString))
            }
        }

        // A cancelled pick is delivered as null, which lets the page's file input open the chooser
        // again.
        fileCallbackArray?.apply {
            onReceiveValue(result)
        }

        // Cleared so the answered callback is never used again and the next file request stores a
        // fresh one.
        fileCallbackArray = null
    }
}
