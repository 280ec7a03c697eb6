/*
 * Shows the supported device categories in a two-column grid and passes the raw key of a tapped
 * category on to fragmentListener. Category data comes from the fragment-scoped AddDeviceViewModel
 * observed in onCreateView, goes through onCategoriesChanged into CategoryAdapter, and a tap comes
 * back from the adapter's callback into the fragment. The host must assign fragmentListener before
 * any category is tapped. onResume only works when the host activity is a DevicesActivity.
 */
package app.adddevice

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.analytics.FirebaseAnalytics
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.devices.DevicesActivity
import com.nordelia.viva.devices.models.SupportedProductsAndCategories

class AddDeviceCategoriesFragment2 : Fragment() {
    private var categoriesAdapter: CategoryAdapter? = null
    private var analytics: FirebaseAnalytics? = null

    private lateinit var viewModel: AddDeviceViewModel

    interface CategorySelectionListener {
        fun onCategorySelected(category: String)
    }

    companion object Factory {
        fun create(): AddDeviceCategoriesFragment2 {
            return AddDeviceCategoriesFragment2()
        }
    }

    /**
     * Set by whoever creates the fragment. Because it is lateinit, a tap before it is assigned
     * throws UninitializedPropertyAccessException.
     */
    lateinit var fragmentListener: CategorySelectionListener

    override fun onAttach(context: Context) {
        super.onAttach(context)
        analytics = FirebaseAnalytics.getInstance(context)
    }

    /**
     * Hands the category keys to the adapter, which builds display names from them, then redraws
     * the whole grid because the list may have changed completely.
     */
    private fun onCategoriesChanged(devices: SupportedProductsAndCategories) {
        categoriesAdapter?.setCategories(requireContext(), devices.categories)
        categoriesAdapter?.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_categories, container, false)

        val recyclerView = root.findViewById<View>(R.id.categories_recycler) as RecyclerView

        // Observing with the view lifecycle owner ends delivery at onDestroyView, so a recreated
        // view does not stack up observers on the same LiveData.
        val model = ViewModelProvider(this).get(AddDeviceViewModel::class.java)
        viewModel = model
        model.getDevices()?.observe(
            getViewLifecycleOwner()
        ) { value ->
            onCategoriesChanged(value)
        }

        // Two columns, with items laid out from the adapter positions.
        recyclerView.layoutManager = GridLayoutManager(activity, 2)

        categoriesAdapter = CategoryAdapter()
        categoriesAdapter?.selectionListener = object : CategoryAdapter.CategorySelectionCallback {
            override fun onCategorySelected(category: String) {
                fragmentListener.onCategorySelected(category)
            }

        }
        recyclerView.adapter = categoriesAdapter
        recyclerView.itemAnimator = DefaultItemAnimator()

        analytics?.setCurrentScreen(MainActivity.getInstance(), "addDeviceCategories", null)

        return root
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach. onAttach fetches it again if the fragment is attached again.
        analytics = null
    }

    override fun onResume() {
        (activity as DevicesActivity).updateAddButtonVisibility(false)

        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
