package api.calvaria

import com.nordelia.viva.MainActivity
import com.nordelia.viva.main.network.requests.PartnerBody
import com.nordelia.viva.calvaria.models.AddGatewayBody
import com.nordelia.viva.calvaria.models.AddGatewayResponse
import com.nordelia.viva.calvaria.models.GatewayAccessListResponse
import com.nordelia.viva.calvaria.models.RequestGatewayAccessBody
import com.nordelia.viva.calvaria.models.RequestGatewayResponse
import com.nordelia.viva.calvaria.models.RevokeGatewayAccessBody
import app.network.b_2
import eg.d0_2
import eg.w_2
import eg.z_2
import fl.a_2
import fl.f_2
import fl.o_2
import fl.t_2
import logging.Logger2
import java.util.ArrayList

interface GatewayApi {

    @f_2("gateways?")
    fun getGateways(@t_2("app.uid") host: String): b_2<ArrayList<AddGatewayResponse>>

    @o_2("gateways?")
    fun addGateway(@t_2("app.uid") host: String, @a_2 body: AddGatewayBody): b_2<AddGatewayResponse>

    @o_2("auth/v1/RequestGatewayAccess")
    fun requestGatewayAccess(@a_2 body: RequestGatewayAccessBody): b_2<RequestGatewayResponse>

    @o_2("auth/v1/RevokeGatewayAccess")
    fun revokeGatewayAccess(@a_2 body: RevokeGatewayAccessBody): b_2<RequestGatewayResponse>

    @o_2("auth/v1/ListGatewayAccess")
    fun listGatewayAccess(@a_2 body: PartnerBody): b_2<GatewayAccessListResponse>

    /**
     * The suppression covers the catch of every Exception in attachAuthHeaders, which falls back
     * to the cache on any failure.
     */
    @Suppress("TooGenericExceptionCaught")
    companion object GatewayApiFactory {

        fun createService(baseUrl: String): GatewayApi {
            val okHttpClient = z_2.a_2().apply {
                a { chain -> attachAuthHeaders(chain) }
            }.b()

            val retrofit = cl.t_2.b_2()
                    .d(baseUrl)
                .g(okHttpClient)
                .b(el.a_2.f())
                .e()

            return retrofit.b(GatewayApi::class.java)
        }

        /**
         * Adds authorization headers to requests.
         */
        private fun attachAuthHeaders(chain: w_2.a_2): d0_2 {
            val request = chain.k()

            // Get current token
            val token = MainActivity.getInstance2()?.token ?: ""

            // Build request with auth headers
            val newRequest = request.h()
                .b("Content-Type", "application/json")
                .b("Accept", "application/json")

            // With no token the request is still sent, only without an Authorization header, and
            // the gap is logged.
            if (token.isNotEmpty()) {
                newRequest.b("Authorization", "Bearer $token")
            } else {
                Logger2.getInstance().log("CalvaRiaApiService Error: token is null or empty")
            }

            val compiledRequest = newRequest.a()

            // If the cache-only retry below also throws, that exception leaves this method.
            return try {
                chain.a(compiledRequest)
            } catch (e: Exception) {
                Logger2.getInstance().log("CalvaRiaApiService exception error: ${e.message}")
                e.printStackTrace()
                // Under HTTP caching rules, only-if-cached asks for a stored response only, and
                // max-stale=1000 accepts one up to 1000 seconds past its freshness.
                val offlineRequest = chain.k().h()
                    .b("Cache-Control", "public, only-if-cached, max-stale=1000")
                    .a()
                chain.a(offlineRequest)
            }
        }
    }
}
