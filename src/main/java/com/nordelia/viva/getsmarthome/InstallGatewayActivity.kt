/*
 * Shows gateway installation steps for legacy brands and is opened by GetSmartHomeScreenActivity
 * for a result. onCreate reads the optional phone number, then setupClickListeners wires the close
 * button, an optional help call and the connected button. The connected button runs the install
 * script and returns result code 10 so that the calling screen closes too.
 */
package com.nordelia.viva.getsmarthome

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import app.util.ViewUtils
import app.web.bridge.WebViewController
import com.google.firebase.analytics.FirebaseAnalytics
import com.nordelia.viva.R

class InstallGatewayActivity : AppCompatActivity() {

    private var analytics: FirebaseAnalytics? = null
    private var phoneNumber: String? = null

    /**
     * Result 10 must be set before finish for the caller to see it. The close button skips this,
     * so the caller receives RESULT_CANCELED instead.
     */
    private fun finishWithInstalled() {
        WebViewController.getInstance().evaluateScript("('installGatewayFlow')")
        setResult(10)
        finish()
    }

    @Suppress("DEPRECATION")
    private fun dialPhoneNumber() {
        analytics?.logEvent("installGatewayActivity_phoneNumberCall", null)
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
        startActivity(intent)
    }

    private fun setupClickListeners() {
        findViewById<AppCompatImageView>(R.id.install_gateway_close).setOnClickListener {
            finish()
        }

        // The help button is revealed only when the phoneNumber extra exists, because
        // Bundle.getString returns null for a missing key.
        if (phoneNumber != null) {
            ViewUtils.show(findViewById<AppCompatButton>(R.id.install_gateway_help_button))
            findViewById<AppCompatButton>(R.id.install_gateway_help_button).setOnClickListener {
                dialPhoneNumber()
            }
        }

        findViewById<AppCompatButton>(R.id.install_gateway_connected_button).setOnClickListener {
            analytics?.logEvent("installGatewayActivity_installButton", null)
            finishWithInstalled()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_install_gateway)

        analytics = FirebaseAnalytics.getInstance(this)

        // The !! throws if the activity is started without extras.
        val bundle = intent.extras!!

        phoneNumber = bundle.getString("phoneNumber")

        setupClickListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        analytics = null
    }
}
