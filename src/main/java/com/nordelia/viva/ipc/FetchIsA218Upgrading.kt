/*
 * Asks the lambda endpoint API, keyed by the camera's IPC id, whether the device received new
 * firmware, and returns the raw Retrofit response.
 */
package com.nordelia.viva.ipc

import android.content.Context
import app.api.VivaApi
import retrofit2.Response as ApiResult
import com.nordelia.viva.HttpRequest

suspend fun fetchIsA218Upgrading(context: Context, camera: CameraObject): ApiResult<IsA218UpgradingResponse> {
    val url = HttpRequest.getLambdaEndpointApi(context)
    val vivaApi = VivaApi.create(url)
    return vivaApi.hasDeviceReceivedNewFw(IsA218UpgradingBody(camera.ipcId()))
}
