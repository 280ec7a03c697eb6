/*
 * Shows the details of one gateway, taken from the fragment's arguments, as four cards of title
 * and subtitle text, and offers buttons to switch to that gateway or to disconnect from it.
 * onCreateView binds the views, reads the GATEWAY_ACTIVE and GATEWAY_EXTERNAL flags, fills the
 * cards through the external or internal binding method, and routes button taps through companion
 * helpers to confirmation dialogs. Confirming a switch requests gateway access over a Retrofit
 * call, stores the returned token, restarts the socket and MQTT connections, tells the WebView,
 * and replaces this screen with GatewaySwitchedFragment. Confirming a disconnect revokes access
 * and opens CalvaRiaActivity half a second after the success dialog. The fields only hold view
 * references set in onCreateView, so the binding and dialog methods work only after the view has
 * been created.
 */
package app.calvaria

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.capabilities.Capabilities
import logging.Logger2
import app.mqtt.MqttManager
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as ApiResult
import app.payment.PaymentViewModel
import app.subscription.SubscriptionListener
import app.util.AppUtils as VivaUtils
import app.util.ViewUtils.hide
import app.util.ViewUtils.show
import app.web.bridge.WebViewController
import api.calvaria.GatewayApi
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.calvaria.CalvaRiaActivity
import com.nordelia.viva.calvaria.models.RequestGatewayAccessBody
import com.nordelia.viva.calvaria.models.RequestGatewayResponse
import com.nordelia.viva.calvaria.models.RevokeGatewayAccessBody
import com.nordelia.viva.payment.ui.billing.cancel.CancelSubscriptionActivity
import com.nordelia.viva.socket.SocketManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Every method here that calls requireArguments throws IllegalStateException if the fragment was
 * created without an arguments Bundle. Implementing SubscriptionListener lets other code open the
 * subscription cancellation screen through this fragment.
 */
class CalvaRiaDetailFragment : Fragment(), SubscriptionListener {
    private lateinit var switchButton: Button
    private lateinit var switchSubtitle: TextView
    private lateinit var revokeButton: Button
    private lateinit var firstCardView: LinearLayout
    private lateinit var secondCardView: LinearLayout
    private lateinit var thirdCardView: LinearLayout
    private lateinit var fourthCardView: LinearLayout
    private lateinit var invitedByTitle: TextView
    private lateinit var invitedBySubTitle: TextView
    private lateinit var userRoleTitle: TextView
    private lateinit var userRoleSubTitle: TextView
    private lateinit var gatewayConnectionTitle: TextView
    private lateinit var gatewayConnectionSubTitle: TextView
    private lateinit var gatewayStatusTitle: TextView
    private lateinit var gatewayStatusSubTitle: TextView
    private lateinit var subscriptionLayout: LinearLayout
    private lateinit var loadingProgressBar: ProgressBar
    /**
     * Obtained in onCreateView with ViewModelProvider(this), so it is scoped to this fragment
     * instance rather than to the host activity.
     */
    private lateinit var viewModel: PaymentViewModel
    /**
     * Set once in onCreateView from GATEWAY_EXTERNAL. It decides which binding method fills the
     * cards and whether the revoke button is shown.
     */
    private var isExternal = false

