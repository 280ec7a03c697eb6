/*
 * Shows an energy-data consent login screen and updates it from consent results. onCreate makes
 * this activity the EnergyDataViewModel's consent callback, registers it on EventBus and lays
 * brand settings views over the layout. showLoginResult switches the same title, image,
 * description and result button between two states. In the success state the button closes the
 * screen; in the error state it restores the login prompt through showLoginPrompt. A LoginEvent or
 * the close icon finishes the activity.
 */
package com.nordelia.viva.login.energy

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.ViewModelProvider
import auth.LoginEvent
import auth.LoginListener
import brand.BrandConfig
import com.nordelia.viva.R
import energy.viewmodel.ConsentCallback
import energy.viewmodel.EnergyDataViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.web.bridge.WebViewController

class EnergyDataLoginActivity : AppCompatActivity(), LoginListener,
  ConsentCallback {

  private lateinit var viewModel: EnergyDataViewModel
  private lateinit var loginViewContainer: ConstraintLayout
  private lateinit var closeIcon: AppCompatImageView
  /**
   * Checked in onResume. It starts false, and fetchDailyConsent runs only while it is true.
   */
  private var refreshOnResume: Boolean = false

  /**
   * Resets the shared views to the initial prompt. The result button is hidden with INVISIBLE, so
   * it keeps its layout space, and the login button is shown again.
   */
  private fun showLoginPrompt(
    title: AppCompatTextView, image: AppCompatImageView, description: AppCompatTextView,
    resultButton: AppCompatButton,
    loginButton: AppCompatButton,
    view: View,
  ) {

    closeIcon.visibility = View.VISIBLE
    title.text = getString(R.string.energy_auth_title)
    image.setImageResource(R.drawable.empty_power)

    description.text =
      String.format(getString(R.string.energy_auth_description), "DataHub")

    resultButton.visibility = View.INVISIBLE
    loginButton.visibility = View.VISIBLE
  }

  /**
   * Finds the views in loginViewContainer on each call and hides the progress bar first, so both
   * outcomes end with the image, description and result button visible.
   */
  override fun showLoginResult(success: Boolean) {
    val title =
      loginViewContainer.findViewById<AppCompatTextView>(R.id.energy_data_login_title)
    val image =
      loginViewContainer.findViewById<AppCompatImageView>(R.id.energy_data_login_imageview)
    val description =
      loginViewContainer.findViewById<AppCompatTextView>(R.id.energy_data_login_description)
    val loginButton =
      loginViewContainer.findViewById<AppCompatButton>(R.id.energy_data_login_button)
    val resultButton =
      loginViewContainer.findViewById<AppCompatButton>(R.id.energy_data_result_button)

    loginViewContainer.findViewById<ProgressBar>(R.id.energy_data_login_progress_bar).visibility =
      View.INVISIBLE

    if (success) {
      // Asks the page held by WebViewController to reload energy data. The close icon is then
      // hidden, which leaves the continue button, which just finishes, as the exit.
      WebViewController.getInstance().evaluateScript("('reloadEnergyData')")
      closeIcon.visibility = View.INVISIBLE
      title.text = getString(R.string.energy_auth_success_title)
      image.setImageResource(R.drawable.general_success_image)
      description.text =
        String.format(getString(R.string.energy_auth_success_description), "DataHub")
      resultButton.text = getString(R.string.general_continue)
      resultButton.setOnClickListener { onContinueClicked(it) }
    } else {
      closeIcon.visibility = View.VISIBLE
      title.text = getString(R.string.energy_auth_error_title)
      image.setImageResource(R.drawable.general_fail_image)
      description.text =
        String.format(getString(R.string.energy_auth_error_description), "DataHub")
      resultButton.text = getString(R.string.general_try_again)
      // The retry listener captures the views found in this call. showLoginPrompt also uses
      // closeIcon, which is assigned at the end of onCreate.
      resultButton.setOnClickListener {
        showLoginPrompt(
          title,
          image,
          description,
          resultButton,
          loginButton,
          it
        )
      }
    }

    image.visibility = View.VISIBLE
    description.visibility = View.VISIBLE
    resultButton.visibility = View.VISIBLE

  }

  @Subscribe
  fun handleLogin(event: LoginEvent) {
    Log.d("EnergyDataLoginActivity", "closing")
    finish()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // The ViewModel survives configuration changes, so the callback is reassigned to each new
    // activity instance here.
    viewModel = ViewModelProvider(this).get(EnergyDataViewModel::class.java)
    viewModel.consentCallback = this
    EventBus.getDefault().register(this)
    setContentView(R.layout.activity_energy_data_login)

    this.loginViewContainer = findViewById(R.id.energy_data_login_constraint_layout_id)
    // Cloned from the container before any brand view is added. Each loop pass adds that view's
    // four edges and reapplies the whole set, including earlier views' connections.
    val constraintSet = ConstraintSet()
    constraintSet.clone(loginViewContainer)

    val brand = BrandConfig.defaults
    for(item in brand.settingsItems) {
      val view = item.createView(this)
      loginViewContainer.addView(view)
      item.bind(this)
      // Pin the added view to all four sides of the parent
      constraintSet.connect(view.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
      constraintSet.connect(view.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
      constraintSet.connect(view.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
      constraintSet.connect(view.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
      constraintSet.applyTo(loginViewContainer)
    }

    this.closeIcon =
      this.loginViewContainer.findViewById<AppCompatImageView>(R.id.energy_data_login_close)
    // The method reference fits the View.OnClickListener signature; the clicked view is ignored.
    this.closeIcon.setOnClickListener(::onCloseClicked)
  }

  override fun onDestroy() {
    super.onDestroy()
    EventBus.getDefault().unregister(this)
  }

  override fun onResume() {
    super.onResume()
    if (refreshOnResume) {
      viewModel.fetchDailyConsent(this)
    }
  }

  private fun onContinueClicked(_render: View) {
    finish()
  }

  private fun onCloseClicked(_render: View) {
    finish()
  }
}
