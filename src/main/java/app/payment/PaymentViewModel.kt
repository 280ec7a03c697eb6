/*
 * Drives card setup and subscription management against a backend, and reports each outcome to
 * whichever UI listeners are assigned. A listener left null gets no callback. Most operations read
 * the API endpoint and customer id from preferences, or take them as arguments, then run a
 * repository call inside AppCoroutines.launch and route the result or an ApiException to the
 * listeners. State is shared through mutable fields: ephemeralKey must be non-empty before
 * getEphemeralKey or getPaymentMethods2 do more than report failure, and planId must be set before
 * updateSubscription. Adding a card is a chain in which attachNewCard creates the method with
 * Stripe and then calls attachPaymentMethod to register it with the backend.
 */
package app.payment

import android.content.Context
import androidx.lifecycle.ViewModel
import app.api.ApiException
import app.payment.repositories.PaymentRepository
import app.payment.repositories.SubscriptionRepository
import app.payment.repositories.VivaEphemeralKeyProvider
import app.subscription.CancelSubscriptionView
import app.util.AppCoroutines
import app.util.AppUtils as VivaUtils
import billing.BillingHistoryView
import com.nordelia.viva.R
import com.stripe.android.ApiResultCallback
import com.stripe.android.CustomerSession
import com.stripe.android.EphemeralKeyUpdateListener
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import com.stripe.android.StripeError
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import app.stripe.CustomerRepository
import logging.Logger2
import payment.plans.PlansView

class PaymentViewModel : ViewModel() {

    /**
     * Stays null until attachNewCard runs, and each call to attachNewCard replaces it with a new
     * client.
     */
    var stripe: Stripe? = null
        private set
    /**
     * updateSubscription asserts planId is non-null, and createSubscription passes it on as it is.
     */
    var planId: String? = null
    /**
     * A null or empty key makes getEphemeralKey and getPaymentMethods2 report failure instead of
     * contacting Stripe.
     */
    var ephemeralKey: String? = null
    var paymentMethodId: String? = null
    /**
     * Set when a subscription payment fails, from the invoice id in the response.
     */
    var invoiceId: String? = null

    var subscriptionListener: PlansView? = null
    var paymentListener:WebCallbacks? = null
    var billingListener: BillingHistoryView? = null
    var cancelListener: CancelSubscriptionView? = null

    var processing: Boolean = false

    private fun initStripe(context: Context){
        // PaymentConfiguration must already be initialised for this context, or getInstance has no
        // publishable key to give.
        stripe = Stripe(context, PaymentConfiguration.getInstance(context).publishableKey)
    }

    /**
     * Uses the CustomerSession singleton, so getEphemeralKey must have initialised the session
     * before this runs.
     */
    fun getPaymentMethods2(){
        Logger2.getLogger().e("PaymentViewModel:: start getPaymentMethods")
        if(!ephemeralKey.isNullOrEmpty()){
            CustomerSession.getInstance().getPaymentMethods(PaymentMethod.Type.Card, object : CustomerSession.PaymentMethodsRetrievalListener {
                override fun onPaymentMethodsRetrieved(paymentMethods: List<PaymentMethod>) {
                    Logger2.getLogger().e("PaymentViewModel:: response $paymentMethods")

                    // Only the first card is forwarded, and an empty list is reported as null.
                    if(paymentMethods.isNotEmpty()) paymentListener?.onPaymentMethodSelected(paymentMethods[0])
                    else paymentListener?.onPaymentMethodSelected(null)
                }

                override fun onError(i: Int, errorMessage: String, stripeError: StripeError?) {
                    Logger2.getLogger().e("PaymentViewModel:: Error while getting paymentMethods: $errorMessage")
                    // The failure text reaches the UI through onUrlChanged.
                    paymentListener?.onUrlChanged(errorMessage)
                }
            })
        } else {
            Logger2.getLogger().e("PaymentViewModel:: error getPaymentMethods")
            // A missing key is reported as onUrlChanged(null), unlike the Stripe error path, which
            // passes a message.
            paymentListener?.onUrlChanged(null)
        }

    }

    /**
     * Initialises the shared CustomerSession with a provider built from the stored endpoint, the
     * customer id and the cached key. The given listener is handed on to that provider. If no key
     * is cached, it only calls onPageLoaded(null).
     */
    fun getEphemeralKey(context:Context, listener: EphemeralKeyUpdateListener){
        Logger2.getLogger().e("PaymentViewModel:: starting getEphemeralKey")
        val endpoint = VivaUtils.getPref(context, "lambda.endpoint.api")
        val customerId = VivaUtils.getPref(context, "CustomerId")
        if (!ephemeralKey.isNullOrEmpty()) {
            // The !! is needed because ephemeralKey is a mutable property, so the compiler cannot
            // narrow it after the null check.
            CustomerSession.initCustomerSession(context, VivaEphemeralKeyProvider(endpoint, customerId, ephemeralKey!!, listener))
        } else paymentListener?.onPageLoaded(null)

    }

