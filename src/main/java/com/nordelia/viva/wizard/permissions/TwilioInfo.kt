package com.nordelia.viva.wizard.permissions

/** The numbers that the alarm's automated calls come from. */
data class TwilioInfo(val callerNumbers: List<String>? = null) {
    fun toArrayList(): ArrayList<String> = ArrayList(callerNumbers.orEmpty())
}
