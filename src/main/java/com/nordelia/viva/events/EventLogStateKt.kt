/*
 * Tells whether a date falls on the current calendar day by comparing year and day of year in the
 * default time zone.
 */
package com.nordelia.viva.events

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun isToday(date: Date): Boolean {
    val actualC = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
    actualC.time = date

    val now = Calendar.getInstance()
    return actualC.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
        actualC.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
}
