/*
 * Shows one product taken from the fragment arguments: its description, its title in the action
 * bar, a bundled illustration, and three buttons. The buttons open the product link, dial the
 * brand's phone number, and start device setup through AddDeviceViewModel. onCreateView inflates
 * the layout and creates the fragment-scoped ViewModel, and onViewCreated then fills and wires the
 * views. Arguments are read by the keys productDescription, productTitle, productId and
 * productLink. A missing key yields null for that value.
 */
package app.adddevice

import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.firebase.analytics.FirebaseAnalytics
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.devices.DevicesActivity
import app.util.AppUtils
import app.util.ViewUtils
import brand.BrandConfig
import java.io.IOException
import java.io.InputStream

class WebshopLinkFragment : Fragment() {

    private var analytics: FirebaseAnalytics? = null
    private lateinit var viewModel: AddDeviceViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Analytics is set only when a context is attached. Otherwise the later analytics safe
        // calls do nothing.
        context?.let {
            analytics = FirebaseAnalytics.getInstance(requireContext())
        }

        val model = ViewModelProvider(this).get(AddDeviceViewModel::class.java)
        viewModel = model

        val rootView = inflater.inflate(R.layout.fragment_webshop_link, container, false)

        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()

        analytics = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The stored brand decides whether the help button is visible, and the same value is
        // reused for the phone lookup when that button is tapped.
        val brand = AppUtils.getPref(context , "PartnerBrand")
        if (BrandConfig.isLegacyBrand(brand)) {
            ViewUtils.show(requireView().findViewById<AppCompatButton>(ResourceIds.add_device_help_button))
        } else {
            ViewUtils.hide(requireView().findViewById<AppCompatButton>(ResourceIds.add_device_help_button))
        }

        // This view is looked up in the activity's layout, not in this fragment's view, and is
        // hidden while this screen shows.
        requireActivity().findViewById<TextView>(R.id.add_device_description).visibility = View.GONE

        val description = requireView().findViewById<AppCompatTextView>(ResourceIds.product_description)

        description.text = arguments?.getString("productDescription")

        (activity as DevicesActivity).supportActionBar?.run {
            title = arguments?.getString("productTitle")
        }

        var inputStream: InputStream? = null

        // Product illustration bundled in the app assets
        try {
            // The asset path is built from productId. For example, productId "abc" opens
            // web/images/illustrations/devices/wizard/abc/device.png. With no productId, string
            // concatenation puts "null" into the path.
            inputStream =
                requireActivity().applicationContext.assets.open("web/images/illustrations/devices/wizard/" + arguments?.getString(
                    "productId"
                ) + "/device.png")
            val drawable = Drawable.createFromStream(inputStream, null)

            val imageView = requireView().findViewById<AppCompatImageView>(ResourceIds.product_image)

            imageView.setImageDrawable(drawable)

            inputStream?.close()
        } catch (e: IOException) {
            inputStream?.close()
        }

        requireView().findViewById<AppCompatButton>(ResourceIds.product_link_button).setOnClickListener {
            openProductLink(it)
        }

        requireView().findViewById<AppCompatButton>(ResourceIds.add_device_help_button).setOnClickListener {
            callBrandPhone(brand, it)
        }

        requireView().findViewById<AppCompatButton>(ResourceIds.add_device_button).setOnClickListener {
            startDeviceFlow(it)
        }
    }

    private fun openProductLink(view: View) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(arguments?.getString("productLink")))

        startActivity(intent)
    }

    private fun callBrandPhone(brand: String, view: View) {
        // The brand subtitle is used as the number to dial. An empty value makes the tap do
        // nothing and log no event.
        val phone = BrandConfig.getBrandSubtitle(brand)

        if (phone.isNotEmpty()){
            analytics?.logEvent("WebshopFragment_phoneNumberCall", null)

            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
            startActivity(intent)
        }

    }

    private fun startDeviceFlow(view: View) {
        // requireArguments throws if the fragment has no arguments at all. A missing productId
        // makes the tap do nothing.
        val productId = requireArguments().getString("productId")

        productId?.let {
            viewModel.addDevice(activity,  requireActivity(), productId)
        }
    }

}
