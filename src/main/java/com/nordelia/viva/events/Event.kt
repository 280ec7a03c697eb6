/*
 * Turns raw event-log records into typed events for display. fromPojo sorts each record into
 * intrusion, warning, security or info, builds localized text through logString with format
 * arguments, parses the timestamp and picks an icon. Intrusions query the shared AlarmState
 * singleton for an activation covering the event time, which switches the title and adds claim
 * details. Warning reasons containing an HTML heading are split into title and body, and trimHtml
 * reduces each to plain text.
 */
package com.nordelia.viva.events

import android.content.Context
import androidx.annotation.DrawableRes
import com.nordelia.viva.R
import com.nordelia.viva.security.AlarmState
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The action property is null unless a subclass overrides it; iconId falls back to the generic
 * info icon.
 */
abstract class Event(val sourceId: String, val date: Date, val title: String, val reason: String? = null, @DrawableRes val iconId: Int = R.drawable.log_info) {
    open val action: Action? get() = null

    /**
     * A new formatter is built on every read in the default locale, giving hour:minute followed by
     * day, abbreviated month and year.
     */
    val textDate: String get() = SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(date)

    companion object {
        private val TIME_OF_DAY_FORMAT: String = "HH:mm"
        private val DATE_FORMAT: String = "HH:mm, dd MMM yyyy"
        private val DATE_FORMAT_NO_YEAR: String = "HH:mm, dd MMM"

        private val EVENT_FORMAT: String = "yyyy-MM-dd HH:mm:ss"

        // Formats with both arguments only when both are non-empty, otherwise with whichever one
        // is non-empty, so an empty arg0 with a non-empty arg1 puts arg1 into the first
        // placeholder.
        private fun buildTitle(context: Context, label: String, arg0: String? = null, arg1: String? = null): String {
            var result = logString(context, label)
            try {
                if (!arg0.isNullOrEmpty() && !arg1.isNullOrEmpty()) result = String.format(result, arg0, arg1)
                else if (!arg0.isNullOrEmpty()) result = String.format(result, arg0)
                else if (!arg1.isNullOrEmpty()) result = String.format(result, arg1)
            } catch (e: Exception) {
                // On a formatting failure, such as a template needing more arguments than were
                // given, the unformatted template is returned.
                e.printStackTrace()
            }
            return result
        }

        @DrawableRes
        private fun getInfoIcon(pojo: EventLogPOJO): Int {
            return when {
                DEVICE_FILTER.contains(pojo.langKey) -> R.drawable.log_device
                RULES_FILTER.contains(pojo.langKey) -> R.drawable.log_rules
                LIGHTS_FILTER.contains(pojo.langKey) -> R.drawable.log_lights
                HOME_FILTER.contains(pojo.langKey) -> R.drawable.log_user_at_home
                HOME_STATE_FILTER.contains(pojo.langKey) -> R.drawable.log_home_state
                DETECT_FILTER.contains(pojo.langKey) -> R.drawable.log_detection
                else -> R.drawable.log_info
            }
        }

        private val DEVICE_FILTER = arrayOf("log.event.Off", "log.event.On", "log.event.Off.system")
        private val RULES_FILTER = arrayOf("log.event.RuleTriggered", "log.event.RuleTriggered.system")
        private val LIGHTS_FILTER = arrayOf("log.event.SetBrightness.system", "log.event.SetColor.system", "log.event.LightsOff", "log.event.LightsOn")
        private val HOME_FILTER = arrayOf("log.event.HomeGuests", "log.event.UserHome", "log.event.UserAway")
        private val HOME_STATE_FILTER = arrayOf("log.event.Sleep.system", "log.event.Wakeup.system", "log.event.HomeEmpty.system", "log.event.HomeOccupied.system")
        private val DETECT_FILTER = arrayOf("log.event.Smoke", "log.event.SmokeCleared", "log.event.WaterLeak", "log.event.NoWaterLeak",
                "log.event.TamperDetected", "log.event.TamperCleared", "log.event.DeviceMalfunctioningDetected", "log.event.DeviceMalfunctioningCleared",
                "log.event.GlassBreakage", "log.event.ArmStatusFailure", "log.event.LockJammed")
        // Expects a UTC timestamp; a 'T' separator becomes a space, and because parse(String)
        // reads only from the start, any trailing text after the seconds is ignored.
        private fun parseDate(date: String): Date {
            return try {
                val simpleDateFormat = SimpleDateFormat(EVENT_FORMAT, Locale.ENGLISH)
                simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                Date(simpleDateFormat.parse(date.replace("T", " "))!!.time)
            } catch (e1: ParseException) {
                // Not a formatted date: fall back to epoch milliseconds
                try {
                    // A purely numeric string is read as epoch milliseconds, and anything else
                    // falls back to the current time, so unparseable records appear as happening
                    // now.
                    Date(date.toLong())
                } catch (e1: Exception) {
                    Date()
                }
            } catch (e: Exception) {
                // Any other failure also yields the current time.
                e.printStackTrace()
                Date()
            }
        }

        @Suppress("DEPRECATION")
        fun fromPojo(context: Context, pojo: EventLogPOJO): Event {
            return when {
                pojo.isIntrusion() -> {
                    val timeFormat = SimpleDateFormat(TIME_OF_DAY_FORMAT, Locale.getDefault())
                    val date = parseDate(pojo.date)
                    // A non-null activation selects the insurance title key and enables the claim
                    // status text and claim fields below.
                    val activation = AlarmState.getInstance().getActivationAt(date)
                    val title = buildTitle(context, if (activation != null) "INTRUSION+INSURANCE" else "INTRUSION")
                    // The reason template receives arg0 and the event's time of day, both used
                    // only when non-empty.
                    val reason = buildTitle(context, pojo.langKey, pojo.arg0, timeFormat.format(date))
                    val actionDate = SimpleDateFormat(DATE_FORMAT_NO_YEAR, Locale.getDefault()).format(date)
                    // Claim status is filled with the activation and deactivation times, each
                    // formatted as hour:minute.
                    val claimStatus = if (activation != null) buildTitle(context, "log.event.insurance_text", timeFormat.format(parseDate(activation.activationTime)), timeFormat.format(parseDate(activation.deactivationTime))) else null
                    // Claimed is false when there is no activation or the activation has no
                    // parameters.
                    Intrusion(pojo.sourceId, date, title, reason, actionDate, claimStatus, activation?.uid, activation?.parameters?.claimed ?: false)
                }
                pojo.isWarning() -> {
                    // With "<h2>Low battery</h2><p>Replace</p>", the text before the closing tag
                    // trims to "Low battery" as the title and the text after trims to "Replace" as
                    // the reason; without that tag, the title comes from langKey and the raw
                    // reason is kept.
                    val strings = pojo.reason?.split("</h2>")
                    val pojoTitle = if (strings != null && strings.size > 1) strings[0].trimHtml() else buildTitle(context, pojo.langKey)
                    val pojoReason = if (strings != null && strings.size > 1) strings[1].trimHtml() else pojo.reason
                    Warning(pojo.sourceId, parseDate(pojo.date), pojoTitle, pojoReason, pojo.langKey)
                }
                pojo.isSecurity() -> {
                    // The user name and the claimed flag are set only for type "NS" with the
                    // ns_activate key; an empty arg0 becomes null, and claimed needs arg1 to be
                    // exactly "true".
                    val alarmInsurance = pojo.type == "NS" && pojo.langKey == "log.event.ns_activate"
                    val userName = if (alarmInsurance) (if (pojo.arg0.isEmpty()) null else pojo.arg0) else null
                    val claimedFromInsurance = alarmInsurance && pojo.arg1 == "true"
                    Security(
                            pojo.sourceId,
                            parseDate(pojo.date),
                            buildTitle(context, pojo.langKey, pojo.arg0, pojo.arg1),
                            pojo.reason,
                            if (pojo.type == "NS") if (pojo.langKey != "log.event.ns_activate") R.drawable.log_ns_off else R.drawable.log_alarm_on else if (!pojo.langKey.startsWith("log.event.AlarmOn")) R.drawable.log_alarm_off else R.drawable.log_alarm_on,
                            userName,
                            claimedFromInsurance,
                            pojo.type == "NS"
                    )
                }
                else -> Info(pojo.sourceId, parseDate(pojo.date), buildTitle(context, pojo.langKey, pojo.arg0, pojo.arg1), pojo.reason, getInfoIcon(pojo))
            }
        }
    }
}

/**
 * For "<ul><li>a</li><li>b</li></ul>", the replacements give "<ul>• a\n• b\n", trailing newlines
 * are removed, and the leading list tag is dropped, leaving "• a\n• b".
 */
private fun String.trimHtml(): String {
    var result = replace("<strong>", "").replace("</strong>", "")
    result = result.replace("<p>", "").replace("</p>", "")
    result = result.replace("<h2>", "").replace("</h2>", "")
    result = result.replace("</ul>", "").replace("<li>", "\u2022 ").replace("</li>", "\n")
    // Drop trailing line breaks
    var found = false
    // Scans from the end for the last character that is not a newline and cuts the string just
    // after it.
    for (x in result.lastIndex downTo 0) {
        when {
            result[x] != '\n' -> {
                found = true
                result = result.substring(0, x + 1)
                break
            }
        }
    }
    // A string that is empty or made only of newlines becomes empty.
    if (!found) result = ""
    // A list tag at the very start is removed, while any later one becomes a line break.
    while (result.contains("<ul>")) result = result.replaceFirst("<ul>", if (result.indexOf("<ul>") > 0) "\n" else "")
    return result
}
