/*
 * Requests an MQTT certificate for the given token by calling the API's requestMqttCertificate
 * with the app's uid and v2 set to "true", wrapped in the inherited apiRequest helper, and
 * declares ApiException.
 */
package awsiot

import app.api.ApiException
import app.api.SafeApiRequest
import app.api.VivaApi
import com.nordelia.viva.MainActivity
import com.nordelia.viva.iot.awsiot.models.RequestMqttCertificateResponse

class MqttCertificateRepository : SafeApiRequest() {

    @Throws(ApiException::class)
    suspend fun requestMqttCertificate(token: String): RequestMqttCertificateResponse {
        return apiRequest {
            VivaApi.create(token).requestMqttCertificate(
                MainActivity.getInstance().appUid,
                v2 = "true"
            )
        }
    }
}
