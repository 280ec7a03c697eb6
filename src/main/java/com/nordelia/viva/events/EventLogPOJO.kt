/*
 * Holds one event log entry as received and turns it into display text, a timestamp and a
 * category. getMessage resolves the language key to a string resource and fills in the arguments.
 * parsedDate accepts either a formatted date or epoch milliseconds, and the is* checks put an
 * entry into intrusion, warning, security or info.
 */
package com.nordelia.viva.events

import android.annotation.SuppressLint
import android.content.Context
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

@Suppress("unused")
class EventLogPOJO(
    val sourceId: String,
    val date: String,
    val type: String,
    val langKey: String,
    val reason: String?,
    arg0: String,
    arg1: String
) {
    /**
     * Each read strips strong tags, so the stored value keeps them but callers and getMessage see
     * plain text.
     */
    var arg0: String = arg0
        get() = field.replace("<strong>", "").replace("</strong>", "")
    var arg1: String = arg1
        get() = field.replace("<strong>", "").replace("</strong>", "")

    /**
     * Each non-empty argument goes through its own format call on the result so far, arg0 first
     * and then arg1.
     */
    fun getMessage(context: Context): String {
        var res = logString(context, langKey)
        if (arg0.isNotEmpty()) {
            res = res.format(arg0)
        }
        if (arg1.isNotEmpty()) {
            res = res.format(arg1)
        }

        return res
    }

    fun isValid(): Boolean {
        return type != WARNING || langKey != KEY_INTRUSION
    }

    @SuppressLint("SimpleDateFormat")
    fun parsedDate(): Date {
        // The T separator is replaced so ISO-style strings fit dateFormat. If parsing fails, the
        // string is read as epoch milliseconds, and any other failure yields the current time.
        return try {
            val date = dateFormat.parse(this.date.replace("T", " "))!!

            // Shift the parsed time by two hours
            Date(date.time + 2 * 3600 * 1000)
        } catch (e: ParseException) {
            try {
                Date(this.date.toLong())
            } catch (e: Exception) {
                Date()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Date()
        }
    }

    /**
     * An entry is info only when none of the other three checks match. So a WARNING with
     * KEY_INTRUSION, which isWarning excludes, counts as info.
     */
    fun isInfo(): Boolean {
        return !isIntrusion() && !isWarning() && !isSecurity()
    }

    fun isIntrusion(): Boolean {
        return langKey == KEY_ALARM_TRIGGERED
    }

    fun isSecurity(): Boolean {
        return langKey.contains(KEY_ALARM) || type == NEOSURANCE
    }

    fun isWarning(): Boolean {
        return type == WARNING && langKey != KEY_INTRUSION
    }

    companion object {
        @SuppressLint("SimpleDateFormat")
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        @SuppressLint("SimpleDateFormat")
        val logDateFormat = SimpleDateFormat("HH:mm, dd MMM yyyy")

        fun toDateFormat(date: Date): String {
            return dateFormat.format(date)
        }
    }
}
