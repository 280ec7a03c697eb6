/*
 * Lets the user pick a time of day and a set of weekdays for a rule trigger, then returns them as
 * a DailyLocalTime. The host activity must implement RulesEngineDescription, which onAttach
 * checks; it receives the screen's title and description. The caller must set fragmentListener and
 * may call setSelectedTime to prefill, both before the view is built. Chosen days live in
 * selectedDays as digits, 1 for Monday through 7 for Sunday, and are toggled by seven generated
 * buttons. Save stays disabled until a day is tapped, then sends the sorted days, hour and minute
 * to the listener and pops the back stack.
 */
package app.rules.ui

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TimePicker
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.rules.RulesEngineDescription
import com.nordelia.viva.R
import com.nordelia.viva.rulesEngine.model.DailyLocalTime
import java.text.DateFormatSymbols

class TimeTriggerFragment : Fragment() {

    lateinit var mListener: RulesEngineDescription
    /**
     * Never assigned in this class, so whoever shows the fragment must set it before save is
     * tapped, or the lateinit access throws.
     */
    lateinit var fragmentListener: TimeSelectionListener

    private lateinit var timePicker: TimePicker
    private lateinit var backButton: Button
    private lateinit var optionButton: Button
    /**
     * Read only in onViewCreated, so a value set after the view exists has no effect on the
     * screen.
     */
    private var selectedTime: DailyLocalTime? = null

    /**
     * One character per chosen day, in click order; tapping Friday then Monday gives "51".
     */
    private var selectedDays: String = ""


    companion object {

    }
    /**
     * Fails fast with ClassCastException when the host activity lacks RulesEngineDescription.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mListener = if (context is RulesEngineDescription) {
            context
        } else {
            throw ClassCastException("$context must implement RulesEngineDescription")
        }
    }
    interface TimeSelectionListener {
        fun onTimeSelected(time: DailyLocalTime)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rule_time_trigger, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = getString(R.string.rules_engine_time_of_day_trigger_title)
        mListener.setTitle(title)

        val description = getString(R.string.rules_engine_time_of_day_trigger_description)
        mListener.setDescription(description)
        optionButton = view.findViewById(R.id.time_trigger_save_button)
        backButton = view.findViewById(R.id.back_button)
        timePicker = view.findViewById(R.id.time_trigger_spinner)
        val layoutButtons = view.findViewById<LinearLayout>(R.id.time_trigger_layout)

        // Follows the device's 12/24-hour setting.
        timePicker.setIs24HourView(DateFormat.is24HourFormat(activity))


        // Save starts disabled, even when days are prefilled, until onDayClicked sees a non-empty
        // day set.
        optionButton.isEnabled = false
        optionButton.setTextColor(Color.parseColor("#e7e9e9"))


        if(selectedTime!= null) {
            selectedDays = selectedTime!!.days
            timePicker.currentHour = selectedTime!!.hour
            timePicker.currentMinute = selectedTime!!.minute
        }


        // Move Sunday (index 1) to the end so the week starts on Monday
        val weekdaysFullNames = DateFormatSymbols().weekdays.toMutableList()
        weekdaysFullNames.add(weekdaysFullNames[1])
        weekdaysFullNames.removeAt(1)

        // Index 0 of the weekdays array is empty, so 1..7 covers all seven names; after the move,
        // i = 1 is Monday and i = 7 is Sunday, and the tag keeps that number.
        for(i in 1..7){
            val button = Button(context)
            button.setBackgroundResource(R.drawable.button_days_rounded)
            // Shows only the first letter of the localized day name.
            button.text = weekdaysFullNames[i].substring(0,1)
            button.tag = i
            button.setTextColor(Color.parseColor("#e7e9e9"))

            val displayMetrics= DisplayMetrics()
            requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
            // Square buttons one ninth of the screen width, which leaves room for the margins
            // across seven buttons.
            val width = displayMetrics.widthPixels/9
            val buttonLayoutParams = LinearLayout.LayoutParams(width,width)

            buttonLayoutParams.setMargins(10,10,10,10)
            button.layoutParams = buttonLayoutParams
            // A plain contains check is enough because each day is a single digit.
            if (selectedTime != null && selectedDays.contains(button.tag.toString())) {
                button.setBackgroundResource(R.drawable.button_days_rounded_pressed)
                button.setTextColor(Color.parseColor("#ffffff"))
            }

            button.setOnClickListener{
                onDayClicked(button, it)
            }
            layoutButtons.addView(button)
        }


        optionButton.setOnClickListener{
            onOptionClicked(it)
        }
        backButton.setOnClickListener{
            onBackClicked(it)
        }
    }
    private fun onDayClicked(button: Button, view: View){
        val dayNumberStr = button.tag.toString()
        // Toggles the day: removes its digit if present, otherwise appends it, and swaps the look
        // to match.
        if(selectedDays.contains(dayNumberStr)){
            selectedDays = selectedDays.replace(dayNumberStr, "")
            button.setBackgroundResource(R.drawable.button_days_rounded)
            button.setTextColor(Color.parseColor("#e7e9e9"))
        }else {
            selectedDays += dayNumberStr
            button.setBackgroundResource(R.drawable.button_days_rounded_pressed)
            button.setTextColor(Color.parseColor("#ffffff"))
        }
        // Save is enabled only while at least one day is chosen.
        if(selectedDays==""){
            optionButton.isEnabled = false
            optionButton.setTextColor(Color.parseColor("#e7e9e9"))
        }else{
            optionButton.isEnabled = true
            optionButton.setTextColor(ContextCompat.getColor(requireContext(),R.color.getStartedButton))
        }

    }

    private fun onOptionClicked(view: View){
        val h = timePicker.currentHour
        val m = timePicker.currentMinute
        // Days go out in ascending order, so "51" is sent as "15".
        val time = DailyLocalTime(sortedDays(), h, m)
        fragmentListener.onTimeSelected(time)
        parentFragmentManager.popBackStack()
    }
    /**
     * Turns each character into its digit, sorts, and joins them back; "731" becomes [7, 3, 1],
     * then [1, 3, 7], then "137".
     */
    private fun sortedDays(): String{
        val daysList = mutableListOf<Int>()
        for(i in selectedDays.toCharArray()){
            daysList.add(Character.getNumericValue(i))
        }
        daysList.sort()

        var result = ""
        for(i in daysList.indices){
            result+= daysList[i]
        }
        return result
    }
    private fun onBackClicked(view: View){
        parentFragmentManager.popBackStack()
    }
    override fun onDestroyView() {
        super.onDestroyView()

    }
    fun setSelectedTime(currentTime : DailyLocalTime?){
        selectedTime = currentTime
    }
}
