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
 * The token is passed on each call, as in PaymentRepository. Most ids here are nullable and go
 * into the body unchecked, so a null reaches the request as is.
 */
class SubscriptionRepository : SafeApiRequest() {

    @Throws(ApiException::class)
    suspend fun billingHistory(
        token: String,
        customerId: String?,
    ): BillingHistoryResponse {
        val body = BillingHistoryBody(
            customerId = customerId,
            source = "viva",
        )
        return apiRequest {
            VivaApi.create(token).getBillingHistory(body)
        }
    }

    /**
     * Neither id is required to be non-null before the request is sent.
     */
    @Throws(ApiException::class)
    suspend fun cancelSubscription(
        token: String,
        subscriptionId: String?,
        customerId: String?,
    ): CancelSubscriptionResponse {
        val body = CancelSubscriptionBody(
            subscriptionId = subscriptionId,
            customerId = customerId,
            source = "viva",
        )
        return apiRequest {
            VivaApi.create(token).cancelSubscription(body)
        }
    }

    @Throws(ApiException::class)
    suspend fun createEphemeralKeys(
        token: String,
        customerId: String,
        versionTwoThousandTwenty: String,
        stripeAccountId: String,
    ): EphemeralKeysResponse {
        // customerId goes into the body field named customer, not customerId.
        // versionTwoThousandTwenty and stripeAccountId are passed through unchanged.
        val body = EphemeralKeysBody(
            source = "viva",
            customer = customerId,
            versionTwoThousandTwenty = versionTwoThousandTwenty,
            stripeAccount = stripeAccountId,
        )
        return apiRequest {
            VivaApi.create(token).createEphemeralKeys(body)
        }
    }

    @Throws(ApiException::class)
    suspend fun getStripeCustomer(
        token: String,
        customerId: String?,
    ): CustomerStripeObject {
        val body = CustomerStripeBody(
            customerId = customerId,
            source = "viva",
        )
        return apiRequest {
            VivaApi.create(token).getStripeCustomer(body)
        }
    }

    @Throws(ApiException::class)
    suspend fun updateCustomerStripe(
        token: String,
        customerId: String?,
        name: String?,
        email: String?,
        phone: String?,
        line1: String?,
        city: String?,
        postalCode: String?,
    ): CustomerStripeObject {
        // Every field is forwarded as given, nulls included. Nothing here drops, trims or
        // validates them.
        val body = UpdateCustomerStripeBody(
            customerId = customerId,
            name = name,
            email = email,
            phone = phone,
            line1 = line1,
            city = city,
            postalCode = postalCode,
            source = "viva",
        )
        return apiRequest {
            VivaApi.create(token).updateStripeCustomer(body)
        }
    }

    @Throws(ApiException::class)
    suspend fun updateSubscription(
        token: String,
        subscriptionId: String?,
        planId: String?,
        customerId: String?,
    ): PaymentResponse {
        // The reply is a PaymentResponse, the same type subscriptionPlanPayment returns. No coupon
        // can be sent with a plan change.
        val body = UpdateSubscriptionBody(
            subscriptionId = subscriptionId,
            planId = planId,
            source = "viva",
            customerId = customerId,
        )
        return apiRequest {
            VivaApi.create(token).updateSubscription(body)
        }
    }
}
