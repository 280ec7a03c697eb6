/*
 * Lets the user pick a daily time window and a set of weekdays, then hands the result to
 * `fragmentListener` as a `DailyLocalInterval` and pops itself off the back stack. The host
 * context, checked in `onAttach`, receives the title and description text. `onViewCreated`
 * prefills the fields from `interval` if one is set, builds seven day toggle buttons and wires up
 * the time pickers. `selectedDays`, `fromSelected` and `toSelected` are shared by the click
 * handlers, and `updateOptionButton` reads them to enable or disable saving. `interval` has to be
 * set before the view is created to take effect, and `fragmentListener` has to be set before save
 * is pressed.
 */
package app.rules.timecondition

import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TimePicker
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.rules.RulesEngineDescription
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.model.DailyLocalInterval
import com.nordelia.viva.rulesEngine.model.LocalTime
import java.text.DateFormatSymbols
import java.util.Arrays

class TimeConditionFragment : Fragment() {
    /**
     * Set in `onAttach` from the host context, and then used only to set the title and
     * description.
     */
    lateinit var mListener: RulesEngineDescription

    interface OnIntervalSelectedListener {
        fun onIntervalSelected(interval: DailyLocalInterval)
    }

    /**
     * Lateinit and read only in `onSaveClick`, so the caller must assign it before the user can
     * save.
     */
    lateinit var fragmentListener: OnIntervalSelectedListener

    private lateinit var chooseTimeFrom: EditText
    private lateinit var chooseTimeTo: EditText

    private lateinit var timePicker1: TimePickerDialog
    private lateinit var timePicker2: TimePickerDialog

    private lateinit var backButton: Button
    private lateinit var optionButton: Button

    /**
     * Each flag becomes true once its text field holds a formatted time, and it is never reset to
     * false.
     */
    private var fromSelected: Boolean = false
    private var toSelected: Boolean = false

    /**
     * Holds the tags ("1" to "7") of the toggled-on days in click order, each digit at most once,
     * for example "531". It is sorted only at save time.
     */
    private var selectedDays: String = ""

    var interval: DailyLocalInterval? = null