    /**
     * If the user is inside an external gateway,
     * then the values must be populated differently.
     */
    private fun bindExternalCardViews() {
        // The three values here decide which card gets which label. GATEWAY_USER_ROLE has no
        // default, so a missing role gives null and matches no role branch below.
        val gatewayPrimary = requireArguments().getBoolean("GATEWAY_PRIMARY_KEY", false)
        val currentUserRole = requireArguments().getString("GATEWAY_USER_ROLE")
        val gatewayInvitedBy = requireArguments().getString("GATEWAY_INVITED_BY")

        // With no inviter, the cards show role, connection type and active status in cards one to
        // three, and card four is made visible. With an inviter, each of those moves down one card
        // so card one can show the inviter. For example, a role of "HOME" with inviter "Ann" puts
        // Ann in card one's subtitle and the HOME title in card two's. In that branch card four
        // gets its text but keeps its inflated visibility.
        when {
            gatewayInvitedBy.isNullOrEmpty() -> {
                invitedByTitle.text = "${getString(R.string.role_title)}"
                // Roles other than the four listed, including null, leave the subtitle with its
                // inflated text.
                when (currentUserRole) {
                    "NORMAL" -> invitedBySubTitle.text =
                        "${getString(R.string.role_NORMAL_title)}"

                    "HOME" -> invitedBySubTitle.text =
                        "${getString(R.string.role_HOME_title)}"

                    "CHILD" -> invitedBySubTitle.text =
                        "${getString(R.string.role_CHILD_title)}"

                    "VISITOR" -> invitedBySubTitle.text =
                        "${getString(R.string.role_VISITOR_title)}"
                }

                userRoleTitle.text = "${getString(R.string.gateway_connection_title)}"
                // A primary gateway shows the normal connection subtitle. Any other gateway shows
                // the invited-connection subtitle.
                if (gatewayPrimary == true) {
                    userRoleSubTitle.text = "${getString(R.string.gateway_connection_subtitle)}"
                } else {
                    userRoleSubTitle.text =
                        "${getString(R.string.invited_gateway_connection_subtitle)}"
                }

                gatewayConnectionTitle.text = "${getString(R.string.gateway_status_title)}"
                if (requireArguments().getBoolean("GATEWAY_ACTIVE", false) == true) {
                    gatewayConnectionSubTitle.text = "${getString(R.string.gateway_active_status)}"
                } else {
                    gatewayConnectionSubTitle.text =
                        "${getString(R.string.gateway_not_active_status)}"
                }
                show(fourthCardView)
            }

            else -> {
                // An empty string fills the format placeholder, so the title keeps only the
                // template's fixed text. The inviter's name goes into the subtitle on the next
                // line instead.
                invitedByTitle.text = String.format(
                    getString(R.string.invited_gateway_cell_subtitle),
                    ""
                )
                // Reads the same argument as gatewayInvitedBy, which is non-empty in this branch.
                invitedBySubTitle.text = requireArguments().getString("GATEWAY_INVITED_BY")

                userRoleTitle.text = "${getString(R.string.role_title)}"
                when (currentUserRole) {
                    "NORMAL" -> userRoleSubTitle.text =
                        "${getString(R.string.role_NORMAL_title)}"

                    "HOME" -> userRoleSubTitle.text =
                        "${getString(R.string.role_HOME_title)}"

                    "CHILD" -> userRoleSubTitle.text =
                        "${getString(R.string.role_CHILD_title)}"

                    "VISITOR" -> userRoleSubTitle.text =
                        "${getString(R.string.role_VISITOR_title)}"
                }

                gatewayConnectionTitle.text = "${getString(R.string.gateway_connection_title)}"
                if (gatewayPrimary == true) {
                    gatewayConnectionSubTitle.text =
                        "${getString(R.string.gateway_connection_subtitle)}"
                } else {
                    gatewayConnectionSubTitle.text =
                        "${getString(R.string.invited_gateway_connection_subtitle)}"
                }

                // Only this branch writes card four's views. In the other branch card four is
                // shown with whatever text it was inflated with.
                gatewayStatusTitle.text = "${getString(R.string.gateway_status_title)}"
                if (requireArguments().getBoolean("GATEWAY_ACTIVE", false) == true) {
                    gatewayStatusSubTitle.text = "${getString(R.string.gateway_active_status)}"
                } else {
                    gatewayStatusSubTitle.text = "${getString(R.string.gateway_not_active_status)}"
                }
            }
        }
    }

