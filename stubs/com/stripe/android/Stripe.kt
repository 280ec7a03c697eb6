// Stand-in for Stripe's Android SDK (a payment service, not served here and not rebuilt): it lets
// the payment screens run and always answers unpaid. No card is charged or saved; every request
// fails with "payments are not available". Only the members that the app calls.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.stripe.android.exception.APIConnectionException
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.StripeIntent

internal const val UNAVAILABLE = "payments are not available"

interface ApiResultCallback<in T> {
    fun onSuccess(result: T)
    fun onError(e: Exception)
}

class Stripe(context: Context, publishableKey: String) {
    fun createPaymentMethod(params: PaymentMethodCreateParams, idempotencyKey: String? = null, callback: ApiResultCallback<PaymentMethod>) {
        callback.onError(APIConnectionException(UNAVAILABLE))
    }

    /** No payment step is ever started, so no result belongs to this SDK. */
    fun onPaymentResult(requestCode: Int, data: Intent?, callback: ApiResultCallback<PaymentIntentResult>): Boolean = false

    fun handleNextActionForPayment(activity: Activity, clientSecret: String) {}
}

class PaymentConfiguration private constructor(val publishableKey: String) {
    companion object {
        @JvmStatic
        fun getInstance(context: Context) = PaymentConfiguration("")
    }
}

class PaymentIntentResult(val intent: PaymentIntent)

class PaymentIntent(val status: StripeIntent.Status?, val clientSecret: String?, val lastPaymentError: Error?) {
    class Error(val message: String?)
}

data class StripeError(val message: String? = null, val type: String? = null, val code: String? = null)

interface EphemeralKeyUpdateListener {
    fun onKeyUpdate(stripeResponseJson: String)
    fun onKeyUpdateFailure(responseCode: Int, message: String)
}

interface EphemeralKeyProvider {
    fun createEphemeralKey(apiVersion: String, keyUpdateListener: EphemeralKeyUpdateListener)
}

/** A customer's saved cards: there are none. */
class CustomerSession private constructor() {
    interface PaymentMethodsRetrievalListener {
        fun onPaymentMethodsRetrieved(paymentMethods: List<PaymentMethod>)
        fun onError(errorCode: Int, errorMessage: String, stripeError: StripeError?)
    }

    fun getPaymentMethods(type: PaymentMethod.Type, listener: PaymentMethodsRetrievalListener) {
        listener.onPaymentMethodsRetrieved(emptyList())
    }

    companion object {
        private var instance: CustomerSession? = null

        @JvmStatic
        fun initCustomerSession(context: Context, provider: EphemeralKeyProvider) {
            instance = CustomerSession()
        }

        @JvmStatic
        fun getInstance(): CustomerSession = instance ?: throw IllegalStateException("CustomerSession was not initialized")

        @JvmStatic
        fun endCustomerSession() {
            instance = null
        }
    }
}

class PaymentAuthConfig private constructor() {
    class Builder {
        fun set3ds2Config(config: Stripe3ds2Config) = this
        fun build() = PaymentAuthConfig()
    }

    class Stripe3ds2Config private constructor() {
        class Builder {
            fun setTimeout(minutes: Int) = this
            fun setUiCustomization(customization: Stripe3ds2UiCustomization) = this
            fun build() = Stripe3ds2Config()
        }
    }

    class Stripe3ds2UiCustomization private constructor() {
        class Builder private constructor() {
            fun build() = Stripe3ds2UiCustomization()

            companion object {
                @JvmStatic
                fun createWithAppTheme(activity: Activity) = Builder()
            }
        }
    }

    companion object {
        @JvmStatic
        fun init(config: PaymentAuthConfig) {}
    }
}
