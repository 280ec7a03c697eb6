/*
 * Inflates the add-smart-heater screen and routes its get-started button to
 * ThermoBridge.openClimateDevices().
 */
package app.thermostat.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import app.thermostat2.ThermoBridge
import com.nordelia.viva.R

class AddSmartHeaterFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_add_smart_heater, container, false)
        with(view) {
            // The function reference must take a View to match OnClickListener. The click only
            // forwards to ThermoBridge.openClimateDevices().
            findViewById<AppCompatButton>(R.id.thermo_get_started_button).setOnClickListener(::onGetStartedClicked)
        }
        return view
    }

    private fun onGetStartedClicked(view: View) {
        ThermoBridge.openClimateDevices()
    }

    companion object {
        private const val TAG = "addSmartHeaterFragment"

        /**
         * This is called on the class. It is separate from the instance getTag() every Fragment
         * has, which returns the tag the fragment was actually added with.
         */
        fun getTag(): String {
            return TAG
        }
    }
}
