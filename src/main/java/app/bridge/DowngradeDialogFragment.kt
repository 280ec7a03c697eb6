/*
 * Shows a downgraded-subscription popup as a fragment: onCreateView inflates the popup layout,
 * onViewCreated fills in the title and a customer-service button that dials a brand phone number,
 * and updateDescription then sets the description and primary button from stored preferences.
 * updateDescription runs on every resume and on every hide or show, so the text follows later
 * changes to the admin flag or partner brand. Admin users get a button that opens
 * RemoveDevicesActivity; other users get an extra line of text and no primary button.
 */
package app.bridge

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.nordelia.viva.R
import com.nordelia.viva.devices.subscription.RemoveDevicesActivity

import kotlinx.android.synthetic.main.fragment_dialog_popup.*

import app.util.AppUtils as PreferenceUtils
import app.util.ViewUtils

import androidx.appcompat.content.res.AppCompatResources as DrawableResources

import brand.BrandConfig

class DowngradeDialogFragment : Fragment() {

    /**
     * Dials the string that BrandConfig returns for the stored partner brand. ACTION_DIAL only
     * opens the dialer with the number filled in, and an empty string starts nothing.
     */
    private fun callPartner() {
        val partnerBrand = PreferenceUtils.getPref(context, "PartnerBrand")
        val subtitle: String = BrandConfig.getBrandSubtitle(partnerBrand)
        if (subtitle.isNotEmpty()) {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$subtitle")))
        }
    }

    /**
     * Runs once per created view. It sets only the fixed texts and the click handler, and leaves
     * the description to updateDescription.
     */
    private fun bindButtons() {

        fragment_dialog_popup_title
            .setText(getString(R.string.subscription_downgraded_title))
        fragment_dialog_popup_secondary_button
            .setText(getString(R.string.general_customer_service))

        //add phone icon
        val icon: Drawable? = DrawableResources.getDrawable(requireContext(),
            R.drawable.phone_icon)
        // The icon goes in the start (left) slot at its own size, and a null drawable leaves the
        // button without one.
        fragment_dialog_popup_secondary_button
            .setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)

        //call customer service
        fragment_dialog_popup_secondary_button.setOnClickListener {
            callPartner()

        }
    }

    fun updateDescription() {
        val partnerBrand = PreferenceUtils.getPref(context, "PartnerBrand")
        val partnerName = BrandConfig.getAppName(partnerBrand)


        val isAdminUser = PreferenceUtils.getBoolPref(context, "isAdminUser", false)
        if (isAdminUser) {
            fragment_dialog_popup_description
                .setText(
                    String.format(
                        getString(R.string.subscription_downgraded_description),
                        partnerName
                    )
                )
            fragment_dialog_popup_primary_button
                .setText(getString(R.string.general_select_devices))
            fragment_dialog_popup_primary_button
                .setOnClickListener {
                    val intent = Intent(context, RemoveDevicesActivity::class.java)
                    // Started through the host activity, so the result for request code 1401
                    // reaches the activity's onActivityResult, not this fragment. With no activity
                    // attached, the click does nothing.
                    activity?.startActivityForResult(intent, 1401)
                }

            ViewUtils.show(fragment_dialog_popup_primary_button)

        } else {
            // Non-admins see the same formatted text, followed by a newline, a space and the
            // no-admin note.
            fragment_dialog_popup_description
                .setText(
                    String.format(
                        getString(R.string.subscription_downgraded_description),
                        partnerName
                    )
                        + "\n " + getString(R.string.subscription_downgraded_description_no_admin)
                )
            ViewUtils.hide(fragment_dialog_popup_primary_button)

        }

    }

    /**
     * Called for both hiding and showing, and the refresh runs either way.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        updateDescription()
    }

    override fun onResume() {
        super.onResume()
        updateDescription()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindButtons()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dialog_popup, container, false)
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        private val TAG: String = "DowngradeDialogFragment"

        @JvmStatic
        fun tagName(): String {
            return TAG
        }
    }
}
