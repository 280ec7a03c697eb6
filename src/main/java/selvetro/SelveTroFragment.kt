/*
 * Shows the screen listing the installed rules. While loading, it asks the view model for
 * controllable devices, and only when some exist does it ask for the rules and build the adapter.
 * Tapping a row swaps this fragment for an EditRuleFragment on the back stack. Tapping a switch
 * either offers to delete a rule whose device address is missing, or flips the rule's active flag
 * and asks the view model to save it. The host must implement RulesEngineDescription and also be a
 * RulesEngineActivity, because the code casts to both. deleteRule asks the user to confirm, then
 * deletes through the view model and removes the rule from the list the adapter shows.
 */
package selvetro

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.nordelia.viva.R
import com.nordelia.viva.ResourceIds
import com.nordelia.viva.rulesEngine.RulesEngineActivity
import com.nordelia.viva.rulesEngine.model.RulesEngineDataModel
import app.rulesengine.edit.EditRuleFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.rules.RulesEngineDescription
import app.rules.RulesEngineViewModel
import app.web.bridge.WebViewController

class SelveTroFragment : Fragment() {
    private lateinit var noRulesInstalled: TextView
    private lateinit var loading: ProgressBar
    private lateinit var loadingText: TextView
    /**
     * Holds the list last delivered by getSelveTro. The adapter is built on this same list object,
     * so removing items from it in deleteRule changes the rows that are shown.
     */
    private var rules: List<RulesEngineDataModel>? = null
    private var adapter: SelveTroAdapter? = null
    /**
     * Assigned in onAttach, which the fragment lifecycle runs before onCreateView. That matters
     * because onCreateView uses it to set the toolbar title, the explanation and the add menu
     * item.
     */
    lateinit var mListener: RulesEngineDescription

    private lateinit var viewModel: RulesEngineViewModel

    private lateinit var noControlText: TextView
    private lateinit var noControlButton: AppCompatButton

