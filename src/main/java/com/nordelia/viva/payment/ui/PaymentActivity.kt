/*
 * Runs a subscription payment screen. It reads the saved customer and two intent flags, asks the
 * view model for an ephemeral key, and then reacts to the view model's callbacks. It shows either
 * a saved card or a card entry widget, checks the billing form, and then updates billing info or
 * creates or updates a subscription. Work goes out through viewModel calls and comes back through
 * the WebCallbacks and EphemeralKeyUpdateListener overrides, which hide the loader, re-enable the
 * confirm button, show error dialogs or open the success screen. The fields set in onCreate and by
 * the card callbacks decide which branch each callback takes. Extra card authentication results
 * come back in onActivityResult and are passed to viewModel.stripe.
 */
package com.nordelia.viva.payment.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider
import app.stripe.CustomerRepository
import logging.Logger2
import app.payment.PaymentViewModel
import app.payment.WebCallbacks
import app.util.AppUtils as VivaUtils
import app.util.ViewUtils
import app.web.bridge.WebViewController
import com.nordelia.viva.R
import com.nordelia.viva.components.SuccessActivity
import app.ui.binding.PaymentMethodBindingBase as ActivityPaymentBinding
import com.stripe.android.ApiResultCallback
import com.stripe.android.CustomerSession
import com.stripe.android.EphemeralKeyUpdateListener
import com.stripe.android.PaymentAuthConfig
import com.stripe.android.PaymentIntentResult
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.StripeIntent
import kotlinx.android.synthetic.main.activity_payment.*

class PaymentActivity : AppCompatActivity(), WebCallbacks, EphemeralKeyUpdateListener {

    // region Variables

    private lateinit var viewModel: PaymentViewModel
    // Copied from the saved customer in onCreate. Null or empty makes changeSubscription create a
    // subscription; otherwise that id is updated.
    private var subscriptionId: String? = null
    // Payment method id passed to updateBillingInfo. It is set from the selected method and
    // overwritten by any id delivered to onMessageReceived.
    private var defaultPaymentId: String? = null
    // From the "shouldStartGatewayFlow" extra. On success it also runs the installGatewayFlow
    // script, but only when isBillingInfoScreen is false.
    private var startGatewayFlow = false
    // Set to true when there is no saved card or the user taps the preview or edit icon.
    // submitPayment then attaches a new card from the widget instead of reusing defaultPaymentId.
    private var isManualCardEntry = false
    // Billing-only mode from the intent: agreements are hidden and not checked, submit updates
    // billing info, and the success texts differ.
    private var isBillingInfoScreen = false

    // endregion

    // region Override methods

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // do databinding
        viewModel = ViewModelProvider(this).get(PaymentViewModel::class.java)
        val binding: ActivityPaymentBinding = DataBindingUtil.setContentView(this, R.layout.activity_payment)
        binding.setViewModel(viewModel)

        // connect controller to viewmodel
        viewModel.paymentListener = this

        // get some intent extras
        val getStartedGatewayFlow = intent.getBooleanExtra("shouldStartGatewayFlow", false)
        // Must be read before setUpUi and openSuccessScreen consult it.
        startGatewayFlow = getStartedGatewayFlow

        val savedCustomer = CustomerRepository.repository.getCustomer(this)
        subscriptionId = savedCustomer.subscriptionId
        val stripeId = savedCustomer.stripeId
        val productId = intent.getStringExtra("planId")
        isBillingInfoScreen = intent.getBooleanExtra("isBillingInfoScreen", false)

        viewModel.planId = productId
        // The customer's stripeId is handed to the view model as ephemeralKey before the key
        // request starts.
        viewModel.ephemeralKey = stripeId
        // This activity is passed as the EphemeralKeyUpdateListener, so the reply arrives in
        // onKeyUpdate or onKeyUpdateFailure. paymentListener was set above so that later view
        // model callbacks also land here.
        viewModel.getEphemeralKey(this, this)

        // The loader stays visible and confirm stays disabled until a callback such as
        // onPaymentMethodSelected or onKeyUpdateFailure resets them.
        showLoading()
        if (!subscriptionId.isNullOrEmpty()) {
            // An existing subscription marks the view model as processing; onDestroy clears the
            // flag again.
            viewModel.processing = true
        }

