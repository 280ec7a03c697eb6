/*
 * Wraps the list of subscription plans returned by the network layer.
 */
package com.nordelia.viva.payment.network.responses

import com.nordelia.viva.payment.models.SubscriptionPlan

data class SubscriptionPlansResponse (val plans: List<SubscriptionPlan>)
