/*
 * Fetches a Stripe ephemeral key on a background coroutine through SubscriptionRepository. Every
 * outcome is reported to two listeners: the one Stripe passes with each request and the one fixed
 * at construction. A present key, a null key and an ApiException each reach both listeners.
 */
package app.payment.repositories

import app.api.ApiException
import app.util.AppCoroutines
import com.stripe.android.EphemeralKeyProvider
import com.stripe.android.EphemeralKeyUpdateListener

class VivaEphemeralKeyProvider(
    private val endpoint: String,
    private val customerId: String,
    private val stripeId: String,
    val listener: EphemeralKeyUpdateListener) : EphemeralKeyProvider {
    override fun createEphemeralKey(apiVersion: String, keyUpdateListener: EphemeralKeyUpdateListener) {
        AppCoroutines.launchAsync {
            try {
                val response = SubscriptionRepository().createEphemeralKeys(endpoint, customerId, stripeId, apiVersion)
                // A response without rawKey counts as a failure, and both failure paths report
                // code 0.
                if(response.rawKey != null) {
                    keyUpdateListener.onKeyUpdate(response.rawKey)
                    listener.onKeyUpdate(response.rawKey)
                }else{
                    keyUpdateListener.onKeyUpdateFailure(0, "Error rawKey is null")
                    listener.onKeyUpdateFailure(0, "Error rawKey is null")
                }
            } catch(e: ApiException) {
                keyUpdateListener.onKeyUpdateFailure(0, "Error retrieving ephemeral keys")
                listener.onKeyUpdateFailure(0, "Error retrieving ephemeral keys")
            }
        }
    }
}
