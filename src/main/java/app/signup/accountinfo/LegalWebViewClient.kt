/*
 * Opens links from the legal pages in outside apps instead of the WebView and restyles each loaded
 * page with an injected stylesheet. The fragment is kept to start the external activity.
 */
package app.signup.accountinfo

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import android.webkit.WebViewClient

class LegalWebViewClient(private val cssUrl : String, private val webView: WebView, private val fragment: LegalInfoFragment) : WebViewClient() {

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // open every link in an external app
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        try {
            fragment.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // no installed app can open this link
        }
        // Returning true stops the WebView from loading the URL itself. If no installed app
        // handles the intent, the tap does nothing.
        return true
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Appends a stylesheet link for cssUrl to the page head. This runs after the page finishes
        // so the head exists, and it needs JavaScript enabled on the WebView.
        val javascript = "var link = document.createElement('link');" +
                " link.setAttribute('href','" + cssUrl + "');" +
                " link.setAttribute('rel', 'stylesheet');" +
                " link.setAttribute('type','text/css');" +
                " document.head.appendChild(link);"

        webView.evaluateJavascript(javascript, null)
        super.onPageFinished(view, url)
    }
}
