// Stand-ins for the Stripe SDK's payment models (the SDK is not served here): a card method and
// the parameters that create one, and a payment's status.
package com.stripe.android.model

data class PaymentMethod(val id: String?, val card: Card?) {
    data class Card(val last4: String?)

    enum class Type { Card }
}

/** What was typed into the card field. */
class PaymentMethodCreateParams(val cardNumber: String)

interface StripeIntent {
    enum class Status { Canceled, Processing, RequiresAction, RequiresConfirmation, RequiresPaymentMethod, Succeeded }
}