    /**
     * If the user is inside his main gateway,
     * then the values must be populated differently.
     */
    private fun bindInternalCardViews() {
        // Unlike the external binding, a missing role defaults to "NORMAL", so the role subtitle
        // is always set unless the stored role is some other string.
        val currentUserRole = requireArguments().getString("GATEWAY_USER_ROLE", "NORMAL")
        val isAdmin = requireArguments().getBoolean("GATEWAY_IS_ADMIN_KEY", false)
        val gatewayPrimary = requireArguments().getBoolean("GATEWAY_PRIMARY_KEY", false)

        invitedByTitle.text = "${getString(R.string.role_title)}"
        // An admin flag overrides the stored role, so an admin whose role is "CHILD" is shown with
        // the admin title.
        if (isAdmin == true) {
            invitedBySubTitle.text = "${getString(R.string.role_ADMIN_title)}"
        } else {
            when (currentUserRole) {
                "NORMAL" -> invitedBySubTitle.text =
                    "${getString(R.string.role_NORMAL_title)}"

                "HOME" -> invitedBySubTitle.text =
                    "${getString(R.string.role_HOME_title)}"

                "CHILD" -> invitedBySubTitle.text =
                    "${getString(R.string.role_CHILD_title)}"

                "VISITOR" -> invitedBySubTitle.text =
                    "${getString(R.string.role_VISITOR_title)}"
            }
        }

        // Cards two and three keep the same layout as the external no-inviter case: connection
        // type in card two, active status in card three.
        userRoleTitle.text = "${getString(R.string.gateway_connection_title)}"
        if (gatewayPrimary == true) {
            userRoleSubTitle.text = "${getString(R.string.gateway_connection_subtitle)}"
        } else {
            userRoleSubTitle.text = "${getString(R.string.invited_gateway_connection_subtitle)}"
        }

        gatewayConnectionTitle.text = "${getString(R.string.gateway_status_title)}"
        if (requireArguments().getBoolean("GATEWAY_ACTIVE", false) == true) {
            gatewayConnectionSubTitle.text = "${getString(R.string.gateway_active_status)}"
        } else {
            gatewayConnectionSubTitle.text = "${getString(R.string.gateway_not_active_status)}"
        }
        show(fourthCardView)
    }

    /**
     * The helpers forward button taps and dialog buttons to this fragment's private methods. The
     * empty ones leave the dialog to close on its own, because AlertDialog buttons dismiss the
     * dialog after their listener runs.
     */
    companion object {
        private fun switchGatewayFrom(fragment: CalvaRiaDetailFragment, gatewayId: String) {
            fragment.switchGateway(gatewayId)
        }

        private fun unlinkGatewayFrom(fragment: CalvaRiaDetailFragment, gatewayId: String, userId: String) {
            fragment.unlinkFromGateway(gatewayId, userId)
        }

        private fun navigateToGatewayList(fragment: CalvaRiaDetailFragment) {
            fragment.navigateToCalvaRia()
        }

        private fun onSwitchClick(fragment: CalvaRiaDetailFragment, view: View) {
            fragment.showSwitchGatewayDialog()
        }

        private fun onRevokeClick(fragment: CalvaRiaDetailFragment, view: View) {
            fragment.showDisconnectDialog()
        }

        private fun ignoreSwitchDialog(dialog: DialogInterface, which: Int) {}

        /**
         * The switch runs on the main dispatcher because switchGateway builds dialogs and reads
         * the fragment's context. A null gatewayId, from a missing GATEWAY_ID argument, means no
         * request is made.
         */
        private fun onSwitchConfirmed(gatewayId: String?, fragment: CalvaRiaDetailFragment, dialog: DialogInterface, which: Int) {
            GlobalScope.launch(Dispatchers.Main) {
                if (gatewayId != null) switchGatewayFrom(fragment, gatewayId)
            }
        }

        private fun onSwitchCancelled(dialog: DialogInterface, which: Int) {}

        private fun ignoreDisconnectDialog(dialog: DialogInterface, which: Int) {}

        /**
         * Both IDs must be present. userId comes from the "User ID" preference read in
         * showDisconnectDialog, so if that preference is missing the confirmation does nothing.
         */
        private fun onDisconnectConfirmed(gatewayId: String?, userId: String?, fragment: CalvaRiaDetailFragment, dialog: DialogInterface, which: Int) {
            GlobalScope.launch(Dispatchers.Main) {
                if (gatewayId != null && userId != null) unlinkGatewayFrom(fragment, gatewayId, userId)
            }
        }

        private fun onDisconnectCancelled(dialog: DialogInterface, which: Int) {}
    }

