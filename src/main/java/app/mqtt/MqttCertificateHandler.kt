/*
 * Manages the two keystores an MQTT connection can use: an AwsMqttKeystore and a
 * LocalMqttKeystore. start() builds both and hands any that is already loaded to the
 * MessageHandler: the AWS one through handleResponse and the local one through handleEvent. It
 * requests a new AWS certificate when none is loaded, then subscribes this object to MqttBus. Each
 * later bus message may trigger a single local certificate request, and a LocalMqttCertificate
 * message is written into the local keystore before the local setup runs again so the new keystore
 * is delivered. The canRequestLocalCertificate flag allows one local request per start() or
 * resetLocalCertificate() call.
 */
package app.mqtt

import android.content.Context
import app.capabilities.Capabilities
import logging.Logger2 as Logger
import app.util.AppUtils.getStringList
import app.util.AppUtils.setStringPref
import com.nordelia.viva.iot.awsiot.messages.LocalMqttCertificate
import com.nordelia.viva.iot.awsiot.messages.MqttMessage
import java.io.File

/**
 * Mqtt certificate handler
 * @param context App context
 * @param mqttCertificateListener Listener where ready keystores are delivered
 */
class MqttCertificateHandler(private val context: Context, private val mqttCertificateListener: MessageHandler) : MqttMessageListener {

    /**
     * Assigned only in initializeAwsCertificate, so requestAwsCertificate needs start() to have
     * run first, or the lateinit access throws.
     */
    private lateinit var awsMqttKeystore: AwsMqttKeystore
    private lateinit var localMqttKeystore: LocalMqttKeystore
    /**
     * Gate so that onMessage asks for a local certificate at most once; start() and
     * resetLocalCertificate() set it back to true.
     */
    private var canRequestLocalCertificate = true

    /**
     * Replaces the AWS keystore with a fresh instance. If that instance reports a loaded keystore,
     * it is delivered through handleResponse. Otherwise a new certificate is requested and nothing
     * is delivered yet.
     */
    private fun initializeAwsCertificate() {
        if (Logger.isLoggable(4)) Logger.getInstance().log("MqttCertificateHandler:: initializeAwsCertificate")
        awsMqttKeystore = AwsMqttKeystore(context, mqttCertificateListener)
        if (Logger.isLoggable(4)) Logger.getInstance().log("MqttCertificateHandler:: awsMqttKeystore isCertificateReady: ${awsMqttKeystore.keyStoreLoaded}")
        if (!awsMqttKeystore.keyStoreLoaded) {
            requestAwsCertificate()
        } else {
            mqttCertificateListener.handleResponse(awsMqttKeystore)
        }
    }

    /**
     * An unloaded local keystore triggers no request here; that request comes from onMessage once
     * the capability check passes. A loaded one goes to handleEvent, not handleResponse.
     */
    private fun initializeLocalCertificate() {
        if (Logger.isLoggable(4)) Logger.getInstance().log("MqttCertificateHandler:: initializeLocalCertificate")
        localMqttKeystore = LocalMqttKeystore(context)
        if (Logger.isLoggable(4)) Logger.getInstance().log("MqttCertificateHandler:: localMqttKeystore isCertificateReady: ${localMqttKeystore.keyStoreLoaded}")
        if (localMqttKeystore.keyStoreLoaded) {
            mqttCertificateListener.handleEvent(localMqttKeystore)
        }
    }

    /**
     * Every bus message, of any type, first gets the chance to trigger the local request on a
     * supported device; only LocalMqttCertificate messages go further. Example: the first message
     * after start() with no local keystore clears the flag and sends the request, and later
     * messages skip it until resetLocalCertificate().
     */
    override fun onMessage(message: MqttMessage, topic: String) {
        val isCapable = Capabilities.checker.isSupported(this.context)
        if (isCapable) {
            if (canRequestLocalCertificate && !localMqttKeystore.keyStoreLoaded) {
                // Cleared before the request so that messages arriving while it is pending do not
                // send duplicates.
                canRequestLocalCertificate = false
                Logger.getInstance().log("MqttCertificateHandler:: Requesting new local certificate")
                localMqttKeystore.requestLocalCertificate()
            }
        }
        if (message is LocalMqttCertificate) {
            if (Logger.isLoggable(4)) Logger.getInstance().log("MqttCertificateHandler:: Receive mqtt message, localMqttCertificate")
            localMqttKeystore.createKeyStore(message.certificate, message.privateKey, message.ca)
            // Stored before initializeLocalCertificate because MqttClient.initialize reads
            // "gateway_ip" to build the non-AWS endpoint.
            setStringPref(this.context, "gateway_ip", message.ip)
            // Builds a fresh LocalMqttKeystore that replaces the field, and delivers it if it now
            // reports loaded.
            initializeLocalCertificate()
        }
    }

    /**
     * Clear the mqtt secrets
     */
    fun deleteKeystores() {
        // Each name in the "keystorePathList" preference is resolved under the app's files
        // directory and deleted if present; missing files are skipped and the stored list is left
        // as it is.
        val keystorePathList = getStringList(this.context, "keystorePathList", ArrayList())
        keystorePathList.forEach { path ->
            val keystore = File(this.context.filesDir, path)
            if (keystore.exists()) {
                keystore.delete()
                if (Logger.isLoggable(4)) Logger.getInstance().log("mqtt keystore deleted")
            }
        }
    }

    fun clearAwsKeystore() {
        // The isInitialized checks let both clear methods be called before start() without
        // throwing.
        if (::awsMqttKeystore.isInitialized)
            awsMqttKeystore.deleteKeyStore()
    }

    fun clearLocalKeystore() {
        if (::localMqttKeystore.isInitialized)
            localMqttKeystore.deleteKeyStore()
    }

    fun requestAwsCertificate() {
        if (Logger.isLoggable(4)) Logger.getInstance().log("MqttCertificateHandler:: Requesting new AWS IoT certificate")
        awsMqttKeystore.requestMqttCertificate()
    }

    fun resetLocalCertificate() {
        // Together with the next line, this makes the next bus message on a supported device
        // request a new local certificate; start() must have run first.
        canRequestLocalCertificate = true
        localMqttKeystore.keyStoreLoaded = false
    }

    /**
     * Register mqtt certificate bus
     */
    fun start() {
        // The local and then the AWS keystore are built before subscribing, so bus messages never
        // reach onMessage while localMqttKeystore is still uninitialized.
        Logger.getInstance().log("MqttCertificateHandler:: start")
        canRequestLocalCertificate = true
        initializeLocalCertificate()
        initializeAwsCertificate()
        MqttBus.getInstance(this.context).addSubscriber(this)
    }
}
