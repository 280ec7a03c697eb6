/*
 * Lists the products of one category in a vertical list, where the category comes from the
 * "selectedCategory" argument that newInstance sets. The fragment observes its own
 * AddDeviceViewModel and filters every emission by that category before passing it to
 * ProductAdapter. When a product has no webshop link, the fragment hands it to the view model's
 * addDevice. When it has a link, the fragment instead replaces the devices container with a
 * WebshopLinkFragment that carries the product's title, description, id and link.
 */
package app.adddevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R
import com.nordelia.viva.devices.DevicesActivity
import com.nordelia.viva.devices.models.SupportedProduct
import com.nordelia.viva.devices.models.SupportedProductsAndCategories

class DeviceListFragment : Fragment() {

    private lateinit var viewModel: AddDeviceViewModel
    private var selectedCategory: String? = null
    private var products: ArrayList<SupportedProduct>? = null
    private var adapter: ProductAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        // Without the argument selectedCategory stays null, and updateProducts then fails on its
        // non-null assertion.
        if (args != null && args.containsKey("selectedCategory")) {
            selectedCategory = args.getString("selectedCategory")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedViewState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_add_device_list, viewGroup, false)
        val recycler = view.findViewById<View>(R.id.add_device_list_recycler) as RecyclerView

        (activity as DevicesActivity)
            .supportActionBar
            ?.setTitle(getString(R.string.installed_devices_list_title))

        // This fragment-scoped provider creates a separate view model instance, so this screen
        // triggers its own product fetch.
        viewModel = ViewModelProvider(this).get(AddDeviceViewModel::class.java)
        viewModel.getDevices()
            ?.observe(viewLifecycleOwner) {
                updateProducts(it)
            }

        recycler.layoutManager = LinearLayoutManager(activity)
        adapter = ProductAdapter(null, ProductAdapter.PresentationStyle.LIST)
        adapter!!.selectionListener = object : ProductAdapter.SelectionListener {
            override fun onProductSelected(product: SupportedProduct) {
                // Both a null link and an empty link count as "no webshop" and go to addDevice.
                if (product.info.webshopLink.isNullOrEmpty()) {
                    // context!! throws if the fragment is detached, while addDevice itself returns
                    // early when activity is null.
                    viewModel.addDevice(activity, context!!, product.id)
                } else {
                          // The four product values travel to WebshopLinkFragment under these
                          // bundle keys.
                          val bundle = Bundle()
                          bundle?.putString("productTitle", product.productTitle)
                          bundle?.putString("productDescription", product.info.webshopDescription)
                          bundle?.putString("productId", product.id)
                          bundle?.putString("productLink", product.info.webshopLink)
                          var webshopFragment: Fragment? = null
                          webshopFragment = WebshopLinkFragment()
                          webshopFragment.arguments = bundle

                          // replace plus addToBackStack lets the back button return to this list,
                          // and the fragment is added under the tag "WebshopActivity".
                          parentFragmentManager.beginTransaction()
                            .replace(R.id.devices_fragment_container, webshopFragment, "WebshopActivity")
                            .addToBackStack(null)
                            .commit()
                }
            }
        }
        recycler.adapter = adapter
        recycler.itemAnimator = DefaultItemAnimator()

        return view
    }

    private fun updateProducts(supportedProductsAndCategories: SupportedProductsAndCategories) {
        // The unfiltered list is kept in products, while the adapter only ever receives the
        // filtered copy.
        products = supportedProductsAndCategories.products

        // Both assertions require a non-null list and category, so a fragment created without
        // newInstance throws a NullPointerException on the first emission.
        val filteredProducts = filterByCategory(products!!, selectedCategory!!)
        adapter?.updateProducts(filteredProducts)
        adapter?.notifyDataSetChanged()
    }

    private fun filterByCategory(
        products: ArrayList<SupportedProduct>,
        category: String
    ): ArrayList<SupportedProduct> {
        // The result is a new list in the original order, for example products A with categories
        // containing "heaters" and B without it, filtered by "heaters", give [A].
        val filteredProducts: MutableCollection<SupportedProduct> = ArrayList()
        for (product in products) {
            if (product.info.categories.contains(category)) {
                filteredProducts.add(product)
            }
        }
        return ArrayList(filteredProducts)
    }

    companion object {
        fun newInstance(selectedCategory: String): DeviceListFragment {
            val frag = DeviceListFragment()
            // The 1 is only a capacity hint for the single argument.
            val args = Bundle(1)
            args.putString("selectedCategory", selectedCategory)
            frag.arguments = args
            return frag
        }
    }
}