        // setUpUi reads isBillingInfoScreen, so it has to run after the flag is read from the
        // intent.
        setUpUi()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.processing = false
        // Detaching the listener keeps callbacks that arrive after destruction from reaching this
        // activity's views.
        viewModel.paymentListener = null
        CustomerSession.endCustomerSession()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handle the result of stripe.handleNextActionForPayment
        val stripe = viewModel.stripe
        // If stripe is null the result is ignored. Otherwise this handles the outcome of
        // handleNextActionForPayment started in onScriptError.
        stripe?.onPaymentResult(requestCode, data, object : ApiResultCallback<PaymentIntentResult> {
            override fun onSuccess(result: PaymentIntentResult) {
                progress_loader.visibility = View.INVISIBLE
                btnConfirmSubscription.isEnabled = true

                val paymentIntent = result.intent
                val status = paymentIntent.status
                // A succeeded intent goes straight to the success screen.
                if (status == StripeIntent.Status.Succeeded) {
                    onPaymentSuccess()

                } else if (status == StripeIntent.Status.RequiresPaymentMethod) {
                    // Needs a new payment method: both agreements are unchecked so they must be
                    // ticked again, and the last error's message is shown (empty text if it has
                    // none).
                    clearAgreementChecks()
                    val error = paymentIntent.lastPaymentError!!.message
                    ViewUtils.showDialog(this@PaymentActivity, getString(R.string.general_error), error
                            ?: "")
                } else if (status == StripeIntent.Status.RequiresConfirmation) {
                    // Still needs confirmation: onScriptError runs the next action again with the
                    // same client secret. A null secret leaves the screen idle.
                    val paymentIntentSecret = paymentIntent.clientSecret
                    if (paymentIntentSecret != null) {
                        onScriptError(paymentIntentSecret)
                    }

                } else {
                    // Any other status counts as an unknown outcome.
                    clearAgreementChecks()
                    ViewUtils.showDialog(this@PaymentActivity, getString(R.string.general_error),
                            getString(R.string.payment_general_error_unknow_status))
                }
            }

            override fun onError(e: Exception) {
                progress_loader.visibility = View.INVISIBLE
                btnConfirmSubscription.isEnabled = true
                // A failed result resets the screen the same way as a rejected payment method,
                // then shows the exception message or the general subscription error.
                clearAgreementChecks()

                ViewUtils.showDialog(this@PaymentActivity, getString(R.string.general_error),
                        e.message ?: getString(R.string.subscription_error_general));
            }
        });
    }


    // region OvrRides

    /*
    * step 1
    * */

    override fun onKeyUpdate(stripeResponseJson: String) {
        Logger2.getInstance().log("PaymentActivity:: onKeyUpdate")
        // Step 1 succeeded, so the customer's payment methods are requested next.
        viewModel.getPaymentMethods2()
    }


    override fun onKeyUpdateFailure(errorCode: Int, message: String) {
        // errorCode and message are only received here; the user always sees the general
        // subscription error.
        Logger2.getInstance().log("PaymentActivity:: onKeyUpdateFailure")
        progress_loader.visibility = View.INVISIBLE
        btnConfirmSubscription.isEnabled = true
        ViewUtils.showDialog(this, getString(R.string.general_error), getString(R.string.subscription_error_general))
    }

    /*
    * step 2
    * */

    override fun onPaymentMethodSelected(paymentMethod: PaymentMethod?) {
        Logger2.getInstance().log("PaymentActivity:: onGetPaymentMethodSuccess")
        progress_loader.visibility = View.INVISIBLE
        btnConfirmSubscription.isEnabled = true

        // A null method leaves defaultPaymentId null, and updateCardUi then opens the card entry
        // widget.
        defaultPaymentId = paymentMethod?.id
        updateCardUi(paymentMethod)
    }

    /*
    * step 3
    * */

    override fun onRetry() {
        Logger2.getInstance().log("PaymentActivity:: onCustomerUpdatedSuccess")
        // On the billing screen the flow ends here; otherwise it goes on to create or update the
        // subscription.
        if (isBillingInfoScreen) {
            openSuccessScreen()
        } else  {
            changeSubscription()
        }
    }

    override fun onPaymentSuccess() {
        Logger2.getInstance().log("PaymentActivity:: onPaymentSuccess")
        openSuccessScreen()
    }

    public override fun onMessageReceived(message: String) {
        val paymentID = message
        Logger2.getInstance().log("PaymentActivity:: onPaymentMethodAttached defaultPaymentId " + defaultPaymentId + ", paymentId " + paymentID)
        // The message is taken as the new payment method id. proceedAfterValidation may still
        // update billing info before the subscription changes.
        defaultPaymentId = paymentID

        if (isBillingInfoScreen) {
            updateBillingInfo()
        } else {
            proceedAfterValidation()
        }
    }

    override fun onScriptError(paymentIntentClientSecret: String) {
        // Only the loader is hidden. Confirm stays disabled until onActivityResult reports the
        // outcome of the next action.
        progress_loader.visibility = View.INVISIBLE
        val stripe = viewModel.stripe
        stripe?.handleNextActionForPayment(this@PaymentActivity, paymentIntentClientSecret)
    }

    override fun onUrlChanged(error: String?) {
        // Falls back to the general subscription error when no text arrives.
        val errorMessage = error ?: getString(R.string.subscription_error_general)
        ViewUtils.showDialog(this, getString(R.string.general_error), errorMessage)
    }

    /*
    * step 4
    * */

    override fun onReady() {
        Logger2.getInstance().log("PaymentActivity:: onUpdateSubscriptionSuccess")
        openSuccessScreen()
    }

    override fun onTitleChanged(scriptTitle: String?) {
        progress_loader.visibility = View.INVISIBLE
        btnConfirmSubscription.isEnabled = true

        // The first matching exception text wins. For example, a title containing "CardException:
        // Your card was declined" shows the declined message. A null or unmatched title keeps the
        // general error.
        var errorMessage = getString(R.string.subscription_error_general)
        if (scriptTitle == null) {
            // Nothing
        } else if (scriptTitle.contains("com.stripe.exception.CardException: Your card has expired")) {
            errorMessage = getString(R.string.subscription_error_card_expired)
        } else if (scriptTitle.contains("com.stripe.exception.CardException: Your card's security code is incorrect")) {
            errorMessage = getString(R.string.subscription_error_card_code_incorrect)
        } else if (scriptTitle.contains("com.stripe.exception.CardException: Your card was declined")) {
            errorMessage = getString(R.string.subscription_error_card_declined)
        } else if (scriptTitle.contains("com.stripe.exception.CardException: Your card has insufficient funds")) {
            errorMessage = getString(R.string.subscription_error_card_insufficient_funds)
        } else if (scriptTitle.contains("com.stripe.exception.CardException: An error occurred while processing your card")) {
            errorMessage = getString(R.string.subscription_error_card_error_occurred)
        }
        ViewUtils.showDialog(this, getString(R.string.general_error), errorMessage)
    }

    override fun onNavigate(alert: String?) {
        // The alert text is shown as given, even when null.
        ViewUtils.showDialog(this, getString(R.string.general_error), alert)
    }

    override fun onClose() {
        // Empties whatever was typed into the card widget.
        payment_card_widget.clear()
    }

    override fun onPageLoaded(error: String?) {
        progress_loader.visibility = View.INVISIBLE
        btnConfirmSubscription.isEnabled = true
        // Also used by submitPayment for local validation errors. Each call resets the loader and
        // button and unchecks both agreements, and the card error is the default text.
        clearAgreementChecks()

        val errorMessage = error ?: getString(R.string.payment_general_error_card)
        ViewUtils.showDialog(this, getString(R.string.general_error), errorMessage)
    }

    // endregion

    // endregion

    fun showLoading() {
        // Shows the spinner and blocks confirm so a second submit can't start while a request
        // runs.
        progress_loader.visibility = View.VISIBLE
        btnConfirmSubscription.isEnabled = false
    }

    // region Private methods

    private fun changeSubscription() {
        Logger2.getInstance().log("PaymentActivity:: starting changeSubscription... currentSubscriptionId: $subscriptionId")
        // With no current subscription, a new one is created from the stored endpoint and
        // CustomerId preferences plus the view model's invoiceId. Otherwise subscriptionId is
        // updated.
        if (subscriptionId.isNullOrEmpty()) {
            val endpoint = VivaUtils.getPref(this, "lambda.endpoint.api")
            val customerId = VivaUtils.getPref(this, "CustomerId")
            viewModel.createSubscription(endpoint, customerId, viewModel.invoiceId)
        } else {
            viewModel.updateSubscription(this, subscriptionId!!)
        }
    }

    // Resets the header controls so they are in a consistent state before the screen finishes.
    private fun openSuccessScreen() {
        backBtn.visibility = View.INVISIBLE
        progress_loader.visibility = View.INVISIBLE
        btnConfirmSubscription.isEnabled = true

        var successDesc: String
        var nextText: String
        // Order matters: billing mode wins over the gateway flow. If both flags are true, the
        // billing message is shown and no script runs. The plain case leaves the button text
        // empty.
        when {
            isBillingInfoScreen -> {
                successDesc = getString(R.string.successfully_updated_billing_info)
                nextText = getString(R.string.ok)
            }
            startGatewayFlow -> {
                successDesc = getString(R.string.success_payment_description)
                nextText = getString(R.string.general_next)

                WebViewController.getInstance().evaluateScript("('installGatewayFlow')")
            }
            else -> {
                successDesc = getString(R.string.successfully_updated_subscription)
                nextText = ""
            }
        }

        // ScreenShow success
        setResult(10)
        val intent = Intent(this, SuccessActivity::class.java)
        intent.putExtra("successDescription", successDesc)
        intent.putExtra("successButtonText", nextText)
        startActivity(intent)
        finish()
    }

    private fun submitPayment() {
        // Validation of check boxes
        if (!isBillingInfoScreen && (!payment_agreement1.isChecked || !payment_agreement2.isChecked)) {
            onPageLoaded(getString(R.string.payment_error_accept_agreements))
            return
        }

        // Validate form
        if (email.text.isNullOrEmpty()
                || address.text.isNullOrEmpty()
                || postCode.text.isNullOrEmpty()
                || city.text.isNullOrEmpty()
                || country.text.isNullOrEmpty()) {
            onPageLoaded(getString(R.string.payment_error_missing_billing_info))
            return
        }

        // The loader is shown only after validation passes, so early errors never leave it
        // spinning.
        showLoading()
        // Call to create new payment method
        if (isManualCardEntry) {
            // The params are null when the widget's card input is incomplete or invalid, which
            // gives the valid-card error.
            val params = payment_card_widget.paymentMethodCreateParams
            if (params != null) {
                viewModel.attachNewCard(this, params)
            } else {
                onPageLoaded(getString(R.string.payment_error_valid_card))
            }
        } else {
            // Without manual entry, the existing defaultPaymentId is reused.
            if (!isBillingInfoScreen) {
                proceedAfterValidation()
            } else {
                updateBillingInfo()
            }
        }
    }

    private fun hasBillingInfoChanged(): Boolean {
        val savedCustomer = CustomerRepository.repository.getCustomer(this)

        // Compares each form field with the stored customer. If the stored address is null, the
        // address fields compare null with non-null text, so the info counts as changed.
        return !(savedCustomer.email == email.text.toString()
                && savedCustomer.address?.address == address.text.toString()
                && savedCustomer.address?.postCode == postCode.text.toString()
                && savedCustomer.address?.city == city.text.toString()
                && savedCustomer.address?.country == country.text.toString())
    }

    private fun updateBillingInfo() {
        // defaultPaymentId may still be null here when no method was selected or attached.
        viewModel.updateBillingInfo(this,
                email.text.toString(),
                address.text.toString(),
                postCode.text.toString(),
                city.text.toString(),
                country.text.toString(),
                defaultPaymentId)
    }

    private fun proceedAfterValidation() {
        // Unchanged billing details skip the billing update and go straight to the subscription
        // change.
        if (hasBillingInfoChanged()) {
            updateBillingInfo()
        } else {
            changeSubscription()
        }
    }

    private fun updateCardUi(paymentMethod: PaymentMethod?) {
        Logger2.getInstance().log("PaymentActivity:: starting updateCardUi")
        // A saved card is shown only when last4 is non-empty. For example, last4 "4242" is
        // formatted into the billing_info_ending_with string.
        val last4 = paymentMethod?.card?.last4
        if (!last4.isNullOrEmpty()) {
            // Hide card form, show saved card.
            ViewUtils.hideView(payment_card_widget)
            val text = getString(R.string.billing_info_ending_with)
            val endingWith = String.format(text, last4)
            payment_card_preview.setText(endingWith)

            ViewUtils.showView(payment_card_edit_imageview)
            ViewUtils.showView(payment_card_preview)


            // Tapping the preview or the edit icon has the same effect: switch to manual entry and
            // reveal the widget.
            payment_card_preview.setOnClickListener {
                isManualCardEntry = true
                ViewUtils.hideView(payment_card_edit_imageview)
                ViewUtils.hideView(payment_card_preview)
                ViewUtils.showView(payment_card_widget)
            }

            payment_card_edit_imageview.setOnClickListener  {
                isManualCardEntry = true
                ViewUtils.hideView(payment_card_edit_imageview)
                ViewUtils.hideView(payment_card_preview)
                ViewUtils.showView(payment_card_widget)
            }

        } else {
            // With no usable saved card, manual entry is the only option.
            isManualCardEntry = true

            ViewUtils.hideView(payment_card_edit_imageview)
            ViewUtils.hideView(payment_card_preview)

            ViewUtils.showView(payment_card_widget)
        }
    }

    private fun setUpUi() {
        Logger2.getInstance().log("PaymentActivity:: starting setUI")

        // build strip3ds2 authentication
        val customization = PaymentAuthConfig.Stripe3ds2UiCustomization.Builder
                .createWithAppTheme(this)
                .build()

        // Global 3DS2 settings using the app theme. They must be in place before any
        // handleNextActionForPayment call.
        PaymentAuthConfig.init(PaymentAuthConfig.Builder()
                .set3ds2Config(PaymentAuthConfig.Stripe3ds2Config.Builder()
                        .setTimeout(5)
                        .setUiCustomization(customization)
                        .build())
                .build())

        // build strip3ds2 authentication option ends ..................

        val savedCustomer = CustomerRepository.repository.getCustomer(this)

        backBtn.setOnClickListener {
            // Back closes the screen without calling setResult.
            finish()
        }

        // Card field
        payment_card_widget.setPostalCodeEnabled(false)
        payment_card_widget.setCardHint("1234 1234 1234 1234")

        // Populate billing values
        email.setText(savedCustomer.email)
        // A null address gives empty fields, and hasBillingInfoChanged will then count them as
        // changed.
        address.setText(savedCustomer.address?.address)
        postCode.setText(savedCustomer.address?.postCode)
        city.setText(savedCustomer.address?.city)
        country.setText(savedCustomer.address?.country)
        // Billing mode hides the agreements and relabels the header and button.
        if (isBillingInfoScreen) {
            ViewUtils.hideView(payment_agreement1)
            ViewUtils.hideView(payment_agreement2)

            headerTitle.text = getString(R.string.subscription_billing_info_title)
            btnConfirmSubscription.text = getString(R.string.general_update)
            btnConfirmSubscription.text = getString(R.string.general_update)
        } else {
            // Set agreement texts
            var agreementString = resources.getString(R.string.payment_agreement1)
            // The app name fills the placeholder in each agreement text.
            agreementString = String.format(agreementString, VivaUtils.getAppName(this))
            payment_agreement1.text = agreementString

            agreementString = resources.getString(R.string.payment_agreement2)
            agreementString = String.format(agreementString, VivaUtils.getAppName(this))
            payment_agreement2.text = agreementString

            ViewUtils.showView(payment_agreement1)
            ViewUtils.showView(payment_agreement2)
        }

        // Every confirm tap goes through submitPayment's validation.
        btnConfirmSubscription.setOnClickListener {
            submitPayment()
        }

    }

    private fun clearAgreementChecks() {
        // Called after each failed attempt so the user has to accept the agreements again before
        // resubmitting.
        payment_agreement1.isChecked = false
        payment_agreement2.isChecked = false
    }

    // endregion

    companion object


}
