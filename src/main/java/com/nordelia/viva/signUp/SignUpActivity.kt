/*
 * Runs sign-up as a series of fragments under a centered toolbar. It starts with the account info
 * step, and replaceFragment swaps each later step into one container. All steps share one Customer
 * and can set the toolbar title and show a loading overlay. Back and up pop the fragment back
 * stack, and the activity closes once the stack is empty or the completed step is showing.
 */
package com.nordelia.viva.signUp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import app.signup.accountinfo.SignUpAccountInfoFragment
import app.signup.accountinfo.SignUpCompletedFragment
import app.ui.TooltipActivity
import com.nordelia.viva.R
import com.nordelia.viva.components.CenteredToolbar
import com.nordelia.viva.signUp.models.Customer
import logging.Logger2 as Logger

class SignUpActivity : TooltipActivity() {
    /**
     * Renames the generated getter so it does not clash on the JVM with the explicit getCustomer
     * method below.
     */
    @get:JvmName("customerValue")
    val customer = Customer()

    private lateinit var actionBarToolbar: CenteredToolbar
    private lateinit var loadingLayout: RelativeLayout

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.getInstance().debug("SignUpActivity::onActivityResult requestCode: %s, resultCode: %s", requestCode, resultCode)
        super.onActivityResult(requestCode, resultCode, data)

        // A RESULT_FIRST_USER result from any activity started here closes the whole sign-up flow.
        if (resultCode == RESULT_FIRST_USER) {
            finish()
        }
    }

    override fun onBackPressed() {
        setTooltipVisible(false)

        val fragment = supportFragmentManager.findFragmentByTag(SignUpCompletedFragment::class.simpleName)
        
        // While the completed step is visible, back closes the activity instead of returning to a
        // finished step. Otherwise it pops one step and finishes only when there was nothing to
        // pop.
        if ((fragment != null && fragment.isVisible) || !supportFragmentManager.popBackStackImmediate()) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_signup)
        actionBarToolbar = findViewById(R.id.signup_toolbar)
        setSupportActionBar(actionBarToolbar)

        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        actionBarToolbar.setCenteredTitleTextViewAppearance(R.style.AuthenticationTitle)
        val title: String = getString(R.string.signup_title)
        setToolbarTitle(title, true)

        loadingLayout = findViewById(R.id.loading_layout)

        setContainer(findViewById<RelativeLayout>(R.id.signup_relative_layout))

        // The first step is not put on the back stack, so back on it finds nothing to pop and
        // finishes.
        replaceFragment(SignUpAccountInfoFragment.newInstance(intent.extras), false, false)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    fun setToolbarTitle(title: String, showHomeAsUp: Boolean = true) {
        actionBarToolbar.setTitle(title)
        supportActionBar?.setDisplayHomeAsUpEnabled(showHomeAsUp)
    }

    fun replaceFragment(fragment: Fragment, addToBackStack: Boolean = true, animate: Boolean = true) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        if (animate) {
            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
        }
        // Tagging with the class simple name is what lets onBackPressed find the completed
        // fragment.
        fragmentTransaction.replace(R.id.signup_container, fragment, fragment::class.simpleName)
        if (addToBackStack) {
            fragmentTransaction.addToBackStack(null)
        }
        setTooltipVisible(false)
        fragmentTransaction.commit()
    }

    fun setLoadingVisible(visible: Boolean = true) {
        loadingLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun getCustomer(): Customer {
        return customer
    }

    fun isPartnerSignUp(): Boolean {
        val extras = intent.extras
        // A missing extras bundle or a missing flag both count as a normal sign-up.
        return extras != null && extras.getBoolean("partnerSignUp")
    }

    companion object
}
