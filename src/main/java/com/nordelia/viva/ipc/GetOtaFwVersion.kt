/*
 * Requests the OTA firmware version from the lambda endpoint API and returns the raw Retrofit
 * response.
 */
package com.nordelia.viva.ipc

import android.content.Context
import app.api.VivaApi
import retrofit2.Response as ApiResult
import com.nordelia.viva.HttpRequest

suspend fun getOtaFwVersion(context: Context): ApiResult<GetFwVersionResponse> {
    val url = HttpRequest.getLambdaEndpointApi(context)
    val vivaApi = VivaApi.create(url)
    return vivaApi.getFwVersion()
}
