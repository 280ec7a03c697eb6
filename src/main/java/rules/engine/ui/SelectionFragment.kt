/*
 * Lets the user pick one of the button names passed in the arguments and returns it through
 * fragmentListener. onCreate reads the names, and onCreateView lists them with ButtonAdapter,
 * whose selection callback only records the index. The assign button sends the name at that index
 * and pops the back stack. The back button pops without reporting anything.
 */
package rules.engine.ui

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
import app.rules.RulesEngineDescription
import com.nordelia.viva.R

/**
 * A fragment representing a list of Items.
 */
class SelectionFragment : Fragment() {

    private lateinit var backButton: Button

    private lateinit var optionButton: Button

    lateinit var mListener: RulesEngineDescription

    /**
     * Must be set by the creator before the assign button is tapped; EventButtonsFragment sets it
     * before committing this fragment.
     */
    lateinit var fragmentListener: SelectionListener

    /**
     * Set only when the arguments hold a buttons array; without it onCreateView throws
     * UninitializedPropertyAccessException when building the adapter.
     */
    private lateinit var buttons: List<String>

    private var adapter: ButtonAdapter? = null

    /**
     * Defaults to 0 and the assign button is enabled from the start, so assigning without a tap
     * returns the first name; an empty list makes that lookup throw IndexOutOfBoundsException.
     */
    private var selectedIndex = 0

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is RulesEngineDescription) {
            mListener = context
        } else {
            throw ClassCastException("$context must implement RulesEngineDescription")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey("buttons")) {
                buttons = it.getStringArray("buttons")!!.toList()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_general_list, container, false)

        val list = view.findViewById<RecyclerView>(R.id.general_list_recycler)

        // Reuses the same title and description strings as EventButtonsFragment.
        mListener.apply {
            setTitle(getString(R.string.rules_engine_event_device_assign_device_event_title))
            setDescription(getString(R.string.rules_engine_event_device_assign_device_event_description))
        }

        optionButton = view.findViewById(R.id.option_button)
        optionButton.visibility = View.VISIBLE
        optionButton.isEnabled = true
        optionButton.setText(R.string.rules_engine_assign_button)

        backButton =
            view.findViewById(R.id.back_button)
        backButton.visibility = View.VISIBLE

        // Set up the RecyclerView
        list.layoutManager = LinearLayoutManager(activity)
        adapter = ButtonAdapter(buttons).apply {
            selectionListener = object : ButtonAdapter.OnItemSelectedListener {
                override fun onItemSelected(position: Int) {
                    selectedIndex = position
                }
            }
        }
        list.adapter = adapter
        list.itemAnimator = DefaultItemAnimator()

        optionButton.setOnClickListener {
            onOptionClicked(it)
        }

        backButton.setOnClickListener {
            onBackClicked(it)
        }

        return view
    }

    private fun onOptionClicked(view: View) {
        fragmentListener.onButtonSelected(buttons[selectedIndex])
        parentFragmentManager.popBackStack()
    }

    private fun onBackClicked(view: View) {
        parentFragmentManager.popBackStack()
    }


    interface SelectionListener {
        fun onButtonSelected(button: String)
    }

    companion object
}
