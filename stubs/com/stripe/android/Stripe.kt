// Stand-in for Stripe's Android SDK (a payment service, not rebuilt): it lets the payment screens
// run and charges nothing. A card number that passes the Luhn check becomes a payment method; the
// charge itself is the backend's, whose billing stand-in declines unless a test makes it pay. No
// payment step ever needs the SDK, and the customer has no saved cards. Only the members that the
// app calls.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.stripe.android.exception.APIConnectionException
import com.stripe.android.model.PaymentMethod
import com.stripe.android.model.PaymentMethodCreateParams
import com.stripe.android.model.StripeIntent
import java.util.UUID

internal const val INVALID_NUMBER = "Your card number is incorrect."

interface ApiResultCallback<in T> {
    fun onSuccess(result: T)
    fun onError(e: Exception)
}

class Stripe(context: Context, publishableKey: String) {
    fun createPaymentMethod(params: PaymentMethodCreateParams, idempotencyKey: String? = null, callback: ApiResultCallback<PaymentMethod>) {
        val digits = params.cardNumber.reversed().mapIndexed { i, c -> (c - '0').let { if (i % 2 == 1) (it * 2).let { d -> if (d > 9) d - 9 else d } else it } }
        if (params.cardNumber.length in 12..19 && digits.sum() % 10 == 0) {
            callback.onSuccess(PaymentMethod("pm_" + UUID.randomUUID(), PaymentMethod.Card(params.cardNumber.takeLast(4))))
        } else {
            callback.onError(APIConnectionException(INVALID_NUMBER))
        }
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

    /** Answered on the main thread, as the SDK answers. */
    fun getPaymentMethods(type: PaymentMethod.Type, listener: PaymentMethodsRetrievalListener) {
        Handler(Looper.getMainLooper()).post { listener.onPaymentMethodsRetrieved(emptyList()) }
    }

    companion object {
        private var instance: CustomerSession? = null

        /** As the SDK does, the session asks the provider for its customer's key at once. */
        @JvmStatic
        fun initCustomerSession(context: Context, provider: EphemeralKeyProvider) {
            instance = CustomerSession()
            provider.createEphemeralKey(API_VERSION, object : EphemeralKeyUpdateListener {
                override fun onKeyUpdate(stripeResponseJson: String) {}
                override fun onKeyUpdateFailure(responseCode: Int, message: String) {}
            })
        }

        private const val API_VERSION = "2020-03-02"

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