    fun attachNewCard(context:Context, params: PaymentMethodCreateParams) {
        Logger2.getLogger().e("PaymentViewModel:: start attachNewCard")
        initStripe(context)
        // The !! holds because initStripe assigned stripe on the line before.
        stripe!!.createPaymentMethod(params, callback = object :ApiResultCallback<PaymentMethod>{
            override fun onSuccess(result: PaymentMethod) {
                Logger2.getLogger().e("PaymentViewModel:: createPaymentMethodNew onSuccess $result")
                // The id is stored before the backend call, so paymentMethodId is set even if
                // attaching then fails.
                paymentMethodId = result.id!!
                val endpoint = VivaUtils.getPref(context, "lambda.endpoint.api")
                val customerId = VivaUtils.getPref(context, "CustomerId")
                attachPaymentMethod(context, endpoint, customerId, result.id!!)
            }
            override fun onError(e: Exception) {
                Logger2.getLogger().e("PaymentViewModel:: onPaymentMethodError $e")
                paymentListener?.onTitleChanged(e.message!!)
            }
        })
    }

    fun attachPaymentMethod(context: Context, endpoint: String, customerId: String, paymentId: String){
        Logger2.getLogger().e("PaymentViewModel:: start attachPayment, paymentId $paymentId")

        AppCoroutines.launch {
            try {
                // A response with a null error counts as success, and the payment id is echoed to
                // onMessageReceived.
                val res = PaymentRepository().attachPayment(endpoint, customerId, paymentId)
                if(res.error == null) paymentListener?.onMessageReceived(paymentId)
                else {
                    Logger2.getLogger().e("PaymentViewModel:: error attachPaymentMethod ${res.error?.message!!}")
                    paymentListener?.onTitleChanged(res.error?.message!!)
                }

            } catch (e: ApiException){
                Logger2.getLogger().e("PaymentViewModel:: ApiException error attachPaymentMethod $e")
                paymentListener?.onTitleChanged(e.message!!)

            }
        }
    }


    fun updateSubscription(context: Context, subscriptionId: String) {
        Logger2.getLogger().e("PaymentViewModel:: updateSubscriptionNew subscriptionId $subscriptionId, planId $planId")

        val endpoint = VivaUtils.getPref(context, "lambda.endpoint.api")
        val customerId = VivaUtils.getPref(context, "CustomerId")

        AppCoroutines.launch {
            try {
                // The !! makes a call with no planId fail inside the coroutine, before any request
                // is sent.
                val res = SubscriptionRepository().updateSubscription(endpoint, customerId, subscriptionId, planId!!)
                Logger2.getLogger().e("PaymentViewModel:: updateSubscriptionNew PaymentResponse = $res")
                paymentListener?.onReady()
                subscriptionListener?.onSuccess()
            } catch (e: ApiException) {
                paymentListener?.onPageLoaded(null)
                subscriptionListener?.onError(context.getString(R.string.subscription_error_general))
            }
        }
    }

    fun cancelSubscription(context: Context, subscriptionId: String){
        Logger2.getLogger().e("PaymentViewModel:: start cancelSubscription...subscriptionId $subscriptionId")
        val endpoint = VivaUtils.getPref(context, "lambda.endpoint.api")
        val customerId = VivaUtils.getPref(context, "CustomerId")
        Logger2.getLogger().e("PaymentViewModel:: start cancelSubscription...endpoint $endpoint")
        AppCoroutines.launch {
            try {
                val res = SubscriptionRepository().cancelSubscription(endpoint, customerId, subscriptionId)
                Logger2.getLogger().e("PaymentViewModel:: cancelSubscription response ${res.endsAt}")
                // The end date from the response goes to both the cancel screen and the plans
                // screen.
                cancelListener?.onCancelSucceeded(res.endsAt)
                subscriptionListener?.onCancelled(res.endsAt)

            } catch (e: ApiException) {
                cancelListener?.onCancelFailed()
                subscriptionListener?.onError(context.getString(R.string.subscription_error_general))
            }
        }
    }

