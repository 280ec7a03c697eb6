/*
 * Shows the first step of rule creation: a list of three trigger types, where a tap either opens
 * the trigger screen from app.rules.trigger at once or first pushes a tutorial WizardFragment. The
 * host activity must implement RulesEngineDescription; onAttach stores it in mListener, and
 * onCreateView then uses it to set the title, description and toolbar. Each tap flows from the
 * TriggerListAdapter SelectionListener into openTriggerWizard, which checks a stored boolean per
 * trigger type to decide whether the tutorial is needed. Every screen is swapped into
 * R.id.rules_fragment_container of parentFragmentManager and added to the back stack.
 */
package app.rules.wizard

import android.content.Context
import android.graphics.Color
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
import app.rules.trigger.TriggerModel
import app.util.AppUtils as PreferenceUtils
import com.nordelia.viva.R
import com.nordelia.viva.models.Wizard
import com.nordelia.viva.models.WizardSteps
import com.nordelia.viva.rulesEngine.model.TriggerType
import com.nordelia.viva.wizard.WizardFragment

/**
 * Has only a no-argument constructor, so the framework can recreate it; newInstance returns the
 * same plain instance.
 */
class TriggerSelectionFragment : Fragment() {
    /**
     * Built anew in every onCreateView from triggers, and null until the first view is created.
     */
    private var adapter: TriggerListAdapter? = null
    /**
     * Set in onAttach, which the framework calls before onCreateView, so onCreateView and
     * openTriggerWizard can read it; as lateinit it throws if read before attachment.
     */
    lateinit var mListener: RulesEngineDescription
    /**
     * A fixed three-entry list, rebuilt with localized strings each time the view is created.
     */
    private var triggers: List<TriggerModel>? = null
    private lateinit var backButton: Button
    private lateinit var nextButton: Button

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface fails here at attach time, not later at the
        // first mListener call.
        if (context is RulesEngineDescription) {
            mListener = context
        } else {
            throw ClassCastException("$context must implement RulesEngineDescription")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater!!.inflate(R.layout.fragment_general_list, container, false)
        val rv = rootView.findViewById<View>(R.id.general_list_recycler) as RecyclerView

        // Removes these three stored entries every time the view is created, so nothing saved
        // under them earlier remains when a trigger is picked.
        PreferenceUtils.removePref(context, "RulesActions")
        PreferenceUtils.removePref(context, "RulesID")
        PreferenceUtils.removePref(context, "RulesTrigger")

        backButton = rootView.findViewById(R.id.back_button)
        backButton.visibility = View.VISIBLE

        nextButton = rootView.findViewById(R.id.next_button)
        nextButton.visibility = View.VISIBLE
        // Next starts disabled and greyed out with a fixed text colour; nothing in this class
        // enables it, because a tap on a list row already moves on.
        nextButton.isEnabled = false
        nextButton.setTextColor(Color.parseColor("#e7e9e9"))

        // The order here is the order shown in the list; each type also needs a branch in
        // openTriggerWizard, where types without one return without navigating.
        triggers = listOf(
            TriggerModel(
                type = TriggerType.timeOfDay,
                title = getString(R.string.rules_engine_trigger_type_time_of_day),
                description = getString(R.string.rules_engine_trigger_type_time_of_day_description),
            ), TriggerModel(
                type = TriggerType.deviceEvents,
                title = getString(R.string.rules_engine_trigger_type_device_event),
                description = getString(R.string.rules_engine_trigger_type_device_event_description),
            ), TriggerModel(
                type = TriggerType.homeStateChange,
                title = getString(R.string.rules_engine_home_state_trigger_home_title),
                description = getString(R.string.rules_engine_trigger_home_state_description),
            )
        )

        mListener.setTitle(getString(R.string.rules_engine_select_trigger_title))
        mListener.setDescription(getString(R.string.rules_engine_select_trigger_description))
        // Runs each time the view is created, so it brings back the toolbar that openTriggerWizard
        // hides once the user returns to this list.
        mListener.showToolbar()

        adapter?.notifyDataSetChanged()
        // use a linear layout manager
        rv.layoutManager = LinearLayoutManager(activity)
        // triggers was assigned just above, so the non-null assertion cannot fail here.
        adapter = TriggerListAdapter(triggers!!)
        // A row tap reports only its TriggerType; all navigation is decided in openTriggerWizard.
        adapter!!.selectionListener = (object : TriggerListAdapter.SelectionListener {
            override fun onTriggerSelected(triggerType: TriggerType) {
                openTriggerWizard(triggerType)
            }
        })

        // Back goes through the activity, which pops the fragment back stack when it has entries,
        // the same as the system back key.
        backButton.setOnClickListener { requireActivity().onBackPressed() }

        rv.adapter = adapter
        rv.itemAnimator = DefaultItemAnimator()

        return rootView
    }

