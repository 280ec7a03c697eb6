package rules

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.model.AdditionalProperties

/**
 * Asks for the value that an action's command needs (a colour asks for red, green and blue) and
 * hands it on as AdditionalProperties when confirmed.
 */
class RulesActionPopupFragment : DialogFragment() {

    interface ActionListener {
        fun onPropertiesSubmitted(additionalProperties: AdditionalProperties)
    }

    private var listener: ActionListener? = null

    fun setFragmentListener(listener: ActionListener) {
        this.listener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val action = requireArguments().getString(ACTION_NAME)
        val names = if (action == "set_color") listOf("red", "green", "blue") else listOf(action ?: "")
        val layout = LinearLayout(requireContext()).apply { orientation = LinearLayout.VERTICAL }
        val fields = names.map { name ->
            EditText(requireContext()).apply {
                hint = name
                inputType = InputType.TYPE_CLASS_NUMBER
                layout.addView(this)
            }
        }
        return AlertDialog.Builder(requireContext())
            .setView(layout)
            .setPositiveButton(R.string.general_select) { _, _ ->
                val values = fields.map { it.text.toString().toIntOrNull() }
                // The popup's own back-stack entry is popped first, so what the listener opens after it stays.
                dismiss()
                listener?.onPropertiesSubmitted(toProperties(action, values))
            }
            .setNegativeButton(R.string.general_cancel, null)
            .create()
    }

    companion object {
        private const val ACTION_NAME = "actionName"

        fun newInstance(actionName: String) = RulesActionPopupFragment().apply {
            arguments = Bundle().apply { putString(ACTION_NAME, actionName) }
        }

        /** The entered values under the property that the command reads. */
        fun toProperties(action: String?, values: List<Int?>): AdditionalProperties {
            val v = values.firstOrNull()
            return when (action) {
                "set_color" -> AdditionalProperties(values[0], values[1], values[2], null, null, null, null, null)
                "set_brightness" -> AdditionalProperties(null, null, null, null, v, null, null, null)
                "set_tilt" -> AdditionalProperties(null, null, null, v, null, null, null, null)
                "set_shutter_position" -> AdditionalProperties(null, null, null, null, null, null, v, null)
                else -> AdditionalProperties(null, null, null, null, null, v, null, null)
            }
        }
    }
}
