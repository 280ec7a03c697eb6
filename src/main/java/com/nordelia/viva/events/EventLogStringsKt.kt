/*
 * Defines the log type and language-key constants and resolves language keys to string resources
 * for event text.
 */
package com.nordelia.viva.events

import android.content.Context
import com.nordelia.viva.R
import java.util.HashMap

const val WARNING = "WARNING"
const val INFO = "INFO"
const val NEOSURANCE = "NS"

const val KEY_INTRUSION = "INTRUSION"
const val KEY_INTRUSION_INSURANCE = "INTRUSION+INSURANCE"
const val KEY_ALARM = "log.event.Alarm"
const val KEY_ALARM_ON = "log.event.AlarmOn"
const val KEY_INSURANCE_TEXT = "log.event.insurance_text"
const val KEY_ALARM_TRIGGERED = "log.event.ArmStatusChange.WALKIN"
const val KEY_NS_ACTIVATE = "log.event.ns_activate"
const val KEY_NS_DEACTIVATE = "log.event.ns_deactivate"

// Keys whose strings are not looked up by resource name
private val specialLogs: HashMap<String, Int> = HashMap<String, Int>().apply {
    put(KEY_INTRUSION, R.string.log_event_intrusion)
    put(KEY_INTRUSION_INSURANCE, R.string.log_event_intrusion_insurance)
}

/**
 * Keys in specialLogs map to fixed resource ids. Any other key is looked up as a string resource
 * name in the app package, and a missing resource or a null result gives 0.
 */
fun getLangKey(context: Context, s: String?) : Int {
    return (if(specialLogs.contains(s)) {
        specialLogs[s]
    } else {
        context.resources.getIdentifier(s, "string", context.packageName)
    }) ?: 0
}

fun logString(context: Context, s: String?) : String {
    val langKey = getLangKey(context, s)
    // A key with no resource yields an empty string, which getMessage then formats as is.
    return if(langKey != 0) {
        context.getString(langKey)
    } else {
        ""
    }
}
