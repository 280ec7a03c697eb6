package app.mqtt

import android.content.Context
import com.nordelia.viva.MainActivity
import com.nordelia.viva.iot.awsiot.messages.RequestLocalMqttCertificate

/**
 * Class to handle KeyStore required to authenticate use of MQTT to handle local network network comms.
 */
class LocalMqttKeystore(
    context: Context
) : KeyStoreHolder(context) {

    /**
     * Requests a local MQTT certificate by sending a [RequestLocalMqttCertificate] message
     */
    fun requestLocalCertificate() {
        val request = RequestLocalMqttCertificate().apply {
            // Both the certificate id and the origin are derived from clientId.
            certificateId = clientId
            origin = "client:$clientId"
        }
        // Uses the MainActivity instance's application context, not the constructor's context, so
        // MainActivity must exist.
        val localKeyStore = MqttManager.get(MainActivity.getInstance().applicationContext)
        localKeyStore.sendMessage(request)
    }

    /**
     * These keys are distinct from AwsMqttKeystore's.
     */
    override val passwordPreferenceKey: String get() = "local_mqtt_keystore_password"

    override val keyStoreNameSuffix: String get() = "_local_keystore"
}
