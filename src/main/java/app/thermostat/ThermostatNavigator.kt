/*
 * Places thermostat screens into the R.id.thermostat_fragment container through a FragmentManager,
 * tagging each with its class's getTag() so later calls can find or remove it. Inputs travel as
 * Bundle arguments: enums by name, temperatures as hundredth-unit strings. Only the
 * add-smart-heater and warning screens check for an existing tag first, and every change is
 * committed with commit().
 */
package app.thermostat

import android.os.Bundle
import androidx.fragment.app.FragmentManager
import app.thermostat.ui.AddSmartHeaterFragment
import app.thermostat.ui.SaveModeFragment
import app.thermostat.ui.ThermoWarningFragment
import app.thermostat.ui.ZoneOffFragment
import com.nordelia.viva.R
import com.nordelia.viva.thermostat.models.ClimateMode
import com.nordelia.viva.thermostat.models.FanSpeed
import com.nordelia.viva.thermostat.models.HeatingMode
import com.nordelia.viva.thermostat.models.ThermoStatus
import com.nordelia.viva.thermostat.models.WarningStatus

class ThermostatNavigator {

    companion object {
        fun removeFragmentsByTag(fragmentManager: FragmentManager, tag: String) {
            // Filtering first copies the matches into a new list, so removals do not change the
            // collection being iterated, and every fragment sharing the tag is removed.
            val fragmentsToRemove = fragmentManager.fragments.filter { it.tag == tag }
            for (fragment in fragmentsToRemove) {
                // Each fragment gets its own transaction, and commit() only schedules it, so the
                // fragment may still be attached right after this returns.
                fragmentManager.beginTransaction().remove(fragment).commit()
            }
        }

        fun showThermostatFragment(fragmentManager: FragmentManager) {
            // Prevents stacking a second add-smart-heater screen when this is called repeatedly.
            if (fragmentManager.findFragmentByTag(AddSmartHeaterFragment.getTag()) == null) {
                fragmentManager.beginTransaction().add(
                    R.id.thermostat_fragment,
                    AddSmartHeaterFragment(),
                    AddSmartHeaterFragment.getTag()
                ).commit()
            }
        }

        /**
         * There is no existence check here, so every call adds another SaveModeFragment under
         * SaveModeFragment.getTag().
         */
        fun showHolidayHomeFragment(fragmentManager: FragmentManager, isHolidayHome: Boolean) {
            val fragment = SaveModeFragment().apply {
                arguments = Bundle().apply {
                    putBoolean("isHolidayHome", isHolidayHome)
                }
            }
            fragmentManager.beginTransaction().setCustomAnimations(
                R.anim.slide_in_top_to_bottom,
                R.anim.slide_out_bottom_to_top
            ).add(R.id.thermostat_fragment, fragment, SaveModeFragment.getTag()).commit()
        }

        fun showWarningFragment(fragmentManager: FragmentManager, warning: WarningStatus) {
            val warningFragment = fragmentManager.findFragmentByTag(ThermoWarningFragment.getTag())
            // When a warning screen already exists, the new status is pushed into it through
            // showWarning instead of adding another fragment, so its arguments Bundle still holds
            // the first warning.
            if (warningFragment == null) {
                val newWarningFragment = ThermoWarningFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable("warning", warning)
                    }
                }
                fragmentManager.beginTransaction().setCustomAnimations(
                    R.anim.fade_in, R.anim.fade_out
                ).add(R.id.thermostat_fragment, newWarningFragment, ThermoWarningFragment.getTag())
                    .commit()
            } else {
                (warningFragment as ThermoWarningFragment).showWarning(warning)
            }
        }

        fun showZoneControlFragment(
            fragmentManager: FragmentManager,
            zoneId: String,
            isRemoteControl: Boolean,
            currentTarget: Double,
            climateMode: ClimateMode?,
            heatingMode: HeatingMode?,
            fanSpeed: FanSpeed?,
            swingMode: ThermoStatus?,
            effectiveTargetTemp: Double?,
            isTemporarilyOff: Boolean,
            listener: ZoneOffFragment.TurnOnListener?
        ) {
            val fragment = ZoneOffFragment().apply {
                arguments = Bundle().apply {
                    putString("zoneId", zoneId)
                    putBoolean("isRemoteControl", isRemoteControl)
                    // Stored as hundredths in a string: 21.5 becomes 2150, then "2150". toInt
                    // truncates toward zero, so 21.555 gives 2155 and finer digits are dropped.
                    putString("currentTarget", (currentTarget * 100).toInt().toString())
                    // Nullable modes are written only when present, so the receiver finds a
                    // missing key rather than a null value for each absent one.
                    climateMode?.let {
                        putString("climateMode", it.name)
                    }
                    heatingMode?.let {
                        putString("heatingMode", it.name)
                    }
                    fanSpeed?.let {
                        // The fan speed is stored under "fanMode", not under a key matching the
                        // parameter name.
                        putString("fanMode", it.name)
                    }
                    swingMode?.let {
                        putString("swingMode", it.name)
                    }
                    effectiveTargetTemp?.let {
                        putString("effectiveTargetTemp", (effectiveTargetTemp * 100).toInt().toString())
                    }
                    putBoolean("isTemporarilyOff", isTemporarilyOff)
                }
            }.also {
                // The listener is set on the fragment instance itself and is not placed in the
                // arguments Bundle.
                it.setListener(listener)
            }
            // There is no existence check here, so each call adds another ZoneOffFragment under
            // the same tag.
            fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                .add(R.id.thermostat_fragment, fragment, ZoneOffFragment.getTag())
                .commit()
        }
    }
}
