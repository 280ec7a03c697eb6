package onboarding

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.nordelia.viva.R
import com.nordelia.viva.login.PreauthenticationActivity
import com.nordelia.viva.signUp.SignUpActivity
import partnerlogin.PartnerLoginFragment

/** Registering: with a partner's account, or as a new customer. */
class PreregistrationFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_preregistration, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.preregistration_partner_button).setOnClickListener {
            (requireActivity() as PreauthenticationActivity).showFragment(PartnerLoginFragment(), true)
        }
        view.findViewById<Button>(R.id.preregistration_signup_button).setOnClickListener {
            // The completed sign-up returns result 5 with the e-mail, which opens the login.
            requireActivity().startActivityForResult(Intent(requireContext(), SignUpActivity::class.java), 5)
        }
    }
}
