/*
 * Shows the confirmation screen after an account is removed, styled and worded for the partner
 * brand stored in preferences. The description template is filled with that brand's app name. One
 * button opens the brand's help URL with the stored customer id filled in, and the close button
 * acts as back.
 */
package com.nordelia.viva.profile.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import brand.BrandConfig
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import app.util.AppUtils as PreferenceUtils

class ProfileRemovedActivity : AppCompatActivity() {
    /**
     * setTheme must run before super.onCreate so the brand theme applies when views are inflated;
     * an empty stored brand keeps the default theme but is still passed to the later BrandConfig
     * calls.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val partnerBrand = PreferenceUtils.getPref(this, "PartnerBrand")
        if (partnerBrand != "") {
            setTheme(BrandConfig.getDeviceScreenThemeResId(partnerBrand))
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile_removed_confirmation)

        val brandName = BrandConfig.getAppName(partnerBrand)
        val description = findViewById<AppCompatTextView>(ResourceIds.descriptionText)

        val template = getString(R.string.accounts_removal_confirmation_description)
        val expanded = String.format(template, brandName)
        description.text = expanded

        findViewById<AppCompatButton>(ResourceIds.accountPageButton).setOnClickListener { pref -> openAccountPage(partnerBrand, pref) }
        findViewById<AppCompatButton>(ResourceIds.closeButton).setOnClickListener { it -> onCloseClicked(it) }
    }

    private fun onCloseClicked(it: View) {
        this.onBackPressed()
    }

    /**
     * The brand's help URL is a format template into which String.format places the customer id;
     * the result is opened with a VIEW intent, and the clicked view is not used.
     */
    private fun openAccountPage(brand: String, view: View) {
        val customerId = PreferenceUtils.getPref(this, "CustomerId")
        val url = String.format(BrandConfig.getHelpUrl(brand), customerId)
        val uri = Uri.parse(url)
        this.startActivity(Intent("android.intent.action.VIEW", uri))
    }

}
