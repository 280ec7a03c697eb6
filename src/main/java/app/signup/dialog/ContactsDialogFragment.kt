/*
 * Shows a confirmation popup listing a customer's phone and email, and reports the user's choice
 * back to a target fragment. newInstance stores the Customer in the arguments, onCreate restores
 * it, and onViewCreated fills the title and body from it. Each button sends a result code through
 * targetFragment.onActivityResult and closes the dialog. onResume sizes the window to 90% of the
 * screen width.
 */
package app.signup.dialog

import android.app.Activity
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.nordelia.viva.R
import com.nordelia.viva.signUp.models.Customer

class ContactsDialogFragment : DialogFragment() {

    companion object {
        /**
         * Customer::class.simpleName serves as the argument key, and onCreate reads it back under
         * that same key.
         */
        fun newInstance(customer: Customer): ContactsDialogFragment {
            val contactsDialogFragment = ContactsDialogFragment()
            val arguments = Bundle(1).apply {
                putSerializable(Customer::class.simpleName, customer)
            }
            contactsDialogFragment.arguments = arguments

            return contactsDialogFragment
        }
    }

    /**
     * Set only when the arguments contain the Customer key; if it was never set, onViewCreated
     * throws on first access.
     */
    private lateinit var customer: Customer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            if (it.containsKey(Customer::class.simpleName))
                customer = it.getSerializable(Customer::class.simpleName) as Customer
        }
    }

    override fun onResume() {
        super.onResume()
        setDialogWidth(90)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = view.findViewById<AppCompatTextView>(R.id.popup_title)
        val description = view.findViewById<AppCompatTextView>(R.id.popup_description)
        val cancelButton = view.findViewById<AppCompatButton>(R.id.popup_primary_button)
        val confirmButton = view.findViewById<AppCompatButton>(R.id.popup_secondary_button)
        title.text = context?.getString(R.string.sign_up_contacts_dialog_title)
        // The body format string receives the phone first and the email second.
        description.text = String.format(requireContext().getString(R.string.sign_up_contacts_dialog_body), customer.phone, customer.email)

        cancelButton.setOnClickListener { onCancelClick(it) }
        confirmButton.setOnClickListener { onConfirmClick(it) }
    }

    private fun onCancelClick(view: View) {
        // The primary button acts as cancel and reports RESULT_CANCELED along with the activity's
        // intent. With no target fragment, nothing is reported, but the dialog still closes.
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_CANCELED, activity?.intent)
        dismiss()
    }

    private fun onConfirmClick(view: View) {
        // The secondary button confirms and reports RESULT_OK; the caller tells the two outcomes
        // apart only by this code and its own request code.
        targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, activity?.intent)
        dismiss()
    }

    fun DialogFragment.setDialogWidth(percentage: Int) {
        val displayMetrics = resources.displayMetrics
        val rectangle = Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels)
        // Only the display width is used. For example, 1000 pixels at 90 percent gives 1000 * 0.9
        // = 900, and the height is left to wrap its content.
        val layoutWidth = (rectangle.width() * (percentage.toFloat() / 100)).toInt()
        // Before the dialog or its window exists this call does nothing, which is why it runs in
        // onResume.
        dialog?.window?.setLayout(layoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.inline_buttons_dialog_popup, container)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
