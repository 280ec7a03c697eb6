/*
 * Acts as the last step of a rule wizard. It reads the saved actions, triggers, customer id and
 * gateway id from preferences, lets the user name the rule, and sends a RulesEngineDataModel to
 * RulesEngineViewModel.createRule. A non-empty status string from the returned LiveData counts as
 * success. Success clears the wizard's stored preferences and asks a yes/no question; either
 * answer finishes the activity and starts RulesEngineActivity with an "Install" extra. Failures
 * arrive through onError, because the fragment registers itself as the view model's error
 * callback. onAttach must set mListener before onViewCreated uses it, and loadPreferences must run
 * before createRule reads the lists.
 */
package app.rules.wizard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider
import app.rules.RulesEngineDescription
import app.rules.RulesEngineViewModel
import app.util.AppUtils as VivaUtils
import com.google.gson.Gson
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.RulesEngineActivity
import com.nordelia.viva.rulesEngine.model.ActionList
import com.nordelia.viva.rulesEngine.model.RulesEngineDataModel
import com.nordelia.viva.rulesEngine.model.TriggerList
import selvetro.RulesDataCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class CreateRuleFragment : Fragment(), RulesDataCallback {
    private var customerId: String = ""
    private var gatewayId: String = ""

    private var triggerList: TriggerList? = null
    private var actionList: ActionList? = null

    lateinit var mListener: RulesEngineDescription
    private lateinit var viewModel: RulesEngineViewModel

    private lateinit var createRuleButton: Button
    private lateinit var backButton: Button
    private lateinit var ruleEditText: EditText

    /**
     * Throws ClassCastException at once if the host does not implement RulesEngineDescription, so
     * mListener is always set by the time onViewCreated calls it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mListener = context as? RulesEngineDescription
            ?: throw ClassCastException("$context must implement RulesEngineDescription")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mListener.setToolbarTitle(getString(R.string.rules_engine_create_rule_title))
        mListener.showExplanation(getString(R.string.rules_engine_create_rule_description))

        ruleEditText = view.findViewById(R.id.create_rule_name)
        createRuleButton = view.findViewById(R.id.create_rule_button)
        backButton = view.findViewById(R.id.back_button)

        // Passing this scopes the view model to this fragment rather than to the host activity.
        viewModel = ViewModelProvider(this).get(RulesEngineViewModel::class.java)
        // Registers this fragment so create failures arrive in onError.
        viewModel.errorCallbackProperty = this

        // Fills triggerList, actionList, customerId and gatewayId, which createRule reads when the
        // user taps create.
        loadPreferences()

        // Hides the soft keyboard whenever the name field loses focus.
        ruleEditText.onFocusChangeListener = View.OnFocusChangeListener { _: View?, focused: Boolean ->
            if (!focused) {
                val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }

        ruleEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(s: Editable?) = Unit

            // Checks the field's whole text rather than s, and any non-empty text enables the
            // button, even only spaces. For example, typing " " gives alpha 1.0 and enabled, while
            // clearing back to "" gives alpha 0.3 and disabled.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (ruleEditText.text.toString() != "") {
                    createRuleButton.alpha = 1.0f
                    createRuleButton.isEnabled = true
                } else {
                    createRuleButton.alpha = 0.3f
                    createRuleButton.isEnabled = false
                }
            }
        })

        // The field starts empty and onTextChanged has not fired yet, so the button starts dimmed
        // and disabled.
        createRuleButton.alpha = 0.3f
        createRuleButton.isEnabled = false
        createRuleButton.setOnClickListener {
            // Disabled at once so repeated taps do not send the same rule twice; only
            // onError enables it again.
            createRuleButton.isEnabled = false
            createRule()
        }

        // Pops the fragment back stack, returning to the previous screen without submitting
        // anything.
        backButton.setOnClickListener {
            parentFragmentManager.popBackStack()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_create_rule, container, false)
    }

    /**
     * Only calls super; the lateinit view fields keep their references.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Combines the stored wizard data with the typed name, passing "" and true for the third and
     * fifth arguments and null for the last. The !! checks throw NullPointerException if
     * triggerList or actionList was left null by loadPreferences.
     */
    private fun createRule() {
        val rulesEngineDataModel = RulesEngineDataModel(
            customerId,
            gatewayId,
            "",
            ruleEditText.text.toString(),
            true,
            triggerList!!.triggers,
            actionList!!.actions.toMutableList(),
            null
        )

        // When createRule returns null, nothing is observed, and the button stays disabled unless
        // onError later enables it.
        val status: LiveData<String>? = viewModel.createRule(requireContext(), rulesEngineDataModel)

        if (status != null) {
            // Observing with viewLifecycleOwner stops delivery once the view is destroyed. Null or
            // empty values are ignored, and only a non-empty string is treated as success.
            status.observe(viewLifecycleOwner) { s ->
                if (s != null && s.isNotEmpty()) {
                    // Removes the stored actions, rule id, trigger and device selection, so a
                    // later wizard run does not reuse this rule's data.
                    VivaUtils.removePref(context, "RulesActions")
                    VivaUtils.removePref(context, "RulesID")
                    VivaUtils.removePref(context, "RulesTrigger")
                    VivaUtils.removePref(context, "availableDeviceForActions")

                    val alert = AlertDialog.Builder(requireContext())
                    alert.setMessage(getString(R.string.rules_engine_dialog_new_rules_message))
                    alert.setPositiveButton(getString(R.string.general_yes)) { _, _ ->
                        GlobalScope.launch(Dispatchers.Main) {
                            activity?.finish()
                            val intent = Intent(context, RulesEngineActivity::class.java)
                            intent.putExtra("Install", true)
                            MainActivity.getInstance2().startActivity(intent)
                        }
                    }
                    alert.setNegativeButton(getString(R.string.general_no)) { _, _ ->
                        GlobalScope.launch(Dispatchers.Main) {
                            activity?.finish()
                            val i = Intent(context, RulesEngineActivity::class.java)
                            i.putExtra("Install", false)
                            MainActivity.getInstance2().startActivity(i)
                        }
                    }
                    alert.show()
                }
            }
        }
    }

    /**
     * Gson parses the stored JSON strings into ActionList and TriggerList, while the two ids are
     * read as plain strings.
     */
    private fun loadPreferences() {
        val gson = Gson()
        actionList = gson.fromJson(VivaUtils.loadPreference(context, "RulesActions"), ActionList::class.java)
        triggerList = gson.fromJson(VivaUtils.loadPreference(context, "RulesTrigger"), TriggerList::class.java)
        customerId = VivaUtils.loadPreference(context, "CustomerId")
        gatewayId = VivaUtils.loadPreference(context, "GatewayId")
    }

    /**
     * Reached through errorCallbackProperty. Re-enabling the button lets the user retry after any
     * error. Only the two exact messages below show a dialog; any other message is silently
     * absorbed apart from the re-enable.
     */
    override fun onError(errorMessage: String) {
        createRuleButton.isEnabled = true

        val alert = AlertDialog.Builder(requireContext())
        when (errorMessage) {
            "Invalid rules: No circular rules allowed" -> {
                // Pressing OK finishes this activity and reopens RulesEngineActivity without an
                // "Install" extra.
                alert.setMessage(getString(R.string.rules_engine_cyclic_error_message))
                alert.setPositiveButton(getString(R.string.ok)) { _, _ ->
                    GlobalScope.launch(Dispatchers.Main) {
                        activity?.finish()
                        val i = Intent(context, RulesEngineActivity::class.java)
                        MainActivity.getInstance2().startActivity(i)
                    }
                }
                alert.show()
            }

            "rules.limit.exceeded" -> {
                // Uses the same OK handling as the circular-rule case, with the maximum-rules
                // message instead.
                alert.setMessage(getString(R.string.rules_engine_max_rules_error_message))
                alert.setPositiveButton(getString(R.string.ok)) { _, _ ->
                    GlobalScope.launch(Dispatchers.Main) {
                        activity?.finish()
                        val i = Intent(context, RulesEngineActivity::class.java)
                        MainActivity.getInstance2().startActivity(i)
                    }
                }
                alert.show()
            }
        }
    }

    companion object
}
