// Stand-in for the Stripe SDK's card field (the SDK is not served here): a text field for the card
// number; what was typed becomes the parameters for a payment method.
package com.stripe.android.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import com.stripe.android.model.PaymentMethodCreateParams

class CardInputWidget(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    private var postalCodeEnabled = true

    fun setPostalCodeEnabled(enabled: Boolean) {
        postalCodeEnabled = enabled
    }

    val paymentMethodCreateParams: PaymentMethodCreateParams?
        get() = text?.toString()?.filter { it.isDigit() }?.takeIf { it.isNotEmpty() }?.let { PaymentMethodCreateParams(it) }

    fun setCardHint(hint: String) {
        this.hint = hint
    }

    fun clear() {
        setText("")
    }
}
