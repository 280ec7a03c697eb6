/*
 * Device-limit popup: onCreate fills in the header, body and button texts, then wires the primary
 * button to an upgrade path chosen by the stored partner brand and the secondary button to closing
 * the dialog.
 */
package app.bridge

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.widget.AppCompatButton

import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.payment.ui.plans.SubscriptionPlansActivity

import app.ui.PopupDialog
import app.util.AppUtils as PreferenceUtils

import brand.BrandConfig

class SubscriptionLimitDialog(context: Context) :
    PopupDialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setBodyText(context.getString(R.string.device_limit_reached_description))
        setHeaderText(context.getString(R.string.device_limit_reached_title))
        setPrimaryButtonText(context.getString(R.string.device_limit_upgrade_subscription))
        setSecondaryButtonText(context.getString(R.string.general_continue))

        setPrimaryIcon(R.drawable.icon_new_page)
        setSecondaryIcon(null)

        findViewById<AppCompatButton>(ResourceIds.popupPrimaryButton).setOnClickListener {
            val partnerBrand = PreferenceUtils.getPref(context, "PartnerBrand")
            // Legacy brands open a web page in the browser, with the stored customer id put into
            // the brand's help URL through String.format. Other brands go to
            // SubscriptionPlansActivity inside the app.
            if (BrandConfig.isLegacyBrand(partnerBrand)) {
                val customerId = PreferenceUtils.getPref(context, "CustomerId")
                val subscriptionUrl = BrandConfig.getHelpUrl(partnerBrand)
                val url =
                    String.format(subscriptionUrl, customerId)

                val webIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
                context.startActivity(webIntent)
            } else {
                val intent = Intent(context, SubscriptionPlansActivity::class.java)
                // Passes shouldStartGatewayFlow as false for SubscriptionPlansActivity to read.
                intent.putExtra("shouldStartGatewayFlow", false)
                context.startActivity(intent)
            }
        }

        findViewById<AppCompatButton>(ResourceIds.popupSecondaryButton).setOnClickListener {
            // Only closes the popup; no upgrade path is started.
            this.dismiss()
        }

    }
}