    /**
     * Unlike update and cancel, this takes the endpoint and customer id as arguments instead of
     * reading them from preferences.
     */
    fun createSubscription(endpoint: String, customerId: String, invoiceId: String?) {
        Logger2.getLogger().e("PaymentViewModel:: start createSubscription invoiceId $invoiceId")
        AppCoroutines.launch {
            try {
                val res = PaymentRepository().subscriptionPlanPayment(endpoint, customerId, planId, invoiceId)

                // The two flags pick the path. If both are false, the subscription was created. If
                // paymentFailed is true, failure is reported whatever actionRequired says. If only
                // actionRequired is true, the action secret is forwarded.
                if (!res.paymentFailed!! && !res.actionRequired!!) {
                    paymentListener?.onSubscriptionCreated()
                    subscriptionListener?.onSuccess()

                } else if (res.paymentFailed!!) {
                    paymentListener?.onClose()
                    // The qualified name is needed because the invoiceId parameter shadows the
                    // field.
                    this@PaymentViewModel.invoiceId = res.invoiceId
                    // Failure text is chosen in order: errorMessage, then error.message. If
                    // neither exists, only paymentListener is told, with null.
                    if (res.errorMessage != null) {
                        paymentListener?.onPageLoaded(res.errorMessage)
                        subscriptionListener?.onError(res.errorMessage)
                    } else if(res.error != null) {
                        paymentListener?.onPageLoaded(res.error?.message!!)
                        subscriptionListener?.onError(res.error?.message!!)
                    }else paymentListener?.onPageLoaded(null)

                } else if(res.actionRequired!!){
                    // With no action secret, no listener is called on this path.
                    if(res.actionSecret != null) paymentListener?.onScriptError(res.actionSecret)

                } else {
                    paymentListener?.onPageLoaded(res.error?.message!!)
                    subscriptionListener?.onError(res.error?.message!!)
                }
            } catch (e: ApiException) {
                paymentListener?.onPageLoaded(e.message!!)
                subscriptionListener?.onError(e.message!!)
            }
        }
    }

    fun getAllSubscriptionPlans(context: Context, endpoint: String, customerId: String) {
        // The loading state is shown before any request, and each outcome below calls onError or
        // showPlans, except the early return.
        subscriptionListener?.showLoading()
        AppCoroutines.launch {
            try {
                val cust = SubscriptionRepository().getStripeCustomer(endpoint, customerId)
                // The customer is saved locally even when it has no stripeId. In that case the
                // return below makes no further listener call.
                CustomerRepository.saveCustomer(context, cust)

                if(cust.stripeId == null) return@launch

                val res = PaymentRepository().getAllSubscriptionPlans(endpoint, customerId)

                // The customer's current planId goes along with the plans. An empty plan list is
                // shown as the payment dialog error.
                if (res.plans.isNotEmpty()) subscriptionListener?.showPlans(res.plans, cust.planId)
                else subscriptionListener?.onError(context.getString(R.string.payment_dialog_error_message))
            } catch (e: ApiException) {
                subscriptionListener?.onError(e.message!!)
            }
        }
    }

    fun getBillingHistory(context: Context) {
        Logger2.getLogger().e("PaymentViewModel:: load billing history")

        val customerId = VivaUtils.getPref(context, "CustomerId")
        val endpoint = VivaUtils.getPref(context, "lambda.endpoint.api")

        AppCoroutines.launch {
            try {
                val res = SubscriptionRepository().billingHistory(endpoint, customerId)
                billingListener?.showHistory(res)
            } catch (e: ApiException){
                // Unlike the other handlers, this passes e.message without asserting it is
                // non-null.
                billingListener?.showError(e.message)
            }
        }

    }

    fun updateBillingInfo(context: Context, email: String, address: String, postalCode: String,
                          city: String, state: String, stripeId: String?){
        Logger2.getLogger().e("PaymentViewModel:: start updateBillingInfo")
        val customerId = VivaUtils.getPref(context, "CustomerId")
        val endpoint = VivaUtils.getPref(context, "lambda.endpoint.api")

        // Without a stripeId, no request is made and the general error goes to onNavigate.
        if(stripeId == null){
            paymentListener?.onNavigate(context.getString(R.string.subscription_error_general))
            return
        }

        AppCoroutines.launch {
           try {
               SubscriptionRepository().updateCustomerStripe(endpoint, email, address, postalCode, city, state, stripeId, customerId)
                // onRetry signals that the billing details were saved.
                paymentListener?.onRetry()
           } catch (e: ApiException){
               paymentListener?.onNavigate(e.message)
           }
        }
    }
}
