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
            source = "viva",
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
            source = "viva",
        )
        return apiRequest {
            VivaApi.create(token).getSubscriptionPlans(body)
        }
    }

    @Throws(ApiException::class)
    suspend fun subscriptionPlanPayment(
        token: String,
        customerId: String,
        couponId: String?,
        planId: String?,
    ): PaymentResponse {
        // Don't send both coupon and plan.
        val effectiveCoupon = if (planId != null && couponId != null) null else couponId
        // With planId "p1" and couponId "c1", only the plan is sent and the coupon becomes null.
        // With couponId "c1" and no plan, the coupon is kept. With both null, both stay null.
        val body = SubscriptionPlanPaymentBody(
            customerId = customerId,
            couponId = effectiveCoupon,
            planId = planId,
            source = "viva",
        )
        return apiRequest {
            VivaApi.create(token).createSubscription(body)
        }
    }
}
