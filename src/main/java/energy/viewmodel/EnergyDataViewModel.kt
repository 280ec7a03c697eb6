/*
 * Drives an energy usage screen with three tabs: hourly readings for one day, daily readings for
 * one month and monthly readings for one year. loadEnergyData fetches an aggregated response
 * through EnergyDataRepository, keeps it in energyData and fills the three item lists through
 * populateSeries. The date pickers later refill one list from that stored response for a chosen
 * day, month or year. Each refresh ends in updateChart or the tab listener, which pass the
 * selected tab's list to the attached EnergyView along with a date label, a formatted total and a
 * total label. The min-date fields are set during the first population and later bound the
 * pickers.
 */
package energy.viewmodel

import android.app.DatePickerDialog
import android.content.Context
import android.text.format.DateFormat
import android.view.View
import androidx.lifecycle.ViewModel
import app.api.ApiException
import app.date.DateUtils
import app.util.AppCoroutines
import app.util.AppUtils as VivaUtils
import com.google.android.material.tabs.TabLayout
import com.nordelia.viva.R
import com.nordelia.viva.energy.network.requests.ZigbeeDeviceBody
import com.nordelia.viva.energy.network.responses.EnergyDataAggregatedResponse
import com.nordelia.viva.energy.network.responses.EnergyDataGeneral
import energy.EnergyDataModel
import energy.repository.EnergyDataRepository
import java.text.DateFormatSymbols
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class EnergyDataViewModel : ViewModel() {

    /**
     * Item lists for tabs 0, 1 and 2. They are cleared and refilled in place rather than replaced.
     */
    val hourlyItems: ArrayList<EnergyDataModel> = arrayListOf()
    val dailyItems: ArrayList<EnergyDataModel> = arrayListOf()
    val monthlyItems: ArrayList<EnergyDataModel> = arrayListOf()

    /**
     * Last response that had data. populateDaily and populateMonthly read its delayed flag with
     * !!, so they must run only after this is set.
     */
    var energyData: EnergyDataAggregatedResponse? = null

    /**
     * Every UI call goes through ?., so with no view or callback attached, results are silently
     * dropped.
     */
    var view: EnergyView? = null
    var consentCallback: ConsentCallback? = null

    /**
     * Lower bounds for the pickers. Each one starts as the reference date of a population made
     * without an explicit date. It then drops to the earliest entry that falls outside the shown
     * day, month or year.
     */
    private var hourlyMinDate: Date? = null
    private var dailyMinDate: Date? = null
    private var monthlyMinDate: Date? = null
    /**
     * Set only by the picker callbacks: selectedDate by the day picker, dailyMaxDate (first of the
     * chosen month) by the month picker, and monthlyMaxDate by the year picker.
     */
    var selectedDate: Date? = null
        private set
    var dailyMaxDate: Date? = null
        private set
    var monthlyMaxDate: Date? = null
        private set

    /**
     * Tab position: 0 is day/hourly, 1 is month/daily, 2 is year/monthly. It selects both the list
     * and the picker shown.
     */
    var selectedTab = 0
    var includeToday = false

    /**
     * Adds the tabs in day, month, year order, so their positions match the 0/1/2 branches used
     * throughout this class.
     */
    fun setupTabs(context: Context, energyDataTabLayout: TabLayout) {
        energyDataTabLayout.addTab(energyDataTabLayout.newTab().setText(context.getString(R.string.general_day)))
        energyDataTabLayout.addTab(energyDataTabLayout.newTab().setText(context.getString(R.string.general_month)))
        energyDataTabLayout.addTab(energyDataTabLayout.newTab().setText(context.getString(R.string.general_year)))

        energyDataTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                if (tab != null) {
                    selectedTab = tab.position
                    // The day tab labels with selectedDate; the other tabs use the date last
                    // picked for them. A null date makes getDateLabel fall back to its "today/this
                    // month/this year" string.
                    var date = selectedDate
                    when (tab.position) {
                        0 -> {
                            view?.setItems(hourlyItems)
                        }

                        1 -> {
                            view?.setItems(dailyItems)
                            date = dailyMaxDate
                        }

                        2 -> {
                            view?.setItems(monthlyItems)
                            date = monthlyMaxDate
                        }
                    }
                    view?.setTotals(getDateLabel(context, tab.position, date), formatTotal(tab.position), getTotalLabel(context, tab.position))
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })
    }

    /**
     * Skips the network when all three lists are already filled. If any one of them is empty, the
     * whole response is fetched again.
     */
    fun loadEnergyData(context: Context, nodeAddress: String) {
        if(hourlyItems.isNotEmpty() && dailyItems.isNotEmpty() && monthlyItems.isNotEmpty()) {
            view?.setItems(hourlyItems)
            // The cached path always shows the hourly list and the today label, whatever
            // selectedTab holds.
            view?.setTotals(context.getString(R.string.general_today), formatTotal(0), getTotalLabel(context, 0))
            return
        }
        view?.showLoading()
        AppCoroutines.launch {
            try {
                val endpointApi = VivaUtils.getPref(context, "lambda.endpoint.api")
                val repository = EnergyDataRepository()
                val response =
                    repository.getEnergyData(endpointApi, ZigbeeDeviceBody(nodeAddress))
                val hourly = response.hourly
                val daily = response.daily
                val monthly = response.monthly
                // Only fails when all three series are null or empty; a single non-empty series is
                // enough to continue.
                if (hourly.isNullOrEmpty() && daily.isNullOrEmpty() && monthly.isNullOrEmpty()) {
                    view?.showError(context.getString(R.string.energy_data_no_data_available))
                } else {
                    energyData = response
                    // today is included when the hourly data has an entry for it
                    includeToday = hourly?.find {
                        VivaUtils.isStringDateToday(
                            it.date,
                            SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                                Locale.getDefault()
                            )
                        )
                    } != null

                    // Must come after includeToday is set, because populateHourly picks today or
                    // yesterday as its reference day from that flag.
                    populateSeries(context, response)
                    // When the data has no entry for today, yesterday is passed so the date label
                    // shows a day and short month instead of the today string.
                    updateChart(context, if (!includeToday) VivaUtils.getYesterdayDate() else null)
                }
            } catch (e: ApiException) {
                // Only ApiException is caught here; any other exception from the request or
                // parsing is not handled in this block.
                view?.showError(e.message!!)
            }
        }
    }

    /**
     * Reports the daily consent flag to consentCallback. A null consent and a failed request both
     * report false.
     */
    fun fetchDailyConsent(context: Context) {
        AppCoroutines.launch {
            try {
                val endpointApi = VivaUtils.getPref(context, "lambda.endpoint.api")
                val repository = EnergyDataRepository()
                val energyDataConsent =
                    repository.getEnergyDataDailyConsent(endpointApi)
                consentCallback?.setConsent(energyDataConsent.consent ?: false)
            } catch (e: ApiException) {
                consentCallback?.setConsent(false)
            }
        }
    }

    /**
     * populateDaily and populateMonthly read the delayed flag from the energyData field, not from
     * this parameter, so the field must already hold the response.
     */
    private fun populateSeries(context: Context, energyData: EnergyDataAggregatedResponse) {
        populateHourly(context, energyData.hourly)
        populateDaily(energyData.daily)
        populateMonthly(energyData.monthly)
    }

    /**
     * Keeps only entries on one reference day and labels each with its local clock time. The
     * reference day is the picked date, or else today or yesterday depending on includeToday.
     */
    private fun populateHourly(context: Context, data: List<EnergyDataGeneral>?, date: Date? = null) {
        if (!data.isNullOrEmpty()) {
            hourlyItems.clear()

            // The also applies only to the fallback branch, so a refill from the picker leaves
            // hourlyMinDate untouched.
            val currentDate = date ?: (if (includeToday) Date() else VivaUtils.getYesterdayDate()).also { hourlyMinDate = it }

            val pattern = if (DateFormat.is24HourFormat(context)) "HH:mm" else "hh a"
            val viewFormat = SimpleDateFormat(pattern, Locale.getDefault())
            viewFormat.timeZone = TimeZone.getDefault()
            // Timestamps are parsed as GMT and then compared in the device zone. For example, a
            // 23:00 GMT entry seen in a zone two hours ahead counts for the next local day.
            val dbFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault())
            dbFormat.timeZone = TimeZone.getTimeZone("GMT")

            val currentDateCalendar = Calendar.getInstance()
            currentDateCalendar.time = currentDate
            currentDateCalendar.timeZone = TimeZone.getDefault()

            for (energyDataGeneral in data) {
                // An entry dated "now" is kept only when the reference day is today, and its label
                // is the general_now string instead of a time.
                val dateNow = context.getString(R.string.general_now)
                val dataDate: String = if (energyDataGeneral.date != "now") {
                    val modified = dbFormat.parse(energyDataGeneral.date)
                    val cal = Calendar.getInstance()
                    cal.time = modified
                    cal.timeZone = TimeZone.getDefault()
                    if (cal[Calendar.DAY_OF_MONTH] != currentDateCalendar[Calendar.DAY_OF_MONTH] ||
                        cal[Calendar.MONTH] != currentDateCalendar[Calendar.MONTH] ||
                        cal[Calendar.YEAR] != currentDateCalendar[Calendar.YEAR]
                    ) {
                        // The date == null check keeps refills from the picker from moving the
                        // picker's lower bound.
                        if (date == null && hourlyMinDate != null && hourlyMinDate!! > modified) {
                            hourlyMinDate = modified // update minimum date
                        }
                        continue
                    }
                    viewFormat.format(modified)
                } else {
                    if (DateUtils.isToday(currentDate)) {
                        dateNow
                    } else {
                        continue
                    }
                }

                val energyDataModel = EnergyDataModel(
                    dataDate,
                    value = energyDataGeneral.value
                )
                hourlyItems.add(energyDataModel)
            }
        }
    }

    /**
     * Keeps entries in the same month and year as the reference date and turns each into a
     * day-of-month item. The reference date is the picked date, or else the current time, which
     * also resets dailyMinDate.
     */
    private fun populateDaily(data: List<EnergyDataGeneral>?, date: Date? = null) {
        if (!data.isNullOrEmpty()) {
            dailyItems.clear()

            val currentDate = date ?: Date().also { dailyMinDate = it }

            val calendar = Calendar.getInstance()
            calendar.time = currentDate
            calendar.timeZone = TimeZone.getDefault()

            for (energyDataGeneral in data) {
                val cal = Calendar.getInstance()
                // Entries dated "now" keep the current time, so they count toward the current
                // month.
                cal.time = Date()
                if (energyDataGeneral.date != "now") {
                    // Unlike populateHourly, this formatter has no GMT zone set, so timestamps are
                    // read in the device's default zone.
                    cal.time =
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).parse(
                            energyDataGeneral.date
                        )
                    // When the response is not delayed, each timestamp moves back one day before
                    // bucketing. For example, an entry at 00:00 on the 1st lands on the last day
                    // of the previous month and is skipped for the current one.
                    if (!energyData!!.delayed) {
                        cal.add(Calendar.DAY_OF_WEEK, -1)
                    }
                }
                if (cal[Calendar.MONTH] != calendar[Calendar.MONTH] ||
                    cal[Calendar.YEAR] != calendar[Calendar.YEAR]) {
                    if (date == null && dailyMinDate != null && dailyMinDate!! > cal.time) {
                        dailyMinDate = cal.time // update minimum date
                    }
                    continue
                }
                val dayOfTheMonth = cal[Calendar.DAY_OF_MONTH]
                // Taken from the reference calendar. The month filter above guarantees it matches
                // the entry's month, and the first three characters are used as the short name.
                val month = DateFormatSymbols(Locale.getDefault()).months[calendar[Calendar.MONTH]].substring(0, 3)

                val energyDataModel = EnergyDataModel(
                    day = dayOfTheMonth,
                    month = month,
                    value = energyDataGeneral.value
                )
                dailyItems.add(energyDataModel)
            }
        }
    }

    /**
     * Keeps entries in the reference year and turns each into a month item. The reference is the
     * picked date, or else the current time, which also resets monthlyMinDate.
     */
    private fun populateMonthly(data: List<EnergyDataGeneral>?, date: Date? = null) {
        if (!data.isNullOrEmpty()) {
            monthlyItems.clear()

            val currentDate = date ?: Date().also { monthlyMinDate = it }

            val calendar = Calendar.getInstance()
            calendar.time = currentDate
            calendar.timeZone = TimeZone.getDefault()

            for (energyDataGeneral in data) {
                val cal = Calendar.getInstance()
                // For a "now" entry, cal keeps the current time from Calendar.getInstance.
                if (energyDataGeneral.date != "now") {
                    cal.time =
                        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).parse(
                            energyDataGeneral.date
                        )
                    // Same one-day shift as the daily series: an entry at 00:00 on 1 January
                    // counts for December of the previous year and is filtered out.
                    if (!energyData!!.delayed) {
                        cal.add(Calendar.DAY_OF_WEEK, -1)
                    }
                }
                if (cal[Calendar.YEAR] != calendar[Calendar.YEAR]) {
                    if (date == null && monthlyMinDate != null && monthlyMinDate!! > cal.time) {
                        monthlyMinDate = cal.time // update minimum date
                    }
                    continue
                }
                val month = cal[Calendar.MONTH]
                val year = cal[Calendar.YEAR]
                val monthName = DateFormatSymbols(Locale.getDefault()).months[month].substring(0, 3)

                val energyDataModel = EnergyDataModel(
                    month = monthName,
                    year = year,
                    value = energyDataGeneral.value
                )
                monthlyItems.add(energyDataModel)
            }
        }
    }

    /**
     * Opens a picker that matches selectedTab. Its callback refills only that tab's list from the
     * stored energyData and then redraws.
     */
    fun showDatePicker(view: View) {
        val calendar = Calendar.getInstance()
        // This calendar is shared by the setup code and the callback. Setup may overwrite its time
        // with a min or previously picked date, so any field a callback does not set keeps that
        // last value.
        calendar.time = Date()
        calendar.timeZone = TimeZone.getDefault()

        when (selectedTab) {
            0 -> {
                val datePickerDialog = DatePickerDialog(
                    view.context,
                    R.style.DateTimePickerTheme,
                    { _, year, month, dayOfMonth ->
                        calendar[Calendar.YEAR] = year
                        calendar[Calendar.MONTH] = month
                        calendar[Calendar.DAY_OF_MONTH] = dayOfMonth

                        selectedDate = calendar.time

                        populateHourly(view.context, energyData?.hourly, calendar.time)
                        updateChart(view.context, calendar.time)
                    },
                    calendar[Calendar.YEAR],
                    calendar[Calendar.MONTH],
                    calendar[Calendar.DAY_OF_MONTH]
                )
                // The range runs from the earliest hourly entry seen up to today, or up to
                // yesterday when the data has no entry for today.
                hourlyMinDate?.let {
                    datePickerDialog.datePicker.minDate = it.time
                }
                datePickerDialog.datePicker.maxDate = if (includeToday) Date().time else VivaUtils.getYesterdayDate().time
                // Reopens on the previously picked day instead of the current one.
                selectedDate?.let {
                    calendar.time = it
                    datePickerDialog.datePicker.updateDate(calendar[Calendar.YEAR],
                        calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
                }
                datePickerDialog.show()
            }
            1 -> {
                val builder = com.whiteelephant.monthpicker.MonthPickerDialog.Builder(
                    view.context,
                    { selectedMonth, selectedYear ->
                        calendar[Calendar.DAY_OF_MONTH] = 1
                        calendar[Calendar.YEAR] = selectedYear
                        calendar[Calendar.MONTH] = selectedMonth

                        dailyMaxDate = calendar.time

                        populateDaily(energyData?.daily, calendar.time)
                        updateChart(view.context, calendar.time)
                    },
                    calendar[Calendar.YEAR],
                    Calendar.JANUARY
                )
                builder.setActivatedMonth(calendar[Calendar.MONTH])
                builder.setActivatedYear(calendar[Calendar.YEAR])
                builder.setMaxMonth(Calendar.DECEMBER)
                builder.setMaxYear(calendar[Calendar.YEAR])
                // Only the year comes from dailyMinDate. The minimum month is always January, so
                // every month of that year can be chosen.
                dailyMinDate?.let {
                    calendar.time = it
                    builder.setMinMonth(Calendar.JANUARY)
                    builder.setMinYear(calendar[Calendar.YEAR])
                }
                // Reopens on the month chosen last time.
                dailyMaxDate?.let {
                    calendar.time = it
                    builder.setActivatedMonth(calendar[Calendar.MONTH])
                    builder.setActivatedYear(calendar[Calendar.YEAR])
                }
                builder.build().show()
            }
            2 -> {
                val builder = com.whiteelephant.monthpicker.MonthPickerDialog.Builder(
                    view.context,
                    { _, selectedYear ->
                        calendar[Calendar.YEAR] = selectedYear

                        monthlyMaxDate = calendar.time

                        populateMonthly(energyData?.monthly, calendar.time)
                        updateChart(view.context, calendar.time)
                    },
                    calendar[Calendar.YEAR],
                    Calendar.JANUARY
                )
                builder.setActivatedYear(calendar[Calendar.YEAR])
                builder.setMaxYear(calendar[Calendar.YEAR])
                monthlyMinDate?.let {
                    calendar.time = it
                    builder.setMinYear(calendar[Calendar.YEAR])
                }
                monthlyMaxDate?.let {
                    calendar.time = it
                    builder.setActivatedMonth(calendar[Calendar.MONTH])
                    builder.setActivatedYear(calendar[Calendar.YEAR])
                }
                builder.showYearOnly()
                builder.build().show()
            }
        }
    }

    /**
     * Sums getValue over the tab's list. An empty list folds to 0, which formats as "0" and gets
     * no padding. For example, 2.5 and 3.1 sum to 5.6, format as "6" and become "06".
     */
    private fun formatTotal(tab: Int): String {
        val data = when(tab) {
            1 -> dailyItems
            2 -> monthlyItems
            else -> hourlyItems
        }
        val totalValue = data.fold(0f) { sum, item -> sum + item.getValue() }
        // Totals are rounded to whole numbers: 12.6 gives "13". Values between 0 and 1 keep two
        // decimals, so 0.456 gives "0.46". Values from 1 up to 9.5 get a leading zero, so 5.4 gives
        // "05". String.format uses the default locale, so the decimal separator may be a comma.
        var total = String.format("%.0f", totalValue)
        if (totalValue > 0 && totalValue < 1) {
            total = String.format("%.2f", totalValue)
        } else if (totalValue >= 1 && totalValue < 9.5f) {
            total = "0$total"
        }
        return total
    }

    private fun getTotalLabel(context: Context, tab: Int): String {
        // The "right now" label appears only on the day tab while it shows today or no date has
        // been picked; every other case shows the total-use label.
        return if (tab == 0 && (selectedDate == null || DateUtils.isToday(selectedDate!!))) {
            context.getString(R.string.general_right_now)
        } else {
            context.getString(R.string.energy_screen_total_use)
        }
    }

    /**
     * Gives a specific label only when the date lies outside the current day, month or year. For
     * example, on tab 1 a date in another month yields the short month name and the year.
     * Otherwise, including a null date, it gives the period's own string.
     */
    private fun getDateLabel(context: Context, tab: Int, date: Date?): String {
        if(date != null){
            val calendar = Calendar.getInstance()
            calendar.time = date
            val dayOfTheMonth = calendar[Calendar.DAY_OF_MONTH]
            val month = calendar[Calendar.MONTH]
            val year = calendar[Calendar.YEAR]
            val monthName =
                DateFormatSymbols(Locale.getDefault()).months[month].substring(0, 3)

            if (tab == 0 && !DateUtils.isToday(date)) {
                return "$dayOfTheMonth $monthName"
            } else if (tab == 1 && !DateUtils.isSameMonth(date)) {
                return "$monthName $year"
            } else if (tab == 2 && !DateUtils.isSameYear(date)) {
                return year.toString()
            }
        }
        val today =
            if (tab == 1) R.string.general_this_month else if (tab == 2) R.string.general_this_year else R.string.general_today
        return context.getString(today)
    }

    /**
     * The date only affects the label. The list for selectedTab must already be populated for the
     * chart to show anything.
     */
    private fun updateChart(context: Context, date: Date?) {
        val data = when(selectedTab) {
            1 -> dailyItems
            2 -> monthlyItems
            else -> hourlyItems
        }
        view?.setItems(data)
        view?.setTotals(getDateLabel(context, selectedTab, date), formatTotal(selectedTab), getTotalLabel(context, selectedTab))
    }
}
