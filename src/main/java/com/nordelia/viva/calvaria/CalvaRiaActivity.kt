/*
 * Runs a gateway management screen that shows a gateway list fragment and can swap in a detail
 * fragment on the back stack. While the screen is open, it hides the MainActivity controls and the
 * bottom navigation. For admin users, the add menu item starts one of two network flows, and the
 * addingGateway flag keeps a second tap from starting another. One flow creates a gateway under
 * the stored subscription. The other fetches the gateway list through GatewayListCallback. When
 * either flow reaches requestAccessToAddedGateway, it fetches a token, stores it and passes it to
 * the web view, and failures at each step end in showErrorDialog.
 */
package com.nordelia.viva.calvaria

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import api.calvaria.GatewayApi
import brand.BrandConfig
import com.google.firebase.analytics.FirebaseAnalytics
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.calvaria.models.AddGatewayBody
import com.nordelia.viva.calvaria.models.AddGatewayResponse
import com.nordelia.viva.calvaria.models.RequestGatewayAccessBody
import com.nordelia.viva.calvaria.models.RequestGatewayResponse
import app.devicesetup.DeviceSetup
import app.calvaria.CalvaRiaDetailFragment
import app.calvaria.CalvaRiaFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import logging.Logger2
import org.json.JSONException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.util.AppUtils as VivaUtils
import app.web.bridge.WebViewController

class CalvaRiaActivity : AppCompatActivity() {

    companion object {
        /**
         * Both handlers are empty because an AlertDialog closes itself when one of its buttons is
         * pressed, so nothing else has to happen.
         */
        private fun onDismissClicked(di: DialogInterface, i1: Int) {}
        private fun onCancelClicked(di: DialogInterface, i1: Int) {}
    }

    private lateinit var actionBarToolbar: Toolbar
    private var addMenuItem: MenuItem? = null
    /**
     * Set in onOptionsItemSelected and cleared by the addGateway and GatewayListCallback responses
     * and failures; requestAccessToAddedGateway never touches it.
     */
    private var addingGateway: Boolean = false
    private var analytics: FirebaseAnalytics? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView, or the inflated views
        // would not pick it up.
        val brand = VivaUtils.getPref(applicationContext, "PartnerBrand")
        if (brand != "") {
            // Apply the partner brand's theme
            setTheme(BrandConfig.getThemeResId(brand))
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_multi_gateway)
        analytics = FirebaseAnalytics.getInstance(this)
        setupToolbar()

        // Hide the MainActivity controls and the bottom navigation while this screen is shown
        val _mainActivity = MainActivity.getInstance2()
        // MainActivity may not exist here, so the controls and bottom navigation are hidden only
        // when an instance is returned.
        if(_mainActivity != null) {
            _mainActivity.setControlsEnabled(false)
            BottomNavigationController.getInstance().setVisible2(false)
        }

        // The list fragment always opens first; only the presence of the showDetailFragment key
        // matters, not its value, and the stored gateway id passed on may be null if none was ever
        // saved.
        val detailFragment: Fragment = CalvaRiaFragment()
        if (intent.extras != null) {
            val myIntent = intent
            val myBundle = myIntent.extras
            if (myBundle!!.containsKey("showDetailFragment")) {
                val lastGatewaySelected =
                    this.getSharedPreferences("GatewayPrefs", 0).getString("lastGatewaySelected", null)

                val args = Bundle()
                args.putString("lastGatewaySelected", lastGatewaySelected)
                detailFragment.arguments = args
            }
        }

