/*
 * Talks to the insurance side of the API through CustomerInfoApiRequest, whose customer-info
 * requests are supplied by base and core. getUserInfo turns the fetched info into an
 * NsrUserInfoBody. setInsuranceFlagAsync switches the insurance flag in a background coroutine and
 * then has AlarmState refresh. wallet fetches wallet data for an email and gateway serial.
 */
package com.nordelia.viva.security.repository

import android.content.Context
import app.api.ApiException
import app.api.CustomerInfoApiRequest
import app.api.VivaApi
import retrofit2.Response as s_2
import com.nordelia.viva.getLambdaEndpointApi
import com.nordelia.viva.network.models.Core
import com.nordelia.viva.security.AlarmState
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import app.util.AppUtils

class NeosuranceRepository : CustomerInfoApiRequest<NsrUserInfoBody.Info>() {

    @Throws(ApiException::class)
    private suspend fun setInsuranceFlag(context: Context, shouldActivate: Boolean): Any? {
        // The endpoint is read from the stored preference here, while wallet gets its endpoint
        // through getLambdaEndpointApi.
        val endpoint = AppUtils.getPref(context, "lambda.endpoint.api")
        return apiRequest {
            val service = VivaApi.create(endpoint)
            service.switchInsurance(InsuranceFlagBody(shouldActivate))
        }
    }

    override suspend fun base(api: VivaApi, endpoint: String): s_2<NsrUserInfoBody.Info> {
        return api.getNsrUserInfo(endpoint)
    }

    override suspend fun core(api: VivaApi): s_2<Core<NsrUserInfoBody.Info>> {
        return api.getCoreNsrUserInfo()
    }

    suspend fun getUserInfo(context: Context): NsrUserInfoBody? {
        val data = getInfo(context)

        // Both null info and info that toUserInfo rejects give null.
        data?.let { nsrUserInfo ->
            return nsrUserInfo.toUserInfo()
        }

        return null
    }

    // The alarm state is refreshed whether or not the request succeeded
    fun setInsuranceFlagAsync(context: Context, shouldActivate: Boolean) = GlobalScope.async {
        try {
            setInsuranceFlag(context, shouldActivate)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            AlarmState.getInstance().refreshAlarmState(context, true)
        }
    }

    @Throws(ApiException::class)
    suspend fun wallet(context: Context, email: String, serial: String): WalletResponse {
        return apiRequest {
            val endpoint = getLambdaEndpointApi(context)
            val service = VivaApi.create(endpoint)
            service.getWallet(WalletBody(email, serial))
        }
    }
}
