/*
 * Hosts the login screen. onCreate either fills the login container with brand-supplied menu views
 * or, when the brand has none, sets up the centred toolbar, loading overlay and tooltip container
 * and shows a LoginFragment. Every later fragment swap goes through replaceFragment. Activity
 * results either rebuild the LoginFragment with a registered email or turn a scanned barcode into
 * a SignUpActivity launch. Between onCreate and onDestroy the activity is registered on the
 * default EventBus, so a posted LoginEvent closes it.
 */
package com.nordelia.viva.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import auth.LoginEvent
import auth.LoginListener
import brand.BrandConfig
import app.barcode.BarcodeResult
import app.errors.ErrorCodes
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.components.CenteredToolbar
import com.nordelia.viva.signUp.SignUpActivity
import logging.Logger2
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.login.temporary.LoginFragment
import app.ui.TooltipActivity
import app.util.AppUtils as VivaUtils

class LoginActivity : TooltipActivity(), LoginListener {
  /**
   * Only this request code reaches the barcode branch of onActivityResult.
   */
  private val barcodeRequestCode = 1
  /**
   * Assigned only in the fragment branch of onCreate, so the toolbar setters below depend on that
   * branch having run.
   */
  private lateinit var actionBarToolbar: Toolbar
  private lateinit var loadingLayout: RelativeLayout

  companion object {
  }

  @Subscribe
  fun handleLogin(event: LoginEvent) {
    Log.d("LoginActivity", "closing")
    finish()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {

    Logger2.getInstance().log("LoginActivity::onActivityResult requestCode: %s, resultCode: %s", requestCode, resultCode)

    super.onActivityResult(requestCode, resultCode, intent)
    // Any other request returns after this block. Request code 5 also replaces the current
    // fragment with a fresh LoginFragment that carries the returned registeredEmail, which is null
    // when the result intent is null.
    if (requestCode !== barcodeRequestCode) {
      if (requestCode === 5) {
        val fragment = LoginFragment()
        val bundle = Bundle()
        bundle.putString("registeredEmail", intent?.getStringExtra("registeredEmail"))
        fragment.arguments = bundle
        replaceFragment(fragment, false)
      }
      return
    }
    // Only resultCode 0 with a non-null intent reads the barcode. Any other code, for example 3,
    // is looked up in ErrorCodes and logged, and nothing is started.
    if (resultCode != 0 || intent == null) {
      VivaUtils.logDebug(ErrorCodes.getMessage(resultCode))
    } else {
      val barcode = intent.getParcelableExtra<BarcodeResult>("Barcode")
      // An empty barcode value starts nothing; a non-empty one goes to SignUpActivity under the
      // key barcode.
      if (barcode!!.value.isNotEmpty()) {
        val intent2 = Intent(this, SignUpActivity::class.java)
        intent2.putExtra("barcode", barcode.value)
        startActivity(intent2)
      }
    }
  }

  override fun onBackPressed() {
    setTooltipVisible(false)
    // When nothing can be popped, the login screen closes together with the MainActivity instance,
    // if there is one.
    if (!supportFragmentManager.popBackStackImmediate()) {
      finish()
      val mainActivity: Activity? = MainActivity.getInstance2()
      if (mainActivity != null) {
        mainActivity.finish()
      }
    }
  }

  override fun onCreate(bundle: Bundle?) {
    super.onCreate(bundle)
    EventBus.getDefault().register( this )
    setContentView(R.layout.activity_login)
    val container: ViewGroup = findViewById<LinearLayout>(R.id.login_container)
    val brand = BrandConfig.defaults

    // Brand menu items take over the container completely; in that case no toolbar, loading layout
    // or fragment is set up.
    if(brand.menuItems.isNotEmpty()) {
      for(item in brand.menuItems) {
        container.addView(item.createView(this))
        item.bind(this)
      }
    } else {
      val loginFragment: Fragment = LoginFragment()
      if (intent.hasExtra("registeredEmail")) {
        val fragmentArguments = Bundle()
        fragmentArguments.putString(
          "registeredEmail",
          intent.getStringExtra("registeredEmail"),
        )
        loginFragment.setArguments(fragmentArguments)
      }
      // The toolbar id is resolved by name at runtime, and the view is cast to CenteredToolbar
      // below to apply the centred title style.
      actionBarToolbar = findViewById<CenteredToolbar>(
        resources.getIdentifier("login_toolbar", "id", packageName),
      )
      setSupportActionBar(actionBarToolbar)
      if (supportActionBar != null) {
        supportActionBar?.setDisplayShowTitleEnabled(false)
      }
      (actionBarToolbar as CenteredToolbar).setCenteredTitleTextViewAppearance(R.style.AuthenticationTitle)
      loadingLayout = findViewById(R.id.loading_layout)
      setContainer(
        findViewById<RelativeLayout>(
          resources.getIdentifier("login_relative_layout", "id", packageName),
        ),
      )
      replaceFragment(loginFragment, false)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    EventBus.getDefault().unregister( this )
  }

  fun setToolbarTitle(title: String, z: Boolean = true) {
    actionBarToolbar.setTitle(title)
    if (supportActionBar != null) {
      supportActionBar!!.setDisplayHomeAsUpEnabled(z)
    }
  }

  /**
   * The fragment's simple class name serves as both tag and back-stack name. With addToBackStack
   * false, Back cannot restore the fragment that was replaced.
   */
  fun replaceFragment(fragment: Fragment, addToBackStack: Boolean) {
    setTooltipVisible(false)
    val beginTransaction = supportFragmentManager.beginTransaction()
    beginTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
    beginTransaction.replace(R.id.login_container, fragment, fragment::class.simpleName)
    if (addToBackStack) {
      beginTransaction.addToBackStack(fragment::class.simpleName)
    }
    beginTransaction.commit()
  }

  override fun onSupportNavigateUp(): Boolean {
    onBackPressed()
    return true
  }

  fun setToolbarBackgroundColor(color: Int) {
    actionBarToolbar.setBackgroundColor(color)
  }

  fun setToolbarTitleColor(color: Int) {
    actionBarToolbar.setTitleTextColor(color)
  }

  fun setLoadingVisible(isOn: Boolean = true) {
    loadingLayout.visibility = if(isOn) View.VISIBLE else View.GONE
  }
}
