/*
 * Lets the user pick one of four home states and hands the chosen title back to fragmentListener.
 * onAttach takes the host as RulesEngineDescription, which onCreateView uses to set the screen's
 * title and description before it builds the list and adapter. The incoming homeStateSelected
 * picks the first checked row. A row tap updates the fragment's selectedIndex through the
 * adapter's listener, and the select button reports that row's title and pops the back stack. The
 * caller must assign homeStateSelected before the view is created and fragmentListener before
 * select is tapped.
 */
package app.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R
import java.util.Locale
import app.rules.RulesEngineDescription

class HomeStateFragment : Fragment() {
    private lateinit var optionButton: Button
    private lateinit var backButton: Button

    lateinit var mListener: RulesEngineDescription
    lateinit var fragmentListener: FragmentListener

    /**
     * Starts at the preselected home state (0 when it is not listed) and changes when a row is
     * tapped.
     */
    private var selectedIndex = 0

    private var adapter: HomeStateAdapter? = null

    private var homeStates: List<HomeStateItem>? = null

    lateinit var homeStateSelected: String

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host must implement RulesEngineDescription; any other host fails attachment with
        // ClassCastException.
        if (context is RulesEngineDescription) {
            mListener = context
        } else {
            throw ClassCastException(context.toString()
                    + " must implement RulesEngineDescription")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_general_list, container, false)
        val list = view.findViewById<RecyclerView>(R.id.general_list_recycler)


        mListener.setTitle(getString(R.string.rules_engine_home_state_condition_title))
        mListener.setDescription(getString(R.string.rules_engine_home_state_condition_description))

        // Titles are lowercase keys that the adapter also uses to build label resource names, and
        // their order fixes the indexes stored in selectedIndex.
        homeStates = listOf(
            HomeStateItem("always", getString(R.string.rules_engine_home_state_always_description)),
            HomeStateItem("empty", getString(R.string.rules_engine_home_state_empty_description)),
            HomeStateItem("occupied", getString(R.string.rules_engine_home_state_occupied_description)),
            HomeStateItem("sleeping", getString(R.string.rules_engine_home_state_sleeping_description))
        )

        list.layoutManager = LinearLayoutManager(activity)

        adapter = HomeStateAdapter(homeStates!!).apply {
            selectionListener = object : HomeStateAdapter.SelectionListener {
                override fun onSelected(position: Int) {
                    // Keeps the fragment's copy in step with the adapter, since only the
                    // fragment's index is read when select is tapped.
                    this@HomeStateFragment.selectedIndex = position
                    this@HomeStateFragment.adapter?.notifyDataSetChanged()
                }
            }
            // -1 when the preselected home state is not in the list
            setSelectedIndex(this@HomeStateFragment.homeStates!!.indexOfFirst {
                // The comparison lowercases with the root locale, so a preselected "Sleeping"
                // matches "sleeping" at index 3 whatever the device language.
                it.title == homeStateSelected.lowercase(Locale.ROOT)
            }.also { if (it >= 0) this@HomeStateFragment.selectedIndex = it })
        }
        adapter?.notifyDataSetChanged()

        optionButton = view.findViewById(R.id.option_button)
        optionButton.visibility = View.VISIBLE
        optionButton.setText(R.string.general_select)
        optionButton.run {
            setOnClickListener { onOptionClick(it) }
        }

        backButton = view.findViewById(R.id.back_button)
        backButton.visibility = View.VISIBLE
        backButton.run {
            setOnClickListener { onBackClick(it) }
        }

        list.adapter = adapter
        list.itemAnimator = DefaultItemAnimator()

        return view
    }

    private fun onBackClick(view: View) {
        // Leaves without calling fragmentListener, so no choice is reported.
        parentFragmentManager.popBackStack()
    }

    private fun onOptionClick(view: View) {
        // Reports the title, not the label text, e.g. index 2 sends "occupied"; with no tap and no
        // match the index is still 0, which sends "always".
        fragmentListener.onHomeStateSelected(homeStates!![selectedIndex].title)
        parentFragmentManager.popBackStack()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Listener interface for this fragment.
     */
    interface FragmentListener {
        fun onHomeStateSelected(homeState: String)
    }

    companion object
}
