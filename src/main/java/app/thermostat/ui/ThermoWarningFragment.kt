/*
 * Shows one warning screen for the thermostat, with its text picked from the WarningStatus passed
 * in the fragment arguments under "warning". onCreateView gets the activity-scoped
 * ThermostatViewModel, inflates the layout, binds the views and then calls showWarning. The order
 * matters: bindViews fills the lateinit view fields that showWarning writes to.
 */
package app.thermostat.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import logging.Logger2 as Logger
import app.util.ViewUtils
import com.nordelia.viva.R
import com.nordelia.viva.thermostat.models.WarningStatus

class ThermoWarningFragment : Fragment() {

    private lateinit var viewModel: ThermostatViewModel

    private lateinit var warningLayout: ConstraintLayout
    private lateinit var warningMessage: AppCompatTextView
    private lateinit var warningDescription: AppCompatTextView

    /**
     * Must run before showWarning, because reading a lateinit field before it is set throws
     * UninitializedPropertyAccessException.
     */
    private fun bindViews(view: View) {
        warningLayout = view.findViewById(R.id.constraintThermoWarningId)
        warningMessage = view.findViewById(R.id.warning_message)
        warningDescription = view.findViewById(R.id.warning_description)
    }

    /**
     * Each call hides the description first and shows it again only for the three statuses that
     * set one, so a status without a description never keeps one visible from an earlier call. A
     * status reaching else leaves the message text as it was.
     */
    fun showWarning(warning: WarningStatus) {
        ViewUtils.hide(warningDescription)
        when (warning) {
            WarningStatus.GATEWAY_DISCONNECTED -> {
                warningMessage.text = getString(R.string.thermo_warning_gateway)
                warningDescription.text = getString(R.string.thermo_warning_gateway_description)
                ViewUtils.show(warningDescription)
            }

            WarningStatus.AC_DISCONNECTED -> {
                warningMessage.text = getString(R.string.thermo_warning_ac)
                warningDescription.text = getString(R.string.thermo_warning_ac_description)
                ViewUtils.show(warningDescription)
            }

            WarningStatus.AC_AUTO_MODE -> {
                warningMessage.text = getString(R.string.thermo_warning_auto)
                warningDescription.text = getString(R.string.thermo_warning_auto_description)
                ViewUtils.show(warningDescription)
            }

            // The description stays hidden from the first step, but its text keeps whatever an
            // earlier call set.
            WarningStatus.WAITING_FOR_DATA -> {
                warningMessage.text = getString(R.string.thermo_warning_data)
            }

            WarningStatus.NO_THERMO_SENSORS -> {
                warningMessage.text = getString(R.string.thermo_warning_sensor)
            }

            else -> { /* no-op */
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        Logger.getInstance().log("ThermostatWarningFragment:: onCreateView")
        viewModel = ViewModelProvider(requireActivity())[ThermostatViewModel::class.java]
        val view = inflater.inflate(R.layout.fragment_thermo_warning, container, false)
        // Throws if the fragment has no arguments, or if "warning" is missing or holds something
        // other than a WarningStatus, since a null cannot be cast to the non-null type.
        val warning = arguments!!.getSerializable("warning") as WarningStatus

        bindViews(view)
        showWarning(warning)

        return view
    }

    override fun onResume() {
        super.onResume()
        Logger.getInstance().log("ThermostatWarningFragment::onResume")
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()
    }

    companion object {
        private const val TAG = "thermoWarningFragment"

        /**
         * Static accessor for the constant; it is separate from the instance getTag() that
         * Fragment inherits.
         */
        fun getTag(): String = TAG
    }


}
