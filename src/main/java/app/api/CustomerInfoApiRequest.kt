/*
 * Fetches one customer-info value of type T: getInfo creates a VivaApi client for the context's
 * endpoint, passes it and the device ID to the subclass's base call, and unwraps the response
 * through apiRequest.
 */
package app.api

import android.content.Context
import retrofit2.Response
import com.nordelia.viva.deviceUid2
import com.nordelia.viva.endpointApi
import com.nordelia.viva.network.models.Core
import logging.Logger2

abstract class CustomerInfoApiRequest <T : Any> : SafeApiRequest() {
    suspend fun getInfo(context: Context): T? {

        var data: T? = null

        // Any exception, including the ApiException that apiRequest throws for a non-success
        // response, is logged and swallowed, so callers get null.
        try {
            val api: VivaApi = VivaApi.create(context.endpointApi)

            val response: T? = apiRequest { base(api = api, deviceUid = context.deviceUid2) }
            data = response
        } catch (e: Exception) {

            Logger2.get().error("SafeApiRequest:: an exception occurred while retrieving CustomerInfo:\n" +
                    e.localizedMessage)
            e.printStackTrace()
        }

        return data

    }

    abstract suspend fun base (api: VivaApi, deviceUid: String): Response<T>
    abstract suspend fun core(api: VivaApi): Response<Core<T>>
}
