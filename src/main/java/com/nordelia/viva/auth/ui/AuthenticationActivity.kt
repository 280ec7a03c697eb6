/*
 * Shows the authentication screen and binds its layout to an AuthenticationViewModel. It registers
 * itself as that model's navigator, so the model drives the progress bar, the error dialog and
 * completion through showLoading, showError and finishWithResult. On completion it returns
 * authResultCode as the activity result. That code comes from the launching intent's authCode
 * extra, or is 1621 if the extra is absent.
 */
package com.nordelia.viva.auth.ui

import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.ViewModelProvider
import app.auth.AuthNavigator
import app.auth.AuthenticationViewModel
import app.ui.binding.AuthBindingBase
import app.util.ViewUtils
import app.util.AppUtils as VivaUtils
import brand.BrandConfig
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.components.CenteredToolbar

class AuthenticationActivity : AppCompatActivity(), AuthNavigator {
    private lateinit var viewModel: AuthenticationViewModel

    private var authResultCode: Int = 1621

    override fun onCreate(savedInstanceState: Bundle?) {
        val pref = VivaUtils.getPref(applicationContext, "PartnerBrand")

        // setTheme must run before super.onCreate and setContentView so the inflated views use the
        // brand theme; an empty preference keeps the default theme.
        if(pref != ""){
            setTheme(BrandConfig.getDeviceScreenThemeResId(pref));
        }
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(AuthenticationViewModel::class.java)
        val binding = DataBindingUtil.setContentView<ViewDataBinding>(this, R.layout.activity_authentication)
        (binding as AuthBindingBase).setViewModel(viewModel)
        viewModel.navigator = this
        intent?.let {
            authResultCode = it.getIntExtra("authCode", 1621)
        }
        setupToolbar()
    }

    /**
     * The up arrow is routed to back handling, so this path never calls setResult.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun finishWithResult() {
        ViewUtils.hide(findViewById<ProgressBar>(ResourceIds.Progress))
        // The caller receives the code itself as the result, with no data Intent attached.
        setResult(authResultCode)
        finish()
    }

    override fun showLoading() {
        ViewUtils.show(findViewById<ProgressBar>(ResourceIds.Progress))
    }

    override fun showError(message: String) {
        ViewUtils.hide(findViewById<ProgressBar>(ResourceIds.Progress))
        ViewUtils.showAlertDialog(this, getString(R.string.general_error), message)
    }

    private fun setupToolbar() {
        findViewById<CenteredToolbar>(ResourceIds.AuthToolbar).setTitle(getString(R.string.general_confirm))
        findViewById<CenteredToolbar>(ResourceIds.AuthToolbar).setNavigationIcon(R.drawable.ic_back_grey)
        setSupportActionBar(findViewById<CenteredToolbar>(ResourceIds.AuthToolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
    }

    companion object
}
