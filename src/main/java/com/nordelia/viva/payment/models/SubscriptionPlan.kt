/*
 * Holds plan fields as immutable values; not a data class, so instances compare by reference.
 */
package com.nordelia.viva.payment.models

class SubscriptionPlan(
    val active: Boolean,
    val amount: Int,
    val amountDecimal: Int,
    val billingScheme: String,
    val created: Int,
    val product: String,
    val nickname: String,
    val currency: String,
    val interval: String,
    val intervalCount: Int,
    val liveMode: Boolean,
    val metadata: MetadataPlan?,
    val usageType: String,
    val id: String
)
