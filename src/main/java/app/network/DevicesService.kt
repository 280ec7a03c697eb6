package app.network

import app.api.ApiException
import app.api.SafeApiRequest
import app.api.VivaApi
import com.nordelia.viva.devices.models.RemoveDevicesBody
import com.nordelia.viva.devices.models.RemoveDevicesResponse
import kotlinx.coroutines.runBlocking

/** Device calls for callers on a background thread: each one blocks until the backend answers. */
class DevicesService : SafeApiRequest() {

    @Throws(ApiException::class)
    fun removeDevices(endpoint: String, body: RemoveDevicesBody): RemoveDevicesResponse =
        runBlocking { apiRequest { VivaApi.create(endpoint).disableDevices(body) } }
}
