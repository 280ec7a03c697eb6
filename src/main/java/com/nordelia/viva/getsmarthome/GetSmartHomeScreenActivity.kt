/*
 * Shows the smart-home onboarding screen. onCreate reads isSubscriptionActive from the launch
 * extras, then setupViews loads the partner brand and its phone number and wires the close button,
 * the call note, the webshop link and the ready-setup button. A ready-setup click takes one of
 * three paths, chosen from isPartnerEligible, isSubscriptionActive and hasPendingDrawer: an alert
 * offering a call, the subscription drawer, or the gateway install flow. Legacy brands install
 * through InstallGatewayActivity, and onActivityResult closes this screen when that activity
 * returns result code 10.
 */
package com.nordelia.viva.getsmarthome

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import app.payment.SubscriptionPopupFragment
import app.util.AppUtils as VivaUtils
import app.web.bridge.WebViewController
import brand.BrandConfig
import com.google.firebase.analytics.FirebaseAnalytics
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.DeviceActions
import com.nordelia.viva.DrawerCompartmentView
import com.nordelia.viva.R
import com.nordelia.viva.payment.ui.plans.SubscriptionPlansActivity

class GetSmartHomeScreenActivity : AppCompatActivity(), DeviceActions {

    private lateinit var getSmartHomeButton: AppCompatButton
    private lateinit var readySetupButton: AppCompatButton
    private lateinit var closeButton: AppCompatImageView
    private lateinit var drawerCompartmentView: DrawerCompartmentView
    private lateinit var getSmartHomeNote: AppCompatTextView

    private var analytics: FirebaseAnalytics? = null
    /**
     * These flags gate the call note and the ready-setup branches. Of the three, only
     * isSubscriptionActive is read from the launch extras, in onCreate.
     */
    private var isPartnerEligible = false
    private var isSubscriptionActive = false
    private var hasPendingDrawer = false

    /**
     * Used for non-legacy brands: hands the flow name to the shared WebViewController as a script
     * and closes this screen without waiting for a result.
     */
    private fun startInstallGatewayFlow() {
        WebViewController.getInstance().evaluateScript("('installGatewayFlow')")
        finish()
    }

    @Suppress("DEPRECATION")
    private fun dialPhoneNumber(phoneNumber: String) {
        analytics?.logEvent("getSmartHomeExperience_phoneNumberCall", null)
        // The number goes into a tel: URI as is, and ACTION_DIAL only opens the dialer with it
        // prefilled, so no call permission is needed.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
        startActivity(intent)
    }

