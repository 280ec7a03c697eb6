/*
 * Lets the user enter save mode until they return, until morning, or until a chosen date and time.
 * Each choice goes to ThermoBridge by one of two routes, picked by the Capabilities climate check:
 * setHeatingMode with a HeatingMode and the isHolidayHome flag, or string-based
 * setMode/setModeUntil calls. The parent fragment acts as the SaveModeListener. onCreateView wires
 * it by passing the parent to onAttachFragment, and it is later asked to dismiss this screen and
 * told when a mode was applied. The date picker is built during onCreateView and shown only from
 * the time row.
 */
package app.thermostat.ui

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import app.capabilities.Capabilities
import app.thermostat2.ThermoBridge
import com.nordelia.viva.R
import com.nordelia.viva.thermostat.models.HeatingMode
import datetime.DateTimeFragment
import androidx.appcompat.content.res.AppCompatResources as DrawableLoader
import java.util.Calendar
import java.util.Date

class SaveModeFragment : Fragment() {

    /**
     * Readable from outside but set only in onAttachFragment, so it stays null until onCreateView
     * has wired the parent.
     */
    var listener: SaveModeListener? = null
        private set

    /**
     * Tag used when the picker is shown in the parent's fragment manager.
     */
    private val dateTimeTag = "TAG_DATETIME_FRAGMENT"
    private lateinit var closeButton: AppCompatImageView
    private lateinit var untilTimeRow: RelativeLayout
    private lateinit var untilReturnButton: Button
    private lateinit var untilMorningButton: Button
    private lateinit var dateTimeFragment: DateTimeFragment

    /**
     * Throws unless the fragment is a SaveModeListener. Because onCreateView passes the parent
     * here, a parent without the interface makes view creation fail. Any child fragment the
     * framework attaches to this one must also implement it.
     */
    override fun onAttachFragment(childFragment: Fragment) {
        super.onAttachFragment(childFragment)
        if (childFragment is SaveModeListener) {
            listener = childFragment
        } else {
            throw RuntimeException("$childFragment must implement OnSaveModeFragmentInteractionListener")
        }
    }

    interface SaveModeListener {
        fun onDismissRequested()
        fun onModeApplied()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_save_mode, container, false)
        // The picker needs only the context and strings, so it can be built before any view is
        // looked up. A new picker is made each time the view is created.
        showDateTimePicker()
        closeButton = view.findViewById(R.id.button_save_mode_close)
        closeButton.setOnClickListener { onCloseClicked(this, it) }
        untilTimeRow = view.findViewById(R.id.until_time_row)
        untilTimeRow.setOnClickListener { onUntilTimeClicked(this, it) }
        untilReturnButton = view.findViewById(R.id.until_return_button)
        untilReturnButton.setOnClickListener { onUntilReturnClicked(this, it) }
        untilReturnButton.setCompoundDrawablesWithIntrinsicBounds(
            DrawableLoader.getDrawable(
                requireContext(), R.drawable.save_mode_until_return_icon
            ), null, null, null
        )
        untilMorningButton = view.findViewById(R.id.until_morning_button)
        untilMorningButton.setOnClickListener { onUntilMorningClicked(this, it) }

        untilMorningButton.setCompoundDrawablesWithIntrinsicBounds(
            DrawableLoader.getDrawable(
                requireContext(), R.drawable.save_mode_until_morning_icon
            ), null, null, null
        )
        // requireArguments throws when no arguments were set. A missing key gives null, and
        // casting null to Boolean throws.
        val isHolidayHome = requireArguments().get("isHolidayHome") as Boolean
        untilMorningButton.visibility = if (isHolidayHome) View.GONE else View.VISIBLE

