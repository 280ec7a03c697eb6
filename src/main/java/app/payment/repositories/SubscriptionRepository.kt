/*
 * Wraps the customer and subscription endpoints of VivaApi as suspend calls. Each method builds a
 * request body from its arguments plus the fixed partner "viva", then runs the endpoint call
 * inside apiRequest, which it inherits from SafeApiRequest. The repository holds no state of its
 * own. VivaApi.create is called with the token inside every request, so the methods need no set-up
 * and can be called in any order.
 */
package app.payment.repositories

import app.api.ApiException
import app.api.SafeApiRequest
import app.api.VivaApi
import com.nordelia.viva.payment.network.requests.BillingHistoryBody
import com.nordelia.viva.payment.network.requests.CancelSubscriptionBody
import com.nordelia.viva.payment.network.requests.CustomerStripeBody
import com.nordelia.viva.payment.network.requests.EphemeralKeysBody
import com.nordelia.viva.payment.network.requests.UpdateCustomerStripeBody
import com.nordelia.viva.payment.network.requests.UpdateSubscriptionBody
import com.nordelia.viva.payment.network.responses.BillingHistoryResponse
import com.nordelia.viva.payment.network.responses.CancelSubscriptionResponse
import com.nordelia.viva.payment.network.responses.CustomerStripeObject
import com.nordelia.viva.payment.network.responses.EphemeralKeysResponse
import com.nordelia.viva.payment.network.responses.PaymentResponse

/**
 * The token is passed on each call, as in PaymentRepository. The ids go into the body unchecked.
 */
class SubscriptionRepository : SafeApiRequest() {

    /**
     * Fetches billing history for one customer. The body carries only the customer id and partner,
     * with no paging or date range.
     */
    @Throws(ApiException::class)
    suspend fun billingHistory(
        token: String,
        customerId: String,
    ): BillingHistoryResponse {
        val body = BillingHistoryBody(
            customerId = customerId,
            partner = "viva",
        )
        return apiRequest {
            VivaApi.create(token).getBillingHistory(body)
        }
    }

    /**
     * Cancels the subscription named by subscriptionId. The customer id is sent in the same body,
     * so the caller must supply both.
     */
    @Throws(ApiException::class)
    suspend fun cancelSubscription(
        token: String,
        customerId: String,
        subscriptionId: String,
    ): CancelSubscriptionResponse {
        val body = CancelSubscriptionBody(
            subscriptionId = subscriptionId,
            customerId = customerId,
            partner = "viva",
        )
        return apiRequest {
            VivaApi.create(token).cancelSubscription(body)
        }
    }

    /**
     * This method takes two identifiers, customerId and stripeId, and sends both together in one
     * body.
     */
    @Throws(ApiException::class)
    suspend fun createEphemeralKeys(
        token: String,
        customerId: String,
        stripeId: String,
        apiVersion: String,
    ): EphemeralKeysResponse {
        // stripeId and apiVersion are passed through unchanged.
        val body = EphemeralKeysBody(
            partner = "viva",
            customerId = customerId,
            stripeId = stripeId,
            apiVersion = apiVersion,
        )
        return apiRequest {
            VivaApi.create(token).createEphemeralKeys(body)
        }
    }

    /**
     * Sends the same CustomerStripeBody shape that PaymentRepository.getAllSubscriptionPlans uses,
     * but calls a different endpoint.
     */
    @Throws(ApiException::class)
    suspend fun getStripeCustomer(
        token: String,
        customerId: String,
    ): CustomerStripeObject {
        val body = CustomerStripeBody(
            customerId = customerId,
            partner = "viva",
        )
        return apiRequest {
            VivaApi.create(token).getStripeCustomer(body)
        }
    }

    /**
     * Returns a CustomerStripeObject, the same type that getStripeCustomer returns.
     */
    @Throws(ApiException::class)
    suspend fun updateCustomerStripe(
        token: String,
        email: String,
        address: String,
        postalCode: String,
        city: String,
        country: String,
        paymentId: String,
        customerId: String,
    ): CustomerStripeObject {
        // Every field is forwarded as given. Nothing here drops, trims or validates them.
        val body = UpdateCustomerStripeBody(
            customerId = customerId,
            email = email,
            address = address,
            postalCode = postalCode,
            city = city,
            country = country,
            paymentId = paymentId,
            partner = "viva",
        )
        return apiRequest {
            VivaApi.create(token).updateStripeCustomer(body)
        }
    }

    /**
     * Moves an existing subscription to planId. Unlike subscriptionPlanPayment, planId here is
     * non-null and no invoice can be passed, yet the result is the same PaymentResponse type.
     */
    @Throws(ApiException::class)
    suspend fun updateSubscription(
        token: String,
        customerId: String,
        subscriptionId: String,
        planId: String,
    ): PaymentResponse {
        val body = UpdateSubscriptionBody(
            subscriptionId = subscriptionId,
            planId = planId,
            partner = "viva",
            customerId = customerId,
        )
        // Nothing in this method catches errors, so whatever apiRequest throws reaches the caller.
        return apiRequest {
            VivaApi.create(token).updateSubscription(body)
        }
    }
}
