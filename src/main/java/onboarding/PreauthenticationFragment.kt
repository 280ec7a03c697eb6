package onboarding

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.nordelia.viva.R
import com.nordelia.viva.login.LoginActivity
import com.nordelia.viva.login.PreauthenticationActivity

/** The first onboarding page: sign in with an account, or go on to registering one. */
class PreauthenticationFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_preauthentication, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.preauthentication_login_button).setOnClickListener {
            // Result 1 (signed in) closes the onboarding, as PreauthenticationActivity handles it.
            requireActivity().startActivityForResult(Intent(requireContext(), LoginActivity::class.java), 1)
        }
        view.findViewById<Button>(R.id.preauthentication_register_button).setOnClickListener {
            (requireActivity() as PreauthenticationActivity).showFragment(PreregistrationFragment(), true)
        }
    }
}
