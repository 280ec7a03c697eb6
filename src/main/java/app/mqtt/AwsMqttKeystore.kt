/*
 * Requests an MQTT client certificate from the API endpoint saved in preferences, on a background
 * coroutine. If the response has a certificate, a private key and a gateway serial, the
 * certificate and key go into the inherited keystore, and the serial is kept both on this holder
 * and in preferences. The listener is told only when the inherited keyStoreLoaded flag is true
 * after that. The password key and keystore name suffix come from the two overridden properties,
 * and they differ from those of LocalMqttKeystore.
 */
package app.mqtt

import android.content.Context
import android.util.Log
import app.api.ApiException
import awsiot.MqttCertificateRepository
import logging.Logger2 as Logger
import app.util.AppCoroutines
import app.util.AppUtils

/**
 * Class to handle KeyStore required to authenticate use of MQTT with Aws.
 */
class AwsMqttKeystore(
    private val context: Context,
    private val listener: MessageHandler
) : KeyStoreHolder(context) {

    /**
     * Requests a MQTT certificate from the API, stores it to KeyStore, and saves
     * gatewaySerial in preferences
     */
    fun requestMqttCertificate() {
        // The call returns at once, so callers get the result only through listener.handleResponse
        // and never as a return value.
        AppCoroutines.launch {
            try {
                if (Logger.isLoggable(Log.INFO)) {
                    Logger.getLogger().log("requestMqttCertificate")
                }
                //get the endpoint from shared prefs
                val endpoint = AppUtils.getPref(context, "endpoint.api")
                // An empty endpoint means no request is made and nothing is stored; only a log
                // line is written.
                if (endpoint.isNotEmpty()) {
                    val mqttCertificateRepository =
                        MqttCertificateRepository()
                    val response =
                        mqttCertificateRepository.requestMqttCertificate(endpoint)
                    val certificate = response.certificate
                    val privateKey = response.privateKey
                    val gatewaySerial = response.gatewaySerial
                    // If any of the three fields is null, the response is dropped without writing
                    // the keystore, saving a serial or calling the listener.
                    if (certificate != null && privateKey != null && gatewaySerial != null) {
                        createKeyStore(certificate, privateKey, null)
                        this@AwsMqttKeystore.gatewaySerial = gatewaySerial
                        AppUtils.setStringPref(context, "gatewaySerial", gatewaySerial)

                        // keyStoreLoaded is read after createKeyStore, so the listener is not
                        // called if the keystore did not load.
                        if (keyStoreLoaded) {
                            listener.handleResponse(this@AwsMqttKeystore)
                        }
                    }
                } else {
                    if (Logger.isLoggable(Log.INFO)) {
                        Logger.getLogger().log(
                            "AwsMqttKeystore:: requestMqttCertificate skipped because endpoint is empty"
                        )
                    }
                }
            } catch (e: ApiException) {
                // Only ApiException is caught here; any other exception thrown inside the
                // coroutine is not handled in this method.
                if (Logger.isLoggable(Log.INFO)) {
                    Logger.getLogger().log("Exception when requesting aws certificate $e")
                }
            }
        }
    }

    /**
     * This key names the stored keystore password and is distinct from the local keystore's key.
     */
    override val passwordPreferenceKey: String get() = "mqtt_keystore_password"

    override val keyStoreNameSuffix: String get() = "_keystore"
}
