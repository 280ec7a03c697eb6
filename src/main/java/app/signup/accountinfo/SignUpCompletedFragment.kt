/*
 * Shows the sign-up success screen with a login button that ends the sign-up activity. The button
 * hands the registered customer's email back to whatever started the activity. The toolbar title
 * is set once when the view is created.
 */
package app.signup.accountinfo

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import app.util.AppUtils as VivaUtils
import com.nordelia.viva.R
import com.nordelia.viva.signUp.SignUpActivity

class SignUpCompletedFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_signup_completed, container, false)

        val signupActivity = activity as SignUpActivity
        signupActivity.setToolbarTitle(
            this@SignUpCompletedFragment.getString(R.string.signup_customer_registered),
            false
        )

        val loginButton = view.findViewById<TextView>(R.id.login_button)
        val successImageView = view.findViewById<AppCompatImageView>(R.id.success_imageView)

        // Underlines the button's existing text so it looks like a link.
        loginButton.text = VivaUtils.underline(loginButton.text)

        if ("viva" == "enel") {
            val buffer =
                requireContext().assets.open("web/images/illustrations/firstrun/success.png")
            successImageView.setImageDrawable(Drawable.createFromStream(buffer, null))
            buffer.close()
        }

        loginButton.setOnClickListener {
            val intent = Intent()
            intent.putExtra("registeredEmail", (activity as SignUpActivity).customer.email)
            // The activity returns result code 5 with the customer's email under
            // "registeredEmail". finish() then closes the sign-up flow so the caller receives that
            // result.
            requireActivity().setResult(5, intent)
            requireActivity().finish()
        }

        return view
    }
}
