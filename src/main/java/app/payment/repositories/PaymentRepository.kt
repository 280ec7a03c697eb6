package app.payment.repositories

import app.api.ApiException
import app.api.SafeApiRequest
import app.api.VivaApi
import com.nordelia.viva.payment.network.requests.AttachPaymentBody
import com.nordelia.viva.payment.network.requests.CustomerStripeBody
import com.nordelia.viva.payment.network.requests.SubscriptionPlanPaymentBody
import com.nordelia.viva.payment.network.responses.PaymentResponse
import com.nordelia.viva.payment.network.responses.StripeResponse
import com.nordelia.viva.payment.network.responses.SubscriptionPlansResponse

/**
 * Each call hands the caller's token to VivaApi.factory.create, so this repository stores no token
 * of its own. The methods are declared to throw ApiException.
 */
class PaymentRepository : SafeApiRequest() {

    @Throws(ApiException::class)
    suspend fun attachPayment(
        token: String,
        customerId: String,
        paymentMethodId: String,
    ): StripeResponse {
        // Every request body in these repositories carries source "viva".
        val body = AttachPaymentBody(
            customerId = customerId,
            paymentMethodId = paymentMethodId,
            partner = "viva",
        )
        return apiRequest {
            VivaApi.create(token).attachPayment(body)
        }
    }

    @Throws(ApiException::class)
    suspend fun getAllSubscriptionPlans(
        token: String,
        customerId: String,
    ): SubscriptionPlansResponse {
        val body = CustomerStripeBody(
            customerId = customerId,
            partner = "viva",
        )
        return apiRequest {
            VivaApi.create(token).getSubscriptionPlans(body)
        }
    }

    @Throws(ApiException::class)
    suspend fun subscriptionPlanPayment(
        token: String,
        customerId: String,
        planId: String?,
        invoiceId: String?,
    ): PaymentResponse {
        // Don't send both plan and invoice: a failed invoice is paid again instead of a new plan.
        val effectivePlan = if (invoiceId != null && planId != null) null else planId
        // With invoiceId "i1" and planId "p1", only the invoice is sent and the plan becomes null.
        // With planId "p1" and no invoice, the plan is kept. With both null, both stay null.
        val body = SubscriptionPlanPaymentBody(
            customerId = customerId,
            planId = effectivePlan,
            invoiceId = invoiceId,
            partner = "viva",
        )
        return apiRequest {
            VivaApi.create(token).createSubscription(body)
        }
    }
}
