// Stand-in for the Stripe SDK's StripeException (the SDK is not served here): the base of its errors.
package com.stripe.android.exception

abstract class StripeException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