    @Suppress("DEPRECATION")
    private fun setupViews() {
        val partner = VivaUtils.getPref(this, "PartnerBrand")
        // The brand's phone number comes from getBrandSubtitle. If it is empty, the note gets no
        // underline or click handler and the alert has no call option.
        val phoneNumber = BrandConfig.getBrandSubtitle(partner)
        drawerCompartmentView = findViewById(R.id.drawersContainer)
        // The drawer fragment is registered under this tag up front so that a later ready-setup
        // click can show it by the same tag through showFragmentWithArgs.
        drawerCompartmentView.showFragmentInDrawer(
            SubscriptionPopupFragment(),
            "SubscriptionDrawerFragment"
        )

        // Handle close button
        closeButton = findViewById(R.id.get_smart_home_close)
        closeButton.setOnClickListener {
            BottomNavigationController.getInstance().isVisible2=true
            finish()
        }


        // Handle Call note
        getSmartHomeNote = findViewById(R.id.get_smart_home_note)
        if (isPartnerEligible) {
            if (phoneNumber.isNotEmpty()) {
                val labelText = getString(R.string.get_smart_home_note)
                val spannable = SpannableString(labelText)
                // The underline runs from 0 to the label's full length, so the whole note reads as
                // tappable.
                spannable.setSpan(UnderlineSpan(), 0, labelText.length, 0)
                getSmartHomeNote.text = spannable
                getSmartHomeNote.setOnClickListener { dialPhoneNumber(phoneNumber) }
            }
        }

        // Handle "Get a smart ready home" button
        getSmartHomeButton = findViewById(R.id.get_smart_home_button)

        // Handle "Ready setup" button
        readySetupButton = findViewById(R.id.get_smart_home_ready_setup_button)
        readySetupButton.setOnClickListener {
            analytics?.logEvent("getSmartHomeExperience_readySetupClick", null)
            // Branch order matters. An eligible partner with no subscription and no pending drawer
            // gets the alert. A pending drawer opens only without a subscription. Every other case
            // goes to installation.
            if (isPartnerEligible && !isSubscriptionActive && !hasPendingDrawer) {
                // With a phone number, the alert asks to call and offers yes and no. Without one,
                // it shows the general message with a single OK.
                val(message,okText)  =  if (phoneNumber.isNotEmpty()) {
                    getString(R.string.alert_get_smart_home_message_call) to getString(R.string.alert_get_smart_home_call_no)
                } else {
                    getString(R.string.alert_get_smart_home_message_general) to getString(R.string.ok)
                }
                val dialog =androidx.appcompat.app.AlertDialog.Builder(this).apply {
                  setMessage(message)
                    if (phoneNumber.isNotEmpty()) {
                        setPositiveButton(getString(R.string.alert_get_smart_home_call_yes)) { _, _ ->
                            dialPhoneNumber(phoneNumber)
                        }
                    }
                    // The empty negative handler relies on the dialog closing itself when a button
                    // is clicked.
                    setNegativeButton(okText) { _, _ -> }
                }
                dialog.show()
            } else if (hasPendingDrawer && !isSubscriptionActive) {
                drawerCompartmentView.showFragmentWithArgs(
                    "SubscriptionDrawerFragment",
                    Bundle(), this
                )
            } else {
                if (BrandConfig.isLegacyBrand(partner)) {
                    val installGatewayIntent = Intent(this, InstallGatewayActivity::class.java)
                    installGatewayIntent.putExtra("phoneNumber", phoneNumber)
                    // onActivityResult checks only the result code, not this request code 10.
                    startActivityForResult(installGatewayIntent, 10)
                } else { // trigger your gateway pairing flow directly
                    startInstallGatewayFlow()
                }
            }

        }

        // Handle get links
        var getSmartHomeLink = BrandConfig.getHelpUrl(partner)
        val customerId = VivaUtils.getPref(this, "CustomerId")

        if(BrandConfig.isLegacyBrand(partner)) {
            getSmartHomeButton.text = getString(R.string.get_smart_home_go_to_webshop)
            readySetupButton.text = getString(R.string.get_smart_home_ready_install)
            // For legacy brands the help URL is a format pattern. If it holds %s and CustomerId is
            // "42", then 42 replaces the placeholder. The button labels also switch to the webshop
            // and install wording.
            getSmartHomeLink = java.lang.String.format(getSmartHomeLink, customerId)
        }
        getSmartHomeButton.setOnClickListener {
            analytics?.logEvent("getSmartHomeExperience_smartHomeLink", null)
            BottomNavigationController.getInstance().isVisible2=true
            // The URL is parsed at click time, but getSmartHomeLink has already been formatted
            // earlier in setupViews.
            val uri = Uri.parse(getSmartHomeLink)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
            finish()
        }
    }

    /** Both the activity and DeviceActions declare onStop: the activity's own runs. */
    public override fun onStop() {
        super<AppCompatActivity>.onStop()
    }

    override fun onStart2() {
        val subscriptionPlansIntent = Intent(this, SubscriptionPlansActivity::class.java)
        subscriptionPlansIntent.putExtra("shouldStartGatewayFlow", true)
        // This DeviceActions callback replaces this screen with the subscription plans screen and
        // passes shouldStartGatewayFlow so that screen starts the gateway flow.
        startActivity(subscriptionPlansIntent)
        finish()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // If InstallGatewayActivity is closed with its X, it sets no result, so resultCode is
        // RESULT_CANCELED (0) and this screen stays open.
        super.onActivityResult(requestCode, resultCode, data)
        // InstallGatewayActivity returns 10 once the install flow has been started
        if (resultCode == 10) {
            finish()
        }
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_get_smart_home)

        analytics = FirebaseAnalytics.getInstance(this)

        // The !! throws if the activity is started without extras. A missing isSubscriptionActive
        // key reads as false.
        val bundle = intent.extras!!

        isSubscriptionActive = bundle.getBoolean("isSubscriptionActive")

        setupViews()
    }

    override fun onDestroy() {
        super.onDestroy()
        analytics = null
    }

    companion object
}
