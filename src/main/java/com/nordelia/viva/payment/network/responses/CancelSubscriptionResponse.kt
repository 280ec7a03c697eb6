/*
 * Carries the subscription end time as a mutable, non-null Long.
 */
package com.nordelia.viva.payment.network.responses

data class CancelSubscriptionResponse(var endsAt: Long)