        onAttachFragment(requireParentFragment())
        return view
    }

    /**
     * Uses Calendar so minute overflow carries over correctly. For example, 23:59 becomes 00:01 on
     * the next day.
     */
    private fun computeDefaultUntilTime() : Date {
        val currentTime = Calendar.getInstance().apply { time = Date() }
        // default is two minutes from now
        currentTime.add(Calendar.MINUTE, 2)
        return currentTime.time
    }

    private fun showDateTimePicker() {
        dateTimeFragment = DateTimeFragment.newInstance(
            getString(R.string.thermo_exit_save_mode_time_dialog_title),
            getString(R.string.thermo_exit_save_mode_time_dialog_ok),
            getString(R.string.thermo_exit_save_mode_time_dialog_cancel)
        )
        dateTimeFragment.prepare()
        dateTimeFragment.setUse24HourFormat(DateFormat.is24HourFormat(context))
        // This Date is the picker's initial value, its minimum, and the lower bound checked in
        // onDateSet. It is computed once when the picker is built, so a picker opened later still
        // uses that earlier bound.
        val calendar = computeDefaultUntilTime()
        dateTimeFragment.setInitialDate(calendar)
        dateTimeFragment.setMinDate(calendar)
        dateTimeFragment.setListener(object : DateTimeFragment.Listener {
            override fun onDateCanceled(date: Date) {
                dateTimeFragment.dismiss()
            }

            override fun onDateSet(date: Date) {
                // A date before the computed default is rejected with a message
                if (date.before(calendar)) {
                    // The toast is posted only if the picker still has an activity. dismiss is not
                    // called, so the picker stays open for another choice.
                    dateTimeFragment.activity?.runOnUiThread {
                        // Just a hint that user has selected a wrong value
                        Toast.makeText(
                            dateTimeFragment.requireContext(),
                            R.string.thermo_save_mode_wrong_time_selected,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // The parent is told the mode was applied before the bridge call is made.
                    // until holds epoch milliseconds.
                    listener?.onModeApplied()
                    val until = date.time
                    if (Capabilities.checker.isClimateEnabled(dateTimeFragment.requireContext())
                    ) {
                        val isHolidayHome = arguments!!.get("isHolidayHome") as Boolean
                        ThermoBridge.setHeatingMode(until, HeatingMode.AWAY, isHolidayHome)
                    } else {
                        // The non-climate route passes the epoch milliseconds as a decimal string.
                        ThermoBridge.setModeUntil("save", until.toString())
                    }
                    dateTimeFragment.dismiss()
                }
            }
        })
    }

    private fun onCloseClicked(owner: SaveModeFragment, v: View) {
        owner.listener?.onDismissRequested()
    }

    /**
     * Shows the picker in the parent's fragment manager, so it is not a child of this fragment,
     * and then asks the parent to dismiss this screen.
     */
    private fun onUntilTimeClicked(owner: SaveModeFragment, v: View) =
        with(owner) {
            dateTimeFragment.show(parentFragmentManager, dateTimeTag)
            listener?.onDismissRequested()
        }

    /**
     * A null end time sets AWAY with no expiry. Dismissal is requested before onModeApplied.
     */
    private fun onUntilReturnClicked(owner: SaveModeFragment, v: View) = with(owner) {
        if (Capabilities.checker.isClimateEnabled(requireContext())) {
            val isHolidayHome = requireArguments().get("isHolidayHome") as Boolean
            ThermoBridge.setHeatingMode(null, HeatingMode.AWAY, isHolidayHome)
        } else {
            ThermoBridge.setMode("save")
        }
        listener?.onDismissRequested()
        listener?.onModeApplied()
    }

    /**
     * Same flow as onUntilReturnClicked, but with SLEEP, or the "sleep" string on the non-climate
     * route.
     */
    private fun onUntilMorningClicked(owner: SaveModeFragment, v: View) = with(owner) {
        if (Capabilities.checker.isClimateEnabled(requireContext())
        ) {
            val isHolidayHome = requireArguments().get("isHolidayHome") as Boolean
            ThermoBridge.setHeatingMode(null, HeatingMode.SLEEP, isHolidayHome)
        } else {
            ThermoBridge.setMode("sleep")
        }
        listener?.onDismissRequested()
        listener?.onModeApplied()
    }

    companion object {
        private const val TAG = "saveModeFragment"

        fun getTag(): String {
            return TAG
        }
    }
}