    /**
     * homeStateChange always goes straight to the trigger screen; timeOfDay and deviceEvents go
     * there directly only when their tutorial flag is stored as true, and otherwise show a
     * tutorial first.
     */
    fun openTriggerWizard(trigger: TriggerType) {
        // Declared without a value; every branch either assigns it or returns, so the compiler
        // guarantees it is set when the code after the when block runs.
        val wizard: Wizard
        // Held as a lambda so it can run at once or later as the wizard done callback; it opens
        // app.rules.trigger.TriggerSelectionFragment, a different class from this one, with the
        // type stored as a Serializable under triggerType, and the back stack entry lets Back
        // return here.
        val openTriggerFragment = {
            val bundle = Bundle().apply {
                putSerializable("triggerType", trigger)
            }
            val newFragment = app.rules.trigger.TriggerSelectionFragment()
            newFragment.arguments = bundle
            val transaction = parentFragmentManager.beginTransaction()
            transaction.replace(R.id.rules_fragment_container, newFragment)
            transaction.addToBackStack(null)
            transaction.commit()
        }
        when (trigger) {
            TriggerType.timeOfDay -> {
                // check if the user has already completed the wizard & open the corresponding fragment
                if (PreferenceUtils.getBoolPref(context, "wizard.rules_engine_tutorial_time_of_day", false) == true) {
                    openTriggerFragment()
                    return
                }
                // Five steps; only the first and last pass a string resource as the ninth
                // argument, which the others leave null. done runs openTriggerFragment and out
                // pops the back stack.
                wizard = Wizard(
                    key = "rules_engine_tutorial_time_of_day",
                    steps = listOf<WizardSteps>(
                        WizardSteps(
                            "1",
                            "tutorial_tod_1",
                            null,
                            getString(R.string.rules_engine_tutorial_time_of_day_1_title),
                            null,
                            null,
                            null,
                            null,
                            getString(R.string.rules_engine_start_tutorial_rule_button),
                            null,
                            null,
                            null,
                            null,
                            null
                        ),
                        WizardSteps(
                            "2",
                            "tutorial_tod_2",
                            null,
                            getString(R.string.rules_engine_tutorial_time_of_day_2_title),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                        ),
                        WizardSteps(
                            "3",
                            "tutorial_tod_3",
                            null,
                            getString(R.string.rules_engine_tutorial_time_of_day_3_title),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                        ),
                        WizardSteps(
                            "4",
                            "tutorial_tod_4",
                            null,
                            getString(R.string.rules_engine_tutorial_time_of_day_4_title),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                        ),
                        WizardSteps(
                            "5",
                            "tutorial_tod_5",
                            null,
                            getString(R.string.rules_engine_tutorial_time_of_day_5_title),
                            null,
                            null,
                            null,
                            null,
                            getString(R.string.rules_engine_create_rule_button),
                            null,
                            null,
                            null,
                            null,
                            null
                        )
                    ),
                    onboardingSkipped = false,
                    done = { openTriggerFragment() },
                    out = { parentFragmentManager.popBackStack() }
                )
            }
            TriggerType.deviceEvents -> {
                // check if the user has already completed the wizard & open the corresponding fragment
                if (PreferenceUtils.getBoolPref(context, "wizard.rules_engine_tutorial_device_event", false) == true) {
                    openTriggerFragment()
                    return
                }
                // Built the same way as the time-of-day wizard but with six steps and its own key,
                // which again matches the flag checked above after the wizard. prefix.
                wizard = Wizard(
                    key = "rules_engine_tutorial_device_event",
                    steps = listOf<WizardSteps>(
                        WizardSteps(
                            "1",
                            "tutorial_de_1",
                            null,
                            getString(R.string.rules_engine_tutorial_device_event_1_title),
                            null,
                            null,
                            null,
                            null,
                            getString(R.string.rules_engine_start_tutorial_rule_button),
                            null,
                            null,
                            null,
                            null,
                            null
                        ),
                        WizardSteps(
                            "2",
                            "tutorial_de_2",
                            null,
                            getString(R.string.rules_engine_tutorial_device_event_2_title),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                        ),
                        WizardSteps(
                            "3",
                            "tutorial_de_3",
                            null,
                            getString(R.string.rules_engine_tutorial_device_event_3_title),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                        ),
                        WizardSteps(
                            "4",
                            "tutorial_de_4",
                            null,
                            getString(R.string.rules_engine_tutorial_device_event_4_title),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                        ),
                        WizardSteps(
                            "5",
                            "tutorial_de_5",
                            null,
                            getString(R.string.rules_engine_tutorial_device_event_5_title),
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null,
                            null
                        ),
                        WizardSteps(
                            "6",
                            "tutorial_de_6",
                            null,
                            getString(R.string.rules_engine_tutorial_device_event_6_title),
                            null,
                            null,
                            null,
                            null,
                            getString(R.string.rules_engine_create_rule_button),
                            null,
                            null,
                            null,
                            null,
                            null
                        ),
                    ),
                    onboardingSkipped = false,
                    done = { openTriggerFragment() },
                    out = { parentFragmentManager.popBackStack() }
                )
            }
            // This type has no tutorial, so it opens the trigger screen every time.
            TriggerType.homeStateChange -> {
                openTriggerFragment()
                return
            }
            else -> return
        }

        // Reached only with wizard assigned; the toolbar stays hidden while the tutorial fills the
        // container, until onCreateView shows it again.
        mListener.hideToolbar()
        val wizardFragment = WizardFragment()
        wizardFragment.wizard = wizard
        // Tagged with WizardFragment.TAG, slid in from the right, and put on the back stack so
        // Back returns from the tutorial to this list.
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left
            )
            .replace(R.id.rules_fragment_container, wizardFragment, WizardFragment.TAG)
            .addToBackStack(null)
            .commit()
    }

    companion object {
        /**
         * Takes no arguments and sets nothing beyond what the constructor does.
         */
        fun newInstance(): TriggerSelectionFragment {
            return TriggerSelectionFragment()
        }
    }
}
