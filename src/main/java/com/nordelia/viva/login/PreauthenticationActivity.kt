/*
 * Runs the pre-login flow in one fragment container. onCreate builds the starting fragment stack
 * from intent flags, and showFragment performs each replace with slide animations.
 * onActivityResult either reopens LoginActivity on a cleared stack or closes the activity. Back
 * handling depends on whether the intent carries a customerId.
 */
package com.nordelia.viva.login

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import logging.Logger2
import partnerlogin.PartnerLoginFragment
import onboarding.PreauthenticationFragment
import onboarding.PreregistrationFragment

class PreauthenticationActivity : AppCompatActivity() {

	companion object {}

	fun showFragment (fragment: Fragment, addtobackstack: Boolean) {
		val ft = supportFragmentManager.beginTransaction()

		ft.setCustomAnimations(
			R.anim.slide_in_right,
			R.anim.slide_out_left
		)
		ft.replace(R.id.preauthentication_fragment_container, fragment, fragment::class.simpleName)
		if (addtobackstack)
			ft.addToBackStack(null)
		ft.commit()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

		Logger2.getInstance().log("PreauthenticationActivity::onActivityResult requestCode: %s, resultCode: %s", requestCode, resultCode)

		super.onActivityResult(requestCode	, resultCode, data)
		// Dispatch uses resultCode, not requestCode: 5 clears every back-stack entry and starts
		// LoginActivity with the returned registeredEmail, and 1 closes this activity.
		when (resultCode) {
			5 -> {
				supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
				val loginIntent = Intent(this, LoginActivity::class.java)
				loginIntent.putExtra("registeredEmail", data?.getStringExtra("registeredEmail"))
				startActivityForResult(loginIntent, 1)
			}
			1 -> {
				finish()
			}
		}
	}

	override fun onBackPressed() {
		if (intent.extras != null && intent.extras!!.getString("customerId") != null) {
			finish()
		} else if (supportFragmentManager.backStackEntryCount > 0) {
			supportFragmentManager.popBackStackImmediate()
		} else {
			MainActivity.getInstance2()!!.finish()
			finish()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_preauthentication)
		var isPartnerLogin = false
		// On recreation the fragment manager restores the stack itself, so building it again would
		// push the same fragments a second time.
		if (savedInstanceState != null) return

		showFragment(PreauthenticationFragment(), false)

		val extras = intent.extras
		if (extras != null) {
			if (extras.getBoolean("isPreregistration") || extras.getBoolean("isPartnerLogin")) {
				showFragment(PreregistrationFragment(), true)
			}
			if (extras.getBoolean("isPartnerLogin")) {
				// Example: isPartnerLogin with no customerId leaves PreauthenticationFragment at
				// the base plus two back-stack entries, Preregistration then PartnerLogin. With a
				// customerId, the partner fragment replaces without an entry, and Back finishes
				// the activity.
				showFragment(PartnerLoginFragment(), extras.getString("customerId") == null || isPartnerLogin)
			}
		}
	}
}
