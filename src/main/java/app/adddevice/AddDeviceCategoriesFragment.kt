/*
 * Shows every supported product in a four-column grid, filled from an AddDeviceViewModel that this
 * fragment owns. The view model's LiveData delivers the parsed product list to updateProducts,
 * which swaps it into ProductAdapter. Tapping a tile opens setup for that product's id through
 * DeviceSetup.bridge and then finishes the hosting activity.
 */
package app.adddevice

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.DividerItemDecoration
import com.nordelia.viva.R
import com.nordelia.viva.devices.DevicesActivity
import com.nordelia.viva.devices.models.SupportedProduct
import com.nordelia.viva.devices.models.SupportedProductsAndCategories
import app.devicesetup.DeviceSetup

class AddDeviceCategoriesFragment : Fragment() {

    private lateinit var viewModel: AddDeviceViewModel
    private var adapter: ProductAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedViewState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_categories, viewGroup, false)

        val recycler = view.findViewById<View>(R.id.categories_recycler) as RecyclerView
        // ViewModelProviders.of(this) scopes the view model to this fragment, so it does not share
        // a product list with DeviceListFragment; getDevices starts the fetch only on its first
        // call for this instance.
        viewModel = ViewModelProviders.of(this).get(AddDeviceViewModel::class.java)
        viewModel.getDevices()
            ?.observe(viewLifecycleOwner) { updateProducts(it) }
        recycler.layoutManager = GridLayoutManager(activity, 4)
        // The adapter starts with no list, so getItemCount reports 0 until the first emission
        // arrives.
        adapter = ProductAdapter(null, ProductAdapter.PresentationStyle.GRID)
        adapter!!.selectionListener = object : ProductAdapter.SelectionListener {
            override fun onProductSelected(product: SupportedProduct) {
                DeviceSetup.bridge.openSetup(product.id)
                activity?.finish()
            }
        }
        recycler.addItemDecoration(
            DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL)
        )
        recycler.adapter = adapter
        recycler.itemAnimator = DefaultItemAnimator()

        return view
    }

    private fun updateProducts(supportedProductsAndCategories: SupportedProductsAndCategories) {
        // The adapter is reached through safe calls, so an emission that arrives while it is null
        // is dropped.
        adapter?.updateProducts(supportedProductsAndCategories.products)
        // updateProducts only replaces the list reference, so without this notify the grid keeps
        // showing the old rows.
        adapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        (activity as DevicesActivity).updateAddButtonVisibility(false)
        super.onResume()
    }

    companion object {
        fun newInstance(): AddDeviceCategoriesFragment {
            return AddDeviceCategoriesFragment()
        }

    }
}