    companion object {}


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement `RulesEngineDescription` makes attaching fail with
        // `ClassCastException` instead of leaving `mListener` unset.
        mListener = context as? RulesEngineDescription
            ?: throw ClassCastException("$context must implement RulesEngineDescription")
    }

    override fun
            onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var title = getString(R.string.rules_engine_time_condition_title)
        mListener.setTitle(title)
        var description = getString(R.string.rules_engine_time_condition_description)
        mListener.setDescription(description)

        chooseTimeFrom = view!!.findViewById(R.id.time_condition_first_selection)
        chooseTimeTo = view!!.findViewById(R.id.time_condition_second_selection)
        optionButton = view!!.findViewById(R.id.time_condition_button)
        backButton = view!!.findViewById(R.id.back_button)

        // Prefills from an existing interval and zero-pads each part, so hour 7 and minute 5
        // become "07:05".
        interval?.let {
            selectedDays = it.days

            var hours = it.from.hour.toString()
            var minutes = it.from.minute.toString()
            if (hours.toInt() < 10) {
                hours = "0" + hours
            }
            if (minutes.toInt() < 10) {
                minutes = "0" + minutes
            }

            var hours2 = it.to.hour.toString()
            var minutes2 = it.to.minute.toString()
            if (hours2.toInt() < 10) {
                hours2 = "0" + hours2
            }
            if (minutes2.toInt() < 10) {
                minutes2 = "0" + minutes2
            }

            toSelected = true
            chooseTimeFrom.setText(hours + ":" + minutes)
            chooseTimeTo.setText(hours2 + ":" + minutes2)
            fromSelected = true
            toSelected = true


        }


        chooseTimeFrom.setOnClickListener { view: View -> onChooseTimeFromClick(view) }

        // The "to" dialog is built once here and reused, while the "from" dialog is rebuilt on
        // each click. Both start at 00:00 in 24-hour mode.
        timePicker2 =
            TimePickerDialog(context, { view: TimePicker, hour: Int, minute: Int -> onToTimeSet(view, hour, minute) }, 0, 0, true)


        chooseTimeTo.setOnClickListener { view: View -> onChooseTimeToClick(view) }



        // Creates 7 buttons in a row, one for each day of the week
        val layout: LinearLayout = view!!.findViewById(R.id.time_condition_layout)
        // In `DateFormatSymbols.weekdays` index 0 is empty and Sunday sits at index 1. Appending
        // Sunday and then removing index 1 turns ["", Sun, Mon, …, Sat] into ["", Mon, …, Sat,
        // Sun], so tag 1 is Monday and tag 7 is Sunday.
        var dayList = DateFormatSymbols().weekdays
        var dayArray = dayList.toMutableList()
        dayArray.add(dayArray[1])
        dayArray.removeAt(1)

        for (x in 1..7) {
            val btn = Button(context)
            btn.setBackgroundResource(R.drawable.button_days_rounded)

            // The label is the first letter of the localized day name. The numeric tag, not the
            // label, is what goes into `selectedDays`.
            val day = dayArray[x].substring(0, 1)
            btn.text = day
            btn.tag= x
            btn.setTextColor(Color.parseColor("#e7e9e9"))

            val metrics = DisplayMetrics()
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics)
            val width = metrics.widthPixels

            // Each button is a square one ninth of the screen width, for example 120px on a 1080px
            // screen, with a 10px margin on every side.
            val params = LinearLayout.LayoutParams(width / 9, width / 9)
            params.setMargins(10, 10, 10, 10)
            btn.setLayoutParams(params)

            // Days from a prefilled interval start in the pressed style. `contains` matches one
            // digit because the tags are single digits.
            if(interval != null && selectedDays.contains(btn.tag.toString())) {
                btn.setBackgroundResource(R.drawable.button_days_rounded_pressed)
                btn.setTextColor(Color.parseColor("#ffffff"))
            }

            btn.setOnClickListener {
                onDayButtonClick(
                    btn,
                    it
                )
            }
            layout.addView(btn)

        }

        // The save button starts disabled even after prefilling, and it only becomes enabled
        // through `updateOptionButton` after a time or a day changes.
        optionButton.isEnabled = false
        optionButton.setTextColor(Color.parseColor("#e7e9e9"))
        optionButton.setOnClickListener {
            onSaveClick(it)
        }

        backButton.setOnClickListener {
            onBackClick(it)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_rule_time_condition, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun onChooseTimeFromClick(view: View) {
        timePicker1 =
            TimePickerDialog(context, { view: TimePicker, hour: Int, minute: Int -> onFromTimeSet(view, hour, minute) }, 0, 0, true)
        timePicker1.show()
    }

    /**
     * Writes the time as HH:mm, which is the format `onSaveClick` splits on ':'. It then rechecks
     * whether saving is allowed.
     */
    private fun onFromTimeSet(view: TimePicker, hour: Int, minute: Int) {
        var hours = hour.toString()
        var minutes = minute.toString()
        if (hour < 10) {
            hours = "0" + hour
        }
        if (minute < 10) {
            minutes = "0" + minute
        }

        fromSelected = true
        chooseTimeFrom.setText(hours + ":" + minutes)
        updateOptionButton()
    }

    private fun onToTimeSet(view: TimePicker, hour: Int, minute: Int) {
        var hours = hour.toString()
        var minutes = minute.toString()
        if (hour < 10) {
            hours = "0" + hour
        }
        if (minute < 10) {
            minutes = "0" + minute
        }
        toSelected = true
        chooseTimeTo.setText(hours + ":" + minutes)
        updateOptionButton()
    }

    private fun onChooseTimeToClick(view: View) {
        timePicker2.show()
    }

    /**
     * Toggles a day. Because each digit appears at most once, `replace` removes exactly that day,
     * for example "531" minus "3" gives "51".
     */
    private fun onDayButtonClick(button: Button, view: View) {
        val dayNumber: String = button.tag.toString()
        if (selectedDays.contains(dayNumber)) {
            selectedDays = selectedDays.replace(dayNumber, "")
            button.setBackgroundResource(R.drawable.button_days_rounded)
            button.setTextColor(Color.parseColor("#e7e9e9"))
        } else {
            selectedDays += dayNumber
            button.setBackgroundResource(R.drawable.button_days_rounded_pressed)
            button.setTextColor(Color.parseColor("#ffffff"))
        }
        updateOptionButton()
    }

    /**
     * Parses both fields back from HH:mm, so "07:05" splits into ["07","05"] and becomes
     * `LocalTime(7, 5)`. The days passed on are sorted.
     */
    private fun onSaveClick(view: View) {
        val string1 = chooseTimeFrom.text
        var time1 = string1.split(":")
        val string2 = chooseTimeTo.text
        var time2 = string2.split(":")


        val fragments = DailyLocalInterval(
            sortedDays(), LocalTime(
                time1.get(0).toInt(),
                time1.get(1).toInt()
            ), LocalTime(
                time2.get(0).toInt(),
                time2.get(1).toInt()
            )
        )

        fragmentListener.onIntervalSelected(fragments)
        // Returns to the previous screen only after the listener has received the interval.
        parentFragmentManager.popBackStack()
    }

    private fun onBackClick(view: View) {
        parentFragmentManager.popBackStack()
    }

    /**
     * Converts each digit character to an int, sorts them in place and concatenates the result, so
     * "531" becomes [5,3,1], then [1,3,5], then "135". An empty `selectedDays` yields "".
     */
    private fun sortedDays(): String {
        val daysList = ArrayList<Int>()
        for (c in selectedDays.toCharArray()) {
            daysList.add(Character.getNumericValue(c))
        }
        val daysArrayUnsorted = daysList.toIntArray()
        val daysArray = daysArrayUnsorted
        Arrays.sort(daysArray)

        var days: String = ""
        for (x in 0 until daysArray.count()) {
            days += daysArray[x]
        }
        return days

    }

    /**
     * Saving is enabled only when at least one day is selected and both times have been set. The
     * text colour switches between the theme colour and grey to match.
     */
    fun updateOptionButton() {
        if (selectedDays != "" && fromSelected && toSelected) {
            optionButton.isEnabled = true
            optionButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.getStartedButton))
        } else {
            optionButton.isEnabled = false
            optionButton.setTextColor(Color.parseColor("#e7e9e9"))
        }

    }

}
