/*
 * Shows the gateways the user can access and, for legacy-brand partners, a subscription panel.
 * onCreate reads a preselected gateway id from the arguments. onCreateView inflates the layout and
 * may fill the panel from "GatewayPrefs". onStart fetches the list over the network, and the
 * response either opens the preselected gateway's details directly or fills the RecyclerView with
 * a GatewayListAdapter whose clicks come back to onGatewaySelected. The gateways field is shared
 * state that onGatewaySelected indexes by position, and both navigation and error dialogs go
 * through the host, which must be a CalvaRiaActivity.
 */
package app.calvaria

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Response as ApiResult
import retrofit2.Call
import retrofit2.Callback
import app.util.ViewUtils
import app.util.AppUtils as VivaUtils
import brand.BrandConfig
import com.google.firebase.analytics.FirebaseAnalytics
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.main.network.requests.PartnerBody
import com.nordelia.viva.calvaria.CalvaRiaActivity
import com.nordelia.viva.calvaria.models.GatewayAccessListResponse
import com.nordelia.viva.calvaria.models.CalvaRiaObj
import api.calvaria.GatewayApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CalvaRiaFragment : Fragment(), GatewayListAdapter.GatewayClickListener {
	/**
	 * Set from each 200 response and read by position in onGatewaySelected; it stays null until
	 * the first successful fetch.
	 */
	var gateways: List<CalvaRiaObj>? = null
	private lateinit var recyclerView: RecyclerView
	private lateinit var addGatewayDescription: AppCompatTextView
	/**
	 * When non-empty, the fetch opens this gateway's details instead of showing the list. The
	 * adapter writes the same key, "lastGatewaySelected", to "GatewayPrefs" on each cell click.
	 */
	private var selectedGatewayId: String? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Retrieve the lastGatewaySelected value
		val args = arguments
		if (args != null && args.containsKey("lastGatewaySelected")) {
			selectedGatewayId = args.getString("lastGatewaySelected", null)
		}
	}
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.fragment_multi_gateway, container, false)
		recyclerView = view.findViewById(R.id.recycler_view)
		recyclerView.layoutManager = LinearLayoutManager(requireContext())

		addGatewayDescription = view.findViewById(R.id.add_gateway_description)
		val partnerSetting = VivaUtils.getPref(context, "PartnerBrand")

		val gatewaySharedPref: SharedPreferences = requireContext().getSharedPreferences(
			"GatewayPrefs", Context.MODE_PRIVATE
		)
		// Defaults to false when the flag was never written, which keeps the subscription panel
		// hidden.
		val isSubscriptionExist = gatewaySharedPref.getBoolean("showSubscription", false)

		// The subscription panel appears only for legacy-brand partners whose "showSubscription"
		// flag the page set in "GatewayPrefs" (openCalvaRia).
		if (BrandConfig.defaults.isLegacyBrand(partnerSetting) && isSubscriptionExist) {
			showSubscription(view)
		}

		return view
	}

	override fun onStart() {
		super.onStart()
		// Runs on every onStart, so returning to this screen reloads the list. The request itself
		// is asynchronous through enqueue, and Retrofit on Android delivers its callbacks on the
		// main thread.
		GlobalScope.launch(Dispatchers.Main) {
			fetchGatewayList()
		}
	}

	private fun fetchGatewayList() {
		val endPoint = VivaUtils.getPref(requireContext(), "lambda.endpoint.api")
		// The request body always carries "viva", whatever brand is stored under "PartnerBrand".
		GatewayApi.createService(endPoint).listGatewayAccess(PartnerBody("viva")).enqueue (object : Callback<GatewayAccessListResponse> {
			override fun onResponse(
				call: Call<GatewayAccessListResponse>,
				response: ApiResult<GatewayAccessListResponse>
			) {
				// Only status 200 is handled here; other codes change nothing on screen.
				if (response.code() == 200) {
					gateways = response.body()?.gateways
					var positionToUpdate: Int? = null
					if (selectedGatewayId != null && selectedGatewayId!!.isNotEmpty()) {
						// indexOfFirst gives -1 when no gateway matches, and takeIf turns that
						// into null so no detail screen opens. For example, id "g2" in [g1, g2]
						// gives position 1.
						positionToUpdate = gateways?.indexOfFirst { gateway -> gateway.gatewayId == selectedGatewayId }?.takeIf { it >= 0 }
						if (positionToUpdate != null) {
							onGatewaySelected(positionToUpdate!!, selectedGatewayId!!)
						}
					} else {
						// The adapter gets the same list that was stored in gateways, so an
						// adapter position indexes gateways correctly in onGatewaySelected.
						response.body()?.gateways?.let {
							recyclerView.adapter = GatewayListAdapter(it, this@CalvaRiaFragment)
						}
					}
				}
			}

			// A network failure shows an error dialog through the host, so this fragment must be
			// hosted by CalvaRiaActivity.
			override fun onFailure(call: Call<GatewayAccessListResponse>, t: Throwable) {
				if (!isAdded) return
				(activity as CalvaRiaActivity).showErrorDialog(
					getString(R.string.error_gateway_alert_title),
					getString(R.string.error_gateway_alert_body)
				)
			}

		})
	}

	/**
	 * Fills the panel with a title, a bulleted list of add-ons from "activePlanDescription", and a
	 * change button that opens the brand's help URL. It is called only from onCreateView, after
	 * the legacy-brand and flag checks.
	 */
	private fun showSubscription(view: View) {
		val title = view.findViewById<AppCompatTextView>(ResourceIds.gateway_subscription_title)
		title.text = getString(R.string.multi_gateway_subscription_title)
		val gatewaySharedPref: SharedPreferences = requireContext().getSharedPreferences(
			"GatewayPrefs", Context.MODE_PRIVATE
		)
		val planDescription = gatewaySharedPref.getString("activePlanDescription", null)
		val partnerSetting = VivaUtils.getPref(requireContext(), "PartnerBrand")
		// For legacy brands the help URL is used as a format string that takes the stored customer
		// id.
		var smartHomeLink = BrandConfig.defaults.getHelpUrl(partnerSetting)
		val isSmartHome = BrandConfig.defaults.isLegacyBrand(partnerSetting)
		// showSubscription is only called when isLegacyBrand is true, so on the shown path this
		// branch always runs.
		if (isSmartHome) {
			val getCustomerId = VivaUtils.getPref(requireContext(), "CustomerId")
			smartHomeLink = String.format(smartHomeLink, getCustomerId)
		}

		val isAdmin = VivaUtils.getBoolPref(requireContext(), "isAdminUser", false)

		if (planDescription != null && planDescription.isNotEmpty()) {
			// The loop puts a bullet before each comma-separated item and a newline between items,
			// so "A,B" becomes "• A\n• B".
			val list = planDescription.split(",")

			var formattedPlanDescription = ""
			for (item in list) {
				formattedPlanDescription += "\u2022 $item"
				if (item != list.last()) {
					formattedPlanDescription += "\n"
				}
			}
			val description =
				view.findViewById<AppCompatTextView>(ResourceIds.gateway_subscription_add_ons_subtitle)
			description.text = formattedPlanDescription
		} else {
			// With no plan, the add-ons line reads "none" and the change button is relabelled as a
			// buy button. Its click still opens the same link.
			val description =
				view.findViewById<AppCompatTextView>(ResourceIds.gateway_subscription_add_ons_subtitle)
			description.text = getString(R.string.general_none)
			val changeButton = view.findViewById<AppCompatButton>(ResourceIds.gateway_subscription_change_button)
			changeButton.text = getString(R.string.general_buy)
		}

		val changeButton = view.findViewById<AppCompatButton>(ResourceIds.gateway_subscription_change_button)
		changeButton.setOnClickListener { openSmartHomeLink(this, smartHomeLink) }

		val subBackground = view.findViewById<View>(ResourceIds.gateway_subscription_view)
		ViewUtils.show(subBackground)

		val subtitle = view.findViewById<AppCompatTextView>(ResourceIds.gateway_subscription_add_ons_title)
		ViewUtils.show(subtitle)

		val selection = view.findViewById<AppCompatTextView>(ResourceIds.gateway_subscription_add_ons_subtitle)
		ViewUtils.show(selection)

		// Only admin users see the change or buy button. The flag comes from "isAdminUser" and
		// defaults to false.
		if (!isAdmin) {
			val changeButton = view.findViewById<AppCompatButton>(ResourceIds.gateway_subscription_change_button)
			ViewUtils.hide(changeButton)
		} else {
			val changeButton = view.findViewById<AppCompatButton>(ResourceIds.gateway_subscription_change_button)
			ViewUtils.show(changeButton)
		}
	}

	companion object {

		/**
		 * Logs an analytics event and makes the bottom navigation visible, then hands the URL to
		 * whatever app handles ACTION_VIEW.
		 */
		private fun openSmartHomeLink(fragment: CalvaRiaFragment, url: String) {
			val firebaseAnalytics = FirebaseAnalytics.getInstance(fragment.requireContext())
			firebaseAnalytics.logEvent("LocationsActivity_smartHomeLink", null)
			BottomNavigationController.getInstance().setVisible(true)

			fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
		}
	}

	/**
	 * Packs the gateway at position into a Bundle under fixed keys and asks the host to show its
	 * detail screen. It is reached from a list click and from the preselection in onResponse, and
	 * position must be a valid index into gateways. The boolean keys are set only when that entry
	 * exists, while the string keys are put even when null.
	 */
	override fun onGatewaySelected(position: Int, gatewayId: String) {
		val bundle = Bundle().apply {
			putString("GATEWAY_TITLE", gateways?.get(position)?.label)
			putString("GATEWAY_INVITED_BY", gateways?.get(position)?.invitedBy)
			putString("GATEWAY_ID", gateways?.get(position)?.gatewayId)
			gateways?.get(position)?.let { putBoolean("GATEWAY_ACTIVE", it.active) }
			gateways?.get(position)?.let { putBoolean("GATEWAY_EXTERNAL", it.external) }
			putString("GATEWAY_USER_ROLE", gateways?.get(position)?.role)
			gateways?.get(position)?.let { putBoolean("GATEWAY_PRIMARY_KEY", it.primary) }
			gateways?.get(position)?.let { putBoolean("GATEWAY_IS_ADMIN_KEY", it.isAdmin) }
		}
		(activity as CalvaRiaActivity).showDetailFragment(bundle)
	}
}