    /**
     * Switches the current gateway in which the user
     * is currently using.
     */
    private fun switchGateway(gatewayId: String) {
        // The builder is created before the request is sent, so the failure dialog reuses the
        // fragment context captured at this point.
        val alertBuilder = AlertDialog.Builder(requireContext())
        // The preference value becomes the base address of the service that createService builds
        // for this call.
        val lambdaEndpoint = VivaUtils.getPref(requireContext(), "lambda.endpoint.api")

        val call = GatewayApi.createService(lambdaEndpoint).requestGatewayAccess(
            RequestGatewayAccessBody(gatewayId, "viva")
        )
        // The application context is captured now so that storing the token, stopping the service
        // and clearing preferences in the callback do not need the fragment's own context.
        val appContext = requireContext().applicationContext

        call.enqueue(object : ApiCallback<RequestGatewayResponse> {
            /** The current gateway stays in place, and the user is told that the switch failed. */
            private fun showSwitchFailure() {
                alertBuilder.setTitle(getString(R.string.error_gateway_alert_title))
                alertBuilder.setMessage(getString(R.string.failed_to_switch_gateway))
                alertBuilder.setNegativeButton(getString(R.string.switch_gateway_alert_cancel_button)) { _, _ -> }
                alertBuilder.show()
            }

            // A transport failure, such as no network, shows the same dialog as a non-200 reply.
            override fun onFailure(call: ApiCall<RequestGatewayResponse>, t: Throwable) {
                showSwitchFailure()
            }

            override fun onResponse(call: ApiCall<RequestGatewayResponse>, response: ApiResult<RequestGatewayResponse>) {
                // Only HTTP 200 switches the gateway. Any other code shows an error dialog and
                // leaves the current gateway in place.
                if (response.code() == 200) {
                    // The response body supplies the token for the new gateway. That same value is
                    // stored as the app token and later passed to the WebView script.
                    val result = response.body()!!
                    VivaUtils.setAppToken(appContext, result.token)

                    // Stop the socket connection.
                    val stopIntent = Intent(appContext, SocketManager::class.java)
                    // Stopping SocketManager ends the connection to the previous gateway before
                    // the MQTT connection is restarted below.
                    appContext.stopService(stopIntent)

                    // For MQTT mode, remove the gateway preferences.
                    if(Capabilities.checker.isMqttEnabled(appContext)){
                        VivaUtils.removePref(appContext, "gatewaySerial")
                        VivaUtils.removePref(appContext, "GatewayId")
                        VivaUtils.removePref(appContext, "gateway_ip")
                        Logger2.getInstance().log("Gateway switch started... remove preferences GATEWAY_SERIAL, GATEWAY_ID, GATEWAY_IP")
                        // Request MQTTManager to restart the connection.
                        MqttManager[appContext].run { resetAndGenerateCertificates(); start2() }
                    }

                    // WebView calls must run on the main thread. Posting to the main looper keeps
                    // that true whichever thread delivers this callback.
                    Handler(Looper.getMainLooper()).post {
                        // Signal the webview that it should refetch the new gateway's information.
                        WebViewController.getInstance().evaluateScript("('fetchNewGatewayToken', '${result.token}')")
                        // This runs in the same posted block as the script call, so the script
                        // always runs before the reload.
                        WebViewController.getInstance().reloadWebview()
                    }
                    // Show the switched-gateway screen if this screen is still attached.
                    if (isAdded) navigateToGatewayList(this@CalvaRiaDetailFragment)
                } else if (isAdded) {
                    // A non-200 reply after the fragment has been detached shows nothing.
                    showSwitchFailure()
                }

            }
        })
    }

    /**
     * Unlinks the current gateway that the user is currently
     * using.
     */
    private fun unlinkFromGateway(gatewayId: String, userId: String) {
        // As with a switch, the builder is taken from the current context before the request
        // starts and is handed to the callback.
        val alertBuilder = AlertDialog.Builder(requireContext())
        val lambdaEndpoint = VivaUtils.getPref(requireContext(), "lambda.endpoint.api")

        val call = GatewayApi.createService(lambdaEndpoint).revokeGatewayAccess(
            RevokeGatewayAccessBody(gatewayId, userId,"viva")
        )

        // The callback holds a reference to this fragment until the call completes, and uses it
        // for strings and navigation.
        call.enqueue(RevokeGatewayCallback(alertBuilder, this))
    }

