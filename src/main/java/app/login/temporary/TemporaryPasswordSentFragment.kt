/*
 * Shows the confirmation screen after a temporary password is sent, worded for email or SMS.
 * onCreate reads the channel flag from the arguments, and onCreateView then uses it to style the
 * host LoginActivity toolbar and fill in the description text. Pressing OK just performs the
 * activity's back navigation.
 */
package app.login.temporary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.nordelia.viva.R
import com.nordelia.viva.login.LoginActivity
import java.util.Locale

class TemporaryPasswordSentFragment : Fragment() {

    /**
     * Stays false unless the arguments carry an "isEmail" key, so missing or absent arguments make
     * both texts use the SMS string.
     */
    private var sentByEmail: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            if (it.containsKey("isEmail"))
                sentByEmail = it.getBoolean("isEmail")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_temporary_password_sent, container, false)

        val email = resources.getString(R.string.general_email_dash)
        val sms = resources.getString(R.string.general_sms)

        (activity as LoginActivity).setToolbarTitle(
            String.format(getString(R.string.temporary_password_sent_title),
                if (sentByEmail) { email } else { sms }
            ), false
        )
        (activity as LoginActivity).setToolbarTitleColor(ContextCompat.getColor(requireContext(), R.color.temporaryPasswordTitleColor))
        (activity as LoginActivity).setToolbarBackgroundColor(ContextCompat.getColor(requireContext(), R.color.temporaryPasswordSentBackground))

        val description = view.findViewById<AppCompatTextView>(R.id.temporary_password_sent_description)
        val button = view.findViewById<AppCompatButton>(R.id.ok_button)

        // Only the email word is lowercased, using the default locale, so it reads naturally
        // mid-sentence; the SMS string is inserted unchanged.
        description.text = String.format(resources.getString(R.string.temporary_password_sent_description), if (sentByEmail) email.lowercase(Locale.getDefault()) else sms)
        button.setOnClickListener { onOkClick(it) }

        return view
    }

    private fun onOkClick(view: View) {
        // Delegates to the activity's back handling, so where the user lands depends on the back
        // stack rather than on this fragment.
        requireActivity().onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
