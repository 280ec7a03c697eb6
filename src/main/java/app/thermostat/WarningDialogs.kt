/*
 * Builds AlertDialogs for thermostat warnings. The auto-mode and fan-mode warnings carry a
 * don't-show-again checkbox whose state is saved to SharedPreferences on OK and read before the
 * next showing, so a ticked box suppresses them from then on. The temperature and thermo warnings
 * keep no flag.
 */
package app.thermostat

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import com.nordelia.viva.R
import com.nordelia.viva.thermostat.models.ClimateMode
import logging.Logger2 as Logger

class WarningDialogs {

    companion object {

        private fun saveAutoFlag(
            view: View,
            preferences: SharedPreferences,
            di: DialogInterface,
            i: Int
        ) {
            val checkbox = view.findViewById<CheckBox>(R.id.checkbox_dialog)
            // A missing checkbox yields null, which is not equal to true, so the flag is saved as
            // false.
            val checked = checkbox?.isChecked == true
            // apply() updates memory at once and writes to disk in the background. An unticked box
            // writes false, which keeps the warning enabled.
            preferences.edit().putBoolean("auto_flag", checked).apply()
        }

        private fun saveFanFlag(view: View, context: Context, di: DialogInterface, i: Int) {
            val checkbox = view.findViewById<CheckBox>(R.id.checkbox_dialog)
            val checked = checkbox?.isChecked == true
            // Writes to the same "fan_dialog" file and "fan_flag" key that showFanModeWarning
            // reads, reopening the file from the context.
            context.getSharedPreferences("fan_dialog", Context.MODE_PRIVATE).edit().putBoolean("fan_flag", checked).apply()
        }

        fun showAutoModeWarning(context: Context) {
            val preferences = context.getSharedPreferences("auto_dialog", Context.MODE_PRIVATE)
            // A true value suppresses the dialog. The default false lets it show until the box is
            // ticked and OK is pressed.
            val shouldShow = preferences.getBoolean("auto_flag", false)
            if (!shouldShow) {
                // Inflated with no parent so that setView can attach it. The OK handler captures
                // this same view to read the checkbox.
                val view = LayoutInflater.from(context).inflate(R.layout.dialog_dont_show_again, null)
                val dialog = AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_auto_mode_warning_title)
                    .setMessage(R.string.dialog_auto_mode_warning_message)
                    .setView(view)
                    .setNegativeButton(R.string.ok) { di, i ->
                        saveAutoFlag(view, preferences, di, i)
                    }
                dialog.show()
            }
        }

        fun showFanModeWarning(context: Context) {
            val preferences = context.getSharedPreferences("fan_dialog", Context.MODE_PRIVATE)
            val shouldShow = preferences.getBoolean("fan_flag", false)
            if (!shouldShow) {
                val view = LayoutInflater.from(context).inflate(R.layout.dialog_dont_show_again, null)
                val dialog = AlertDialog.Builder(context)
                    .setTitle(R.string.dialog_fan_mode_warning_title)
                    .setMessage(R.string.dialog_fan_mode_warning_message)
                    .setView(view)
                    .setNegativeButton(R.string.ok) { di, i ->
                        saveFanFlag(view, context, di, i)
                    }
                dialog.show()
            }
        }

        /**
         * Empty handler: pressing OK only dismisses the dialog.
         */
        private fun onTemperatureDialogOk(dialog: DialogInterface, which: Int) {}

        fun showTemperatureNotSupported(
            context: Context,
            selectedClimateMode: ClimateMode?,
            recommendedTemperature: Int
        ) {
            val dialog = AlertDialog.Builder(context)
            // Only HEAT and COOL produce a message; any other mode or null returns before a dialog
            // is shown.
            when (selectedClimateMode) {
                // With recommendedTemperature 18, the message is the localized text, a space, then
                // "18°C.", where the escape is the degree sign.
                ClimateMode.HEAT ->
                    dialog.setMessage(context.getString(R.string.dialog_not_supported_heating_temperature) + " " + recommendedTemperature + "\u00B0C.")
                ClimateMode.COOL ->
                    dialog.setMessage(context.getString(R.string.dialog_not_supported_cooling_temperature) + " " + recommendedTemperature + "\u00B0C.")
                else -> return
            }
            dialog.setNegativeButton(R.string.ok) { dialog1, which ->
                onTemperatureDialogOk(dialog1, which)
            }
            dialog.show()
        }

        private fun onThermoDialogOk(dialog: DialogInterface, which: Int) {}

        fun showThermoWarning(context: Context) {
            // No preference is checked, so this dialog appears, and is logged, on every call.
            Logger.getInstance().log("Show Warning Dialog!")
            AlertDialog.Builder(context)
                .setTitle(R.string.dialog_thermo_warning_title)
                .setMessage(R.string.dialog_thermo_warning_message)
                .setNegativeButton(R.string.ok, DialogInterface.OnClickListener { di, i ->
                    onThermoDialogOk(di, i)
                })
                .show()
        }
    }
}
