/*
 * Success screen shown after a gateway switch, whose single button sends the user back to a fresh
 * MainActivity. Clicking it sets the "changeTab" and "switchedGtws" flags and resets device setup.
 * It then re-enables the main controls and bottom navigation and relaunches MainActivity in a new
 * task.
 */
package app.calvaria

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import app.devicesetup.DeviceSetup
import com.nordelia.viva.BottomNavigationController
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R

class GatewaySwitchedFragment : Fragment() {

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val view = inflater.inflate(R.layout.layout_success, container, false)

		val tabBarSharedPref: SharedPreferences = requireContext().getSharedPreferences("setTabBar", Context.MODE_PRIVATE)
		val tabBarEdit: SharedPreferences.Editor = tabBarSharedPref.edit()

		val gatewaySwitchedPref: SharedPreferences = requireContext().getSharedPreferences("GatewaySwitched", Context.MODE_PRIVATE)
		val gatewaySwitchedEdit: SharedPreferences.Editor = gatewaySwitchedPref.edit()

		val spButton = view.findViewById<Button>(R.id.success_button)
		// Both editors are created once here and captured by the click listener, so every click
		// writes through them.
		spButton.setOnClickListener { onSuccessButtonClicked(tabBarEdit, gatewaySwitchedEdit, this, it) }

		return view
	}

	companion object {
		private fun onSuccessButtonClicked(tabBarEdit: SharedPreferences.Editor, gatewaySwitchedEdit: SharedPreferences.Editor, fragment: GatewaySwitchedFragment, view: View) {
			tabBarEdit.putBoolean("changeTab", true)
			// commit writes synchronously, so "changeTab" is stored before MainActivity is
			// relaunched. "switchedGtws" uses apply, which updates memory at once and writes
			// later.
			tabBarEdit.commit()

			gatewaySwitchedEdit.putBoolean("switchedGtws", true)
			gatewaySwitchedEdit.apply()

			val activity = MainActivity.getInstance()
			// Device setup is reset before the controls are re-enabled and the new task is
			// started.
			DeviceSetup.reset()

			activity.setControlsEnabled(true)
			BottomNavigationController.getInstance().setVisible(true)
			// CLEAR_TOP together with NEW_TASK and CLEAR_TASK starts MainActivity in a fresh task, dropping
			// this screen and everything beneath it.
			val intent = Intent(fragment.requireContext(), MainActivity::class.java).apply {
				addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
			}
			fragment.startActivity(intent)

		}
	}

}