    /**
     * Throws at attach time when the host does not implement RulesEngineDescription, so the
     * failure shows up at once rather than at first use.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is RulesEngineDescription) {
            mListener = context
        } else {
            throw ClassCastException(
                context.toString() + " must implement RulesEngineDescription"
            )
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_installed_rules_list, container, false)

        val recyclerView = rootView.findViewById(R.id.installed_rules_list_recycler) as RecyclerView

        noRulesInstalled = rootView.findViewById(R.id.no_rules_installed)
        // Both empty-state messages start hidden and the loading views start visible. The
        // observers below switch them once data arrives.
        noRulesInstalled.visibility = View.INVISIBLE

        loadingText = rootView.findViewById(R.id.rules_loading_text)
        loadingText.visibility = View.VISIBLE

        loading = rootView.findViewById(R.id.rules_loading)
        loading.visibility = View.VISIBLE

        noControlText = rootView.findViewById(R.id.no_control_installed_rules)
        noControlText.text = getString(R.string.rules_engine_no_controllable_devices)

        noControlButton = rootView.findViewById(R.id.install_control_button_rules)

        // Closes the host activity and passes the add-device script string to the shared
        // WebViewController, if an instance exists.
        noControlButton.setOnClickListener({ view ->
            activity?.finish()
            WebViewController.getInstance()?.evaluateScript("('main.open.addDevice')")
        })

        mListener.setToolbarTitle(getString(R.string.rules_engine_home_screen_title))
        mListener.showExplanation(getString(R.string.rules_engine_home_screen_description))

        // ViewModelProvider(this) scopes the view model to this fragment, so it is kept across
        // configuration changes.
        viewModel = ViewModelProvider(this).get(RulesEngineViewModel::class.java)

        // Observed with viewLifecycleOwner so updates stop once the view is destroyed. If
        // loadCommandsDevices returns null, nothing is observed and the loading state stays on
        // screen.
        viewModel.loadCommandsDevices(requireContext())?.observe(viewLifecycleOwner, { devices ->
            if (devices == null || devices.isEmpty()) {
                noControlButton.visibility = View.VISIBLE
                noControlText.visibility = View.VISIBLE
                rootView.findViewById<AppCompatImageView>(ResourceIds.noControlImage).visibility = View.VISIBLE
                loading.visibility = View.INVISIBLE
                loadingText.visibility = View.INVISIBLE
                mListener.setAddMenuItemVisible(true)
                (activity as RulesEngineActivity).setAddMenuItemVisible(true)
            } else {
                // When the activity's previousView is "control" or install is true, the list is
                // skipped and the add-rule list is shown instead. install is read with !!, so it
                // must be non-null here.
                if ((activity as RulesEngineActivity).previousView == "control" ||
                    (activity as RulesEngineActivity).install!!
                ) {
                    (activity as RulesEngineActivity).showAddRuleList()
                } else {
                    viewModel.getSelveTro(requireContext())?.observe(viewLifecycleOwner, { rules ->
                        mListener.setAddMenuItemVisible(false)

                        if (rules != null && !rules.isEmpty()) {
                            noRulesInstalled.visibility = View.INVISIBLE
                            loading.visibility = View.INVISIBLE
                            loadingText.visibility = View.INVISIBLE

                            this.rules = rules
                            adapter?.notifyDataSetChanged()

                            val layoutManager = LinearLayoutManager(activity)
                            recyclerView.layoutManager = layoutManager

                            // A new adapter is built on the stored list for each non-empty
                            // delivery. Both listeners are set on it before it is given to the
                            // recycler view, because the adapter calls them from its first bind.
                            adapter = SelveTroAdapter(this.rules!!)

                            adapter!!.selectionListener = (object : SelveTroAdapter.OnRuleSelectedListener {
                                override fun onRuleSelected(rule: RulesEngineDataModel) {
                                    val fragment = EditRuleFragment()
                                    // Passes the chosen model itself to the edit screen.
                                    fragment.setRule(rule)

                                    val transaction = parentFragmentManager.beginTransaction()
                                    transaction.replace(R.id.rules_fragment_container, fragment,
                                        "EditRuleFragment")
                                    // Adds the transaction to the back stack, so Back returns to
                                    // this list.
                                    transaction.addToBackStack(null)

                                    transaction.commit()
                                }
                            })

                            adapter!!.switchListener = object : SelveTroAdapter.OnSwitchListener {
                                override fun onSwitch(position: Int) {
                                    // The position indexes this fragment's rules list, which is
                                    // the same list the adapter binds, so it names the row that
                                    // was tapped.
                                    val ruleModel = this@SelveTroFragment.rules!![position]
                                    // These two warning values mark a rule whose device address
                                    // was not found. The adapter has already unchecked the switch.
                                    // The dialog offers to delete the rule, and OK leaves it as it
                                    // is.
                                    if ((
                                            ruleModel.warningMessage == "event.address.not-found" ||
                                                ruleModel.warningMessage == "address.not-found"
                                            )
                                    ) {
                                        AlertDialog.Builder(context!!)
                                            .setMessage(getString(R.string.rules_engine_device_not_found))
                                            .setNegativeButton(getString(R.string.rules_engine_delete_rule_button)) { _, _ ->
                                                deleteRule(ruleModel.id)
                                            }
                                            .setPositiveButton(getString(R.string.ok)) { _, _ ->

                                            }.show()
                                    } else {
                                        // The local model is flipped before the request is sent,
                                        // so the row keeps the state the user just chose. The
                                        // answer is the rule's id, empty when the switch failed,
                                        // which puts the row back.
                                        ruleModel.active = !ruleModel.active
                                        // Sends the new value. For example, a rule that was active
                                        // becomes false and toggleRule is called with false. If
                                        // the answer is empty, active goes back to true and the
                                        // list is redrawn, so the switch returns to on.
                                        viewModel.toggleRule(context!!, ruleModel.id, ruleModel.active)
                                            ?.observe(this@SelveTroFragment, { toggledRuleId: String? ->
                                                if (toggledRuleId == null || toggledRuleId.isEmpty()) {
                                                    ruleModel.active = !ruleModel.active
                                                    adapter?.notifyDataSetChanged()
                                                    AlertDialog.Builder(context!!)
                                                        .setMessage(getString(R.string.rules_engine_error_switch_rules))
                                                        .setPositiveButton(getString(R.string.ok)) { _, _ ->

                                                        }.show()
                                                }
                                            })
                                    }
                                }
                            }

                            recyclerView.adapter = adapter
                            // The item animator is set after the adapter is attached, and a fresh
                            // one is made on each delivery.
                            recyclerView.itemAnimator = DefaultItemAnimator()
                        } else {
                            // A null or empty rules list shows the no-rules message and hides the
                            // loading views.
                            noRulesInstalled.visibility = View.VISIBLE
                            loading.visibility = View.INVISIBLE
                            loadingText.visibility = View.INVISIBLE
                        }
                    })
                }
            }
        })
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Asks for confirmation first. Yes launches on the main dispatcher and calls
     * viewModel.deleteRule. Each answer then removes every item whose id equals the ruleId
     * argument and refreshes the list. No skips the deletion.
     */
    private fun deleteRule(ruleId: String) {
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.rules_engine_dialog_delete_rules_message))
            .setPositiveButton(getString(R.string.general_yes)) { dialogInterface, i ->
                GlobalScope.launch(Dispatchers.Main) {
                    viewModel.deleteRule(requireContext(), ruleId)?.observe(this@SelveTroFragment, { deletedRuleId: String? ->
                        // Drop the deleted rule from the shown list
                        if (rules != null) {
                            (rules as MutableList<RulesEngineDataModel>).removeAll {
                                    rulesEngineDataModel ->
                                rulesEngineDataModel.id == ruleId
                            }
                        }

                        // Redraws the rows from the same list the removal above just changed.
                        adapter?.notifyDataSetChanged()
                    })
                }
            }
            .setNegativeButton(getString(R.string.general_no)) { dialogInterface, i ->
                GlobalScope.launch(Dispatchers.Main) {
                }
            }.show()
    }

    companion object {
        /**
         * Returns a fresh fragment with no arguments. Whatever activity hosts it must still
         * implement RulesEngineDescription and be a RulesEngineActivity.
         */
        fun newInstance(): SelveTroFragment {
            return SelveTroFragment()
        }
    }
}
