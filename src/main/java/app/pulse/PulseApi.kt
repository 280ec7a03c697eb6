package app.pulse

import app.api.SafeApiRequest
import app.api.VivaApi
import com.nordelia.viva.MainActivity

/** A pulse on a device over the gateway's REST endpoint (actions/generate_pulse); fails with ApiException. */
class PulseApi : SafeApiRequest() {
    suspend fun pulse(deviceId: String): Any {
        val main = MainActivity.getInstance2()
        return apiRequest { VivaApi.create(main.apiEndpoint).generatePulse(main.token, main.appUid, deviceId) }
    }
}
