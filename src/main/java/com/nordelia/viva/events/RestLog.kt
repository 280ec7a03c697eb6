/*
 * Maps a cloud log entry to an INFO EventLogPOJO, using only the first language key's key and its
 * first two arguments, plus the reason's formatted text.
 */
package com.nordelia.viva.events

/*
 * This entity is used when receiving the rest api response from the cloud
 */
class RestLog(val sourceId: String, val date: String, val langKeys: Array<RestLangKey>, val reason: RestReason?) {
    private val langKey: RestLangKey?
        get() = if (langKeys.isNotEmpty()) {
            langKeys[0]
        } else {
            null
        }

    fun toPojo(): EventLogPOJO {
        return EventLogPOJO(sourceId,
                date,
                "INFO",
                key,
                reason?.toString(),
                getArg(0),
                getArg(1))
    }

    /**
     * A missing language key and a too-short args array both yield an empty string; with one arg,
     * getArg(1) returns "".
     */
    private fun getArg(i: Int): String {
        return try {
            langKey!!.args[i]
        } catch (e: Exception) {
            ""
        }
    }

    private val key: String
        get() = langKey?.key ?: ""

}