        // No addToBackStack here, so pressing back from the list leaves the activity instead of
        // showing an empty container.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            .replace(R.id.multi_gateway_fragment_container, detailFragment, CalvaRiaFragment::class.simpleName)
            .commit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any launched activity that returns result code 10 closes this screen as well, whatever
        // the request code.
        if (resultCode == 10) {
            finish()
        }
    }

    /**
     * For non-admin users nothing is inflated, so addMenuItem stays null and the later call that
     * hides it does nothing; returning true still lets the (empty) menu show.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val isAdminUser = VivaUtils.getBoolPref(this@CalvaRiaActivity, "isAdminUser", false)
        if (isAdminUser) {
            menuInflater.inflate(R.menu.menu_devices, menu)
            addMenuItem = menu.findItem(R.id.action_add)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val endpoint = VivaUtils.getPref(this, "endpoint.api")
        val appUid = VivaUtils.getDeviceId(this@CalvaRiaActivity)

        val itemId = item.itemId
        val preferences = getSharedPreferences("GatewayPrefs", 0)
        val isExternal = preferences.getBoolean("external", false)
        // The external check comes before the addingGateway guard, so an external gateway always
        // gets only this dismiss-only notice and no request is sent.
        if (itemId == R.id.action_add && isExternal) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.adding_new_gateway_alert))
            builder.setNegativeButton(
                getString(R.string.switch_gateway_alert_cancel_button)
            ) { dialog: DialogInterface, which: Int ->
                onDismissClicked(
                    dialog,
                    which
                )
            }
            builder.show()
        } else if (itemId == R.id.action_add && !addingGateway) {
            // This stops a second tap from starting another add. It is cleared once the add has
            // been answered or has failed.
            addingGateway = true
            val registrationFlag = preferences.getBoolean("partnerRegistrationFlag", false)

            // A true partnerRegistrationFlag creates a gateway directly; a false one loads the
            // existing list, whose callback reads the flag again.
            if (registrationFlag) {
                // Both branches only enqueue Retrofit calls, whose callbacks later run on the main
                // thread and clear addingGateway there.
                GlobalScope.launch(Dispatchers.Main) { addGateway(endpoint, appUid) }
            } else {
                GlobalScope.launch(Dispatchers.Main) {
                    loadGateways(
                        endpoint,
                        appUid)
                }
            }
        }
        // Every item, including a handled add tap, is still passed to the base class.
        return super.onOptionsItemSelected(item)
    }

    fun showDetailFragment(bundle: Bundle) {
        val detailFragment: Fragment = CalvaRiaDetailFragment()
        detailFragment.arguments = bundle
        // Hide the add menu button
        addMenuItem?.isVisible = false
        // addToBackStack lets back return to the list, and commitAllowingStateLoss lets this run
        // even after the activity state has been saved.
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
            .replace(
                R.id.multi_gateway_fragment_container,
                detailFragment,
                CalvaRiaDetailFragment::class.simpleName)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    /**
     * The toolbar up arrow takes the same path as the system back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        val _mainActivity = MainActivity.getInstance2()
        // Once the fragment manager has saved its state, popping the back stack is skipped. The
        // DeviceSetup data and the hidden controls are also left as they are.
        if (supportFragmentManager.isStateSaved) {
            // State loss has occurred, do not call super
        } else {
            // This runs on every back press, including one that only pops the detail fragment back
            // to the list, so the main controls reappear at that point too.
            DeviceSetup.clear()
            _mainActivity.setControlsEnabled(true)
            BottomNavigationController.getInstance().setVisible2(true)
            super.onBackPressed()
        }
        // The menu is rebuilt even when back was skipped, which restores the add item that
        // showDetailFragment hid.
        invalidateOptionsMenu()
    }

    private fun setupToolbar() {
        // Action bar
        actionBarToolbar = findViewById(R.id.gateway_toolbar)
        actionBarToolbar.title = getString(R.string.multi_gateway_navigation_bar_title)

        setSupportActionBar(actionBarToolbar)
        // The up button enabled here is routed to onSupportNavigateUp.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        analytics = null
    }

    private fun addGateway(endpoint: String, appUid: String) {
        val SUBSCRIPTION_PREF = "subscription"
        val pref = getSharedPreferences("GatewayPrefs", 0)
        // The stored subscription id becomes the body of the create request; with a non-null
        // default given, the null branch below is reached only if getString itself returns null.
        val subscriptionId = pref.getString(SUBSCRIPTION_PREF, "")
        if (subscriptionId == null) {
            Logger2.getInstance().e("CalvaRiaActivity:: error, subscription is null")
            return
        }

        val addGatewayBody = AddGatewayBody(subscriptionId)
        val callService = GatewayApi.createService(endpoint)
        val responseBodyCall = callService.addGateway(appUid, addGatewayBody)
        responseBodyCall
            .enqueue(object : Callback<AddGatewayResponse> {
                override fun onResponse(
                    call: Call<AddGatewayResponse>,
                    response: Response<AddGatewayResponse>,
                ) {
                    // The flag is cleared before the status code is checked, so any answer lets
                    // the user tap add again.
                    addingGateway = false
                    // A 200 response carries the new gateway's id and installed state, which are
                    // passed straight on to request an access token. A 422 response shows the
                    // limitation message, and any other code shows the generic add failure.
                    if (response.code() == 200) {
                        val gatewayResponse: AddGatewayResponse = response.body()!!
                        Logger2.getInstance().e("CalvaRiaActivity:: addNewGateway worked")
                        val gatewayId = gatewayResponse.id
                        val isInstalled = gatewayResponse.installed
                        requestAccessToAddedGateway(gatewayId, isInstalled)
                    } else if (response.code() == 422) {
                        val errorTitle = getString(
                            R.string.calvaria_limitation_error_title)
                        val errorMsg = getString(R.string.calvaria_limitation_error_body)
                        showErrorDialog(errorTitle, errorMsg)
                    } else {
                        val errorTitle = getString(R.string.error_gateway_alert_title)
                        val errorMsg = getString(R.string.failed_to_add_gateway)
                        showErrorDialog(errorTitle, errorMsg)
                    }
                }

                override fun onFailure(call: Call<AddGatewayResponse>, t: Throwable) {
                    addingGateway = false
                    val errorTitle = getString(R.string.error_gateway_alert_title)
                    val errorMsg = getString(R.string.failed_to_add_gateway)
                    showErrorDialog(errorTitle, errorMsg)
                }
            })
    }

    private fun loadGateways(endpoint: String, appUid: String) {
        val responseBodyCall = GatewayApi.createService(endpoint).getGateways(appUid)
        // The flag is read again here rather than passed in, so the callback sees the value stored
        // when the list request starts.
        val registrationFlag = getSharedPreferences("GatewayPrefs", 0).getBoolean("partnerRegistrationFlag", false)
        responseBodyCall.enqueue(GatewayListCallback(registrationFlag, this))
    }

    fun requestAccessToAddedGateway(gatewayId: String, isInstalled: Boolean) {
        Logger2.getInstance().e("CalvaRiaActivity:: starting requestAccessToAddedGateway")
        // The token request goes to the host stored under lambda.endpoint.api, which is separate
        // from the endpoint.api host used to create or list gateways, and it always sends the
        // fixed client id below.
        val endpoint = VivaUtils.getPref(this, "lambda.endpoint.api")
        val clientId = "viva"
        val requestGatewayAccessBody = RequestGatewayAccessBody(gatewayId, clientId)
        val callService = GatewayApi.createService(endpoint)
        val responseBodyCall = callService.requestGatewayAccess(requestGatewayAccessBody)
        responseBodyCall
            .enqueue(object : Callback<RequestGatewayResponse> {
                override fun onResponse(
                    call: Call<RequestGatewayResponse>,
                    response: Response<RequestGatewayResponse>,
                ) {
                    val responseCode = response.code()
                    if (responseCode == 200) {
                        val requestGatewayAccessResponse: RequestGatewayResponse = response.body()!!
                        val token = requestGatewayAccessResponse.token
                        Logger2.getInstance().e("CalvaRiaActivity:: requestAccessToAddedGateway worked")

                        // The token is stored first and then sent to the web view. Only for a
                        // gateway not yet installed does the activity then close and the web view
                        // start its install flow, after the token script has been sent.
                        GlobalScope.launch(Dispatchers.Main) {
                            VivaUtils.setAppToken(this@CalvaRiaActivity, token)
                            sendGatewayToken(token)
                            if (!isInstalled) {
                                finish()
                                WebViewController.getInstance().evaluateScript("('installGatewayFlow')")
                            }
                        }
                    } else {
                        Logger2.getInstance().e("CalvaRiaActivity:: requestAccessToAddedGateway failed " + response)
                        val errorTitle = getString(R.string.error_gateway_alert_title)
                        val errorMsg = getString(R.string.failed_to_add_gateway)
                        showErrorDialog(errorTitle, errorMsg)
                    }
                }

                override fun onFailure(call: Call<RequestGatewayResponse>, t: Throwable) {
                    val errorTitle = getString(R.string.error_gateway_alert_title)
                    val errorMsg = getString(R.string.failed_to_add_gateway)
                    showErrorDialog(errorTitle, errorMsg)
                }
            })
    }

    /**
     * Every failure path in this activity reports through this single cancel-only dialog.
     */
    fun showErrorDialog(title: String, message: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(title)
        builder.setMessage(message)
        builder.setNegativeButton(
            getString(R.string.switch_gateway_alert_cancel_button)
        ) { dialog: DialogInterface, which: Int ->
            onCancelClicked(
                dialog,
                which
            )
        }
        builder.show()
    }

    private fun sendGatewayToken(token: String) {
        Logger2.getInstance().e("CalvaRiaActivity:: send new token to web")
        val webViewController = WebViewController.getInstance()
        if (webViewController != null) {
            try {
                // Escape the token so it stays inside the quoted script argument
                val escapedToken = token.replace("\\", "\\\\").replace("'", "\\'")
                val script = String.format("('fetchNewGatewayToken', '%s')", escapedToken)
                webViewController.evaluateScript(script)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        } else {
            Logger2.getInstance().e("CalvaRiaActivity:: sendGatewayToken failed")
        }
    }

    /**
     * Holds a reference to the activity so the response can show dialogs, clear addingGateway and
     * start the access request.
     */
    class GatewayListCallback internal constructor(
        private val registrationFlag: Boolean,
        private val activity: CalvaRiaActivity,
    ) : Callback<ArrayList<AddGatewayResponse>> {

        override fun onResponse(
            call: Call<ArrayList<AddGatewayResponse>>,
            response: Response<ArrayList<AddGatewayResponse>>,
        ) {
            val responseCode = response.code()
            if (responseCode == 200) {
                val gatewayList = response.body()
                for (gateway in gatewayList!!) {
                    val gatewayId = gateway.id
                    val isInstalled = gateway.installed
                    // Both halves need registrationFlag to be false, so the test reduces to
                    // !registrationFlag. With the flag false, the first gateway shows the
                    // self-registration notice and ends the loop. With the flag true, each gateway
                    // in the list gets its own access request.
                    if (isInstalled && !registrationFlag || !isInstalled && !registrationFlag) {
                        val errorMsg = activity.getString(R.string.do_not_support_self_registration_gateway_alert)
                        activity.showErrorDialog("", errorMsg)
                        activity.addingGateway = false
                        return
                    }
                    activity.requestAccessToAddedGateway(gatewayId, isInstalled)
                    activity.addingGateway = false
                }
            } else {
                // A non-200 list response only clears the flag and shows no dialog.
                activity.addingGateway = false
            }
        }

        /**
         * Unlike a non-200 answer, a network failure shows the gateway error dialog before
         * clearing the flag.
         */
        override fun onFailure(call: Call<ArrayList<AddGatewayResponse>>, t: Throwable) {
            val errorTitle = activity.getString(R.string.error_gateway_alert_title)
            val errorMsg = activity.getString(R.string.error_gateway_alert_body)
            activity.showErrorDialog(errorTitle, errorMsg)
            activity.addingGateway = false
        }
    }
}
