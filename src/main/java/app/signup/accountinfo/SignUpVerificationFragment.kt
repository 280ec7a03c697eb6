package app.signup.accountinfo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.nordelia.viva.R
import com.nordelia.viva.signUp.SignUpActivity

/** The sign-up step that shows the e-mail and phone entered, to check them before the legal pages. */
class SignUpVerificationFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_signup_verification, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val signUpActivity = activity as SignUpActivity
        view.findViewById<TextView>(R.id.signup_verification_email).text = signUpActivity.customer.email
        view.findViewById<TextView>(R.id.signup_verification_phone).text = signUpActivity.customer.phone
        view.findViewById<Button>(R.id.signup_verification_next).setOnClickListener { openLegalInfo(LegalInfoType.TERMS) }
        view.findViewById<Button>(R.id.signup_verification_privacy).setOnClickListener { openLegalInfo(LegalInfoType.PRIVACY) }
    }

    /** The terms or the privacy policy, either of which the customer accepts to sign up. */
    private fun openLegalInfo(type: LegalInfoType) {
        val legalInfo = LegalInfoFragment()
        legalInfo.arguments = Bundle().apply { putSerializable(LegalInfoType::class.simpleName, type) }
        (activity as SignUpActivity).replaceFragment(legalInfo)
    }
}