    /**
     * Callback class for unlinking from a gateway.
     *
     * @param[alertBuilder] Alert to show a success or failure message.
     * @param[fragment]     The fragment containing this component.
     */
    class RevokeGatewayCallback(
            private val alertBuilder: AlertDialog.Builder,
            private val fragment: CalvaRiaDetailFragment
    ) : ApiCallback<RequestGatewayResponse> {
        /**
         * A network failure shows an error dialog and keeps the user on this screen.
         */
        override fun onFailure(call: ApiCall<RequestGatewayResponse>, t: Throwable) {
            // The failure dialog sets only a title and has no buttons, so the user closes it by
            // touching outside it or pressing back.
            alertBuilder.setTitle(fragment.getString(R.string.error_gateway_alert_title))
            alertBuilder.show()
        }

        override fun onResponse(call: ApiCall<RequestGatewayResponse>, response: ApiResult<RequestGatewayResponse>) {
            // Any code other than 200 is silently ignored: no dialog, and the user stays on this
            // screen.
            if (response.code() == 200) {
                alertBuilder.setMessage(fragment.getString(R.string.success_disconnected_gateway_title))
                alertBuilder.show()
                val handler = Handler(Looper.getMainLooper())
                // Navigation waits 500 ms after the success dialog appears. Both steps use the
                // main looper, so the fragment's context is read on the main thread.
                handler.postDelayed({ navigateOnSuccess(fragment) }, 500)
            }
        }

        /**
         * Navigates to the gateway list on success.
         */
        private fun navigateOnSuccess(fragment: CalvaRiaDetailFragment) {
            // This starts CalvaRiaActivity on top of the current one. It does not finish the
            // current activity, and it throws if the fragment was detached during the delay.
            fragment.startActivity(Intent(fragment.requireContext(), CalvaRiaActivity::class.java))
        }
    }

    /**
     * Updates the loading state of the fragment.
     */
    private fun updateLoadingState() {
        // Called from both onCreateView and onResume, so the progress bar and subscription layout
        // are made visible again each time the screen resumes.
        val isAdmin = requireArguments().getBoolean("GATEWAY_IS_ADMIN_KEY", false)
        val userRole = requireArguments().getString("GATEWAY_USER_ROLE")

        // The role check currently has no effect.
        if (isAdmin == true || userRole != "NORMAL") {
        }

        // Nothing in this class hides these views afterwards.
        show(loadingProgressBar)
        show(subscriptionLayout)

    }

