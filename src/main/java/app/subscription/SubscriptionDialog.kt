/*
 * Shows a popup asking the user to confirm cancelling a subscription, with the partner brand from
 * stored preferences named in the body. The primary button uses the caller's title; confirming
 * notifies the listener and then closes, while the secondary button only closes. If setListener
 * was not called before confirming, confirm just dismisses.
 */
package app.subscription

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import app.ui.PopupDialog
import app.util.AppUtils as PrefUtils
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds

class SubscriptionDialog(
    context: Context,
    private val buttonActionTitle: String
) : PopupDialog(context) {

    private var listener: SubscriptionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val partnerBrand = PrefUtils.getPref(context, "PartnerBrand")
        setHeaderText(context.getString(R.string.cancel_subscription_alert_title))
        // The description resource is a format string, and its placeholder receives partnerBrand.
        setBodyText(String.format(context.getString(R.string.cancel_subscription_alert_description), partnerBrand))
        setPrimaryButtonText(buttonActionTitle)
        setSecondaryButtonText(context.getString(R.string.continue_subscription_button_title))

        // Both icons are cleared so the buttons show text only.
        setPrimaryIcon(null)
        setSecondaryIcon(null)

        // findViewById needs the views laid out by super.onCreate, so these lookups must stay
        // after that call.
        findViewById<AppCompatButton>(ResourceIds.confirmButton).setOnClickListener { onConfirmClicked(it) }
        findViewById<AppCompatButton>(ResourceIds.dismissButton).setOnClickListener { onCancelClicked(it) }
    }

    private fun onConfirmClicked(view: View) {
        // listener may be null; the dialog still dismisses either way.
        listener?.openCancelSubscription()
        dismiss()
    }
    private fun onCancelClicked(view: View) {
        dismiss()
    }

    fun setListener(listener: SubscriptionListener?) {
        this.listener = listener
    }

}
