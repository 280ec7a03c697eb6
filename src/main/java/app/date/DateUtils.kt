/*
 * Answers whether a date falls today, in the current month or in the current year. Each check
 * compares against the device clock in the default time zone, and a null date is always false.
 */
package app.date

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class DateUtils {
    companion object {
        fun isToday(date: Date?): Boolean {
            if(date == null) {
                return false
            }
            val todaysDate = Date()
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            // Compares yyyy-MM-dd strings, so the time of day is ignored: 23:59 and 00:01 on the
            // same calendar day match.
            return dateFormat.format(todaysDate) == dateFormat.format(date)
        }

        fun isSameMonth(date: Date?): Boolean {
            if(date == null) {
                return false
            }
            val todaysCal = Calendar.getInstance()
            todaysCal.time = Date()

            val dateCal = Calendar.getInstance()
            dateCal.time = date

            // MONTH alone repeats every year, so the YEAR check is needed to reject, for example,
            // March of last year.
            return dateCal.get(Calendar.MONTH) == todaysCal.get(Calendar.MONTH)
                    && dateCal.get(Calendar.YEAR) == todaysCal.get(Calendar.YEAR)
        }

        fun isSameYear(date: Date?): Boolean {
            if(date == null) {
                return false
            }
            val todaysCal = Calendar.getInstance()
            todaysCal.time = Date()

            val dateCal = Calendar.getInstance()
            dateCal.time = date

            return dateCal.get(Calendar.YEAR) == todaysCal.get(Calendar.YEAR)
        }
    }
}