    /**
     * Replaces this screen with [GatewaySwitchedFragment].
     */
    private fun navigateToCalvaRia() {
        // The parent's container is replaced and the transaction is not added to the back stack,
        // so pressing back does not return to this detail screen.
        parentFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left
            )
            .replace(
                    R.id.multi_gateway_fragment_container,
                    GatewaySwitchedFragment(),
                    GatewaySwitchedFragment::class.simpleName
            )
            .commit()
    }

    /**
     * Shows the proper dialog depending upon whether
     * you are already on the gateway or not.
     */
    private fun showSwitchGatewayDialog() {
        // GATEWAY_ID may be null here. That is passed through and checked only when the user
        // confirms.
        val gatewayId = requireArguments().getString("GATEWAY_ID")
        val isGatewayActive = requireArguments().getBoolean("GATEWAY_ACTIVE", false)

        val alertBuilder = AlertDialog.Builder(requireContext())
        when {
            // The gateway in use cannot be switched to again, so this dialog has an empty title
            // and only a cancel button. onCreateView also hides the switch button in this case.
            isGatewayActive == true -> {
                alertBuilder.setTitle("")
                alertBuilder.setNegativeButton(getString(R.string.switch_gateway_alert_cancel_button), DialogInterface.OnClickListener(
                    ::ignoreSwitchDialog
                ))
            }

            // Only an inactive gateway gets a confirm button, which leads to onSwitchConfirmed and
            // then to switchGateway.
            isGatewayActive == false -> {
                alertBuilder.setTitle(getString(R.string.switch_gateway_alert_body_msg))
                alertBuilder.setPositiveButton(getString(R.string.switch_gateway_alert_confirm_button), DialogInterface.OnClickListener { dialog, which ->
                    onSwitchConfirmed(gatewayId, this, dialog, which)
                })
                alertBuilder.setNegativeButton(getString(R.string.switch_gateway_alert_cancel_button), DialogInterface.OnClickListener(
                    ::onSwitchCancelled
                ))
            }
        }
        alertBuilder.show()
    }

    /**
     * Shows a disconnect dialog depending upon whether
     * you can disconnect from the gateway.
     */
    private fun showDisconnectDialog() {
        // The user ID comes from app preferences read with the nullable context, not from the
        // fragment arguments.
        val currentUserID = VivaUtils.getPref(context, "User ID")
        val gatewayId = requireArguments().getString("GATEWAY_ID")
        val isGatewayActive = requireArguments().getBoolean("GATEWAY_ACTIVE", false)
        val alertBuilder = AlertDialog.Builder(requireContext())
        when {
            // The active gateway cannot be disconnected. The dialog explains why and offers only
            // cancel.
            isGatewayActive == true -> {
                alertBuilder.setTitle(getString(R.string.disconnection_alert_title))
                alertBuilder.setMessage(getString(R.string.disconnection_alert_subtitle))
                alertBuilder.setNegativeButton(getString(R.string.switch_gateway_alert_cancel_button), DialogInterface.OnClickListener(
                    ::ignoreDisconnectDialog
                ))
            }

            else -> {
                // For an inactive gateway the confirm button passes both IDs, which the companion
                // checks for null before revoking access.
                alertBuilder.setMessage(getString(R.string.disconnection_alert_msg))
                alertBuilder.setPositiveButton(getString(R.string.switch_gateway_alert_confirm_button), DialogInterface.OnClickListener { dialog, which ->
                    onDisconnectConfirmed(gatewayId, currentUserID, this, dialog, which)
                })
                alertBuilder.setNegativeButton(getString(R.string.switch_gateway_alert_cancel_button), DialogInterface.OnClickListener(
                    ::onDisconnectCancelled
                ))
            }
        }
        alertBuilder.show()
    }

    /**
     * Called through SubscriptionListener. The cancellation screen is started as a plain activity,
     * so its result does not reach onActivityResult.
     */
    override fun openCancelSubscription() {
        startActivity(Intent(requireContext(), CancelSubscriptionActivity::class.java))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result code of 10 from a child activity is passed to the host activity, which then
        // finishes, closing this screen along with it.
        if (resultCode == 10) {
            requireActivity().setResult(10)
            requireActivity().finish()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Every view field is assigned here, before any binding method or click handler can read
        // it.
        val view = inflater.inflate(R.layout.fragment_calvaria_detail, container, false)
        switchButton = view.findViewById(R.id.switch_button)
        switchSubtitle = view.findViewById(R.id.switch_subtitle)
        revokeButton = view.findViewById(R.id.revoke_button)
        firstCardView = view.findViewById(R.id.layoutView1)
        secondCardView = view.findViewById(R.id.layoutView2)
        thirdCardView = view.findViewById(R.id.layoutView3)
        fourthCardView = view.findViewById(R.id.layoutView4)
        invitedByTitle = view.findViewById(R.id.card1TextViewTile)
        invitedBySubTitle = view.findViewById(R.id.card1TextViewSubTile)
        userRoleTitle = view.findViewById(R.id.card2TextViewTile)
        userRoleSubTitle = view.findViewById(R.id.card2TextViewSubTile)
        gatewayConnectionTitle = view.findViewById(R.id.card3TextViewTile)
        gatewayConnectionSubTitle = view.findViewById(R.id.card3TextViewSubTile)
        gatewayStatusTitle = view.findViewById(R.id.card4TextViewTile)
        gatewayStatusSubTitle = view.findViewById(R.id.card4TextViewSubTile)
        subscriptionLayout = view.findViewById(R.id.linearLayout3)
        loadingProgressBar = view.findViewById(R.id.multi_gateway_detail_progress_bar)

        // Read before the cards are bound, and used only to decide the visibility of the switch
        // controls.
        val gatewayActive = requireArguments().getBoolean("GATEWAY_ACTIVE", false)
        isExternal = requireArguments().getBoolean("GATEWAY_EXTERNAL", false) == true

        viewModel = ViewModelProvider(this).get(PaymentViewModel::class.java)

        // The subtitle is only shown alongside the button, which offers a switch to a gateway not
        // in use. On the active gateway it keeps its inflated visibility.
        if (gatewayActive) {
            hide(switchButton)
        } else {
            show(switchButton)
            show(switchSubtitle)
        }

        when {
            isExternal -> bindExternalCardViews()
            else -> {
                bindInternalCardViews()
                show(revokeButton)
            }
        }

        // Listeners are set after the views are bound, and each tap goes through a companion
        // helper to the matching dialog method.
        switchButton.setOnClickListener { onSwitchClick(this, it) }
        revokeButton.setOnClickListener { onRevokeClick(this, it) }
        updateLoadingState()

        // While this screen is open, the main activity's controls are disabled and the bottom
        // navigation is hidden. This runs on every view creation, including after the view has
        // been recreated.
        MainActivity.getInstance2().setControlsEnabled(false)
        BottomNavigationController.getInstance().isVisible(false)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the progress bar and subscription layout when the user returns, for example
        // from CancelSubscriptionActivity.
        updateLoadingState()
    }
}
