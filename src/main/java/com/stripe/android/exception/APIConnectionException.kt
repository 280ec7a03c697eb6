package com.stripe.android.exception

import java.io.IOException

/**
 * `APIConnectionException` is thrown when our SDK cannot reach Stripe's
 * servers. This can occur if your application cannot reach the API, typically
 * due to an interruption in the network connection.
 */
class APIConnectionException(
    message: String? = null,
    cause: Throwable? = null
) : StripeException(message = message, cause = cause) {
    companion object {
        internal fun create(
            e: IOException,
            baseUrl: String? = null
        ): APIConnectionException {
            // For example, baseUrl "x" gives "Stripe (x)". A null or blank baseUrl gives just
            // "Stripe".
            val displayUrl = listOfNotNull(
                "Stripe",
                "($baseUrl)".takeUnless { baseUrl.isNullOrBlank() }
            ).joinToString(" ")
            // The IOException is kept as the cause, so its stack trace survives.
            return APIConnectionException(
                message = "IOException during API request to " +
                    "$displayUrl: ${e.message}. " +
                    "Please check your internet connection and try again. " +
                    "If this problem persists, you should check Stripe's " +
                    "service status at https://twitter.com/stripestatus, " +
                    "or let us know at support@stripe.com.",
                cause = e
            )
        }
    }
}
