/*
 * Declares the Retrofit endpoints for listing and adding gateways and for requesting, revoking and
 * listing gateway access, and builds the service that implements them. createService wires an
 * OkHttp client whose interceptor gives every request JSON headers. It also adds a bearer
 * Authorization header when MainActivity holds a non-empty token. A request that throws during the
 * network call is retried once as a cache-only request before any error reaches the caller, and
 * Retrofit callbacks run on the main looper.
 */
package api.calvaria

import android.os.Handler
import android.os.Looper
import com.nordelia.viva.MainActivity
import com.nordelia.viva.main.network.requests.PartnerBody
import com.nordelia.viva.calvaria.models.AddGatewayBody
import com.nordelia.viva.calvaria.models.AddGatewayResponse
import com.nordelia.viva.calvaria.models.GatewayAccessListResponse
import com.nordelia.viva.calvaria.models.RequestGatewayAccessBody
import com.nordelia.viva.calvaria.models.RequestGatewayResponse
import com.nordelia.viva.calvaria.models.RevokeGatewayAccessBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import logging.Logger2
import java.io.IOException
import java.util.ArrayList

interface GatewayApi {

    /**
     * Retrofit appends the query to the path, so getGateways("h1") requests gateways?app.uid=h1
     * relative to the base URL.
     */
    @GET("gateways?")
    fun getGateways(@Query("app.uid") host: String): Call<ArrayList<AddGatewayResponse>>

    @POST("gateways?")
    fun addGateway(@Query("app.uid") host: String, @Body body: AddGatewayBody): Call<AddGatewayResponse>

    @POST("auth/v1/RequestGatewayAccess")
    fun requestGatewayAccess(@Body body: RequestGatewayAccessBody): Call<RequestGatewayResponse>

    @POST("auth/v1/RevokeGatewayAccess")
    fun revokeGatewayAccess(@Body body: RevokeGatewayAccessBody): Call<RequestGatewayResponse>

    @POST("auth/v1/ListGatewayAccess")
    fun listGatewayAccess(@Body body: PartnerBody): Call<GatewayAccessListResponse>

    @Suppress("TooGenericExceptionCaught")
    companion object GatewayApiFactory {

        // Each call builds a fresh client and Retrofit instance; Retrofit rejects a baseUrl that
        // does not end in a slash.
        fun createService(baseUrl: String): GatewayApi {
            val okHttpClient = OkHttpClient.Builder().apply {
                addInterceptor { chain -> attachAuthHeaders(chain) }
            }.build()

            val retrofit = Retrofit.Builder()
                    .baseUrl(baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                // Callbacks on the main thread, as Retrofit gives them on Android: they show dialogs.
                .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
                .build()

            return retrofit.create(GatewayApi::class.java)
        }

        /**
         * Adds authorization headers to requests.
         */
        private fun attachAuthHeaders(chain: Interceptor.Chain): Response {
            val request = chain.request()

            // Get current token
            val token = MainActivity.getInstance2()?.token ?: ""

            // Build request with auth headers
            val newRequest = request.newBuilder()
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")

            if (token.isNotEmpty()) {
                newRequest.header("Authorization", "Bearer $token")
            } else {
                Logger2.getInstance().log("CalvaRiaApiService Error: token is null or empty")
            }

            val compiledRequest = newRequest.build()

            // If the cache-only retry below also throws, that exception leaves this method; so does
            // the network error when no usable copy is cached.
            return try {
                chain.proceed(compiledRequest)
            } catch (e: Exception) {
                Logger2.getInstance().log("CalvaRiaApiService exception error: ${e.message}")
                e.printStackTrace()
                // The retry is built from chain.request(), not from compiledRequest, with a
                // Cache-Control header that tells OkHttp to answer from its cache only.
                val offlineRequest = chain.request().newBuilder()
                    .header("Cache-Control", "public, only-if-cached, max-stale=1000")
                    .build()
                val cachedResponse = chain.proceed(offlineRequest)
                // With only-if-cached, OkHttp returns an unsuccessful response (504) instead of
                // throwing when nothing usable is cached; an IOException is then rethrown after
                // closing that response, while for any other exception the unsuccessful response
                // is returned.
                if (!cachedResponse.isSuccessful && e is IOException) {
                    cachedResponse.close()
                    throw e
                }
                cachedResponse
            }
        }
    }
}
