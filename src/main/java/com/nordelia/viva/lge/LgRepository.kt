package com.nordelia.viva.lge

import app.api.SafeApiRequest
import app.api.VivaApi
import com.nordelia.viva.MainActivity

/** The backend's LG endpoints (lg-ac/v1) on the lambda endpoint; failures throw ApiException. */
class LgRepository : SafeApiRequest() {
    private fun api() = VivaApi.create(MainActivity.getInstance2().lambdaApiEndpoint)

    suspend fun getParams(): GetParamsResponse = apiRequest { api().getParams() }

    suspend fun lgAuthenticate(code: String, userNo: String, backendUrl: String, country: String): AuthenticateResponse =
        apiRequest { api().authenticateLg(LgAuthenticateBody(code, userNo, backendUrl, country)) }

    suspend fun checkLgAuth(): LoggedInResponse = apiRequest { api().loggedIn() }

    suspend fun getDeviceIds(): GetDeviceIdsResponse = apiRequest { api().getDeviceIds() }

    suspend fun getDeviceProfile(deviceId: String): DeviceProfile = apiRequest { api().getDeviceProfile(GetDeviceProfileBody(deviceId)) }

    suspend fun sendCommand(body: SendCommandBody): SendCommandResponse = apiRequest { api().sendLgCommand(body) }
}
