package app.errors

/** The name of a scan or sign-in status code, for the log. */
object ErrorCodes {
    @JvmStatic
    fun getMessage(code: Int): String = when (code) {
        0 -> "SUCCESS"
        7 -> "NETWORK_ERROR"
        8 -> "INTERNAL_ERROR"
        13 -> "ERROR"
        14 -> "INTERRUPTED"
        15 -> "TIMEOUT"
        16 -> "CANCELED"
        else -> "unknown status code: $code"
    }
}
