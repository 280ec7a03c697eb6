package app.mqtt

import com.nordelia.viva.iot.awsiot.messages.MqttMessage

/** What MqttClient reports to the manager that drives it. */
interface ClientController {
    /** Connected: subscribe. */
    fun start()
    /** Subscribed, or the connection is over. */
    fun stop()
    /** The broker refused the connection: start over. */
    fun reset()
    fun disconnect()
    fun configure(shouldDisconnect: Boolean, shouldReconnect: Boolean)
    /** The TLS handshake or the certificate failed with this keystore. */
    fun setListener(keystore: KeyStoreHolder)
    /** A message arrived on a topic. */
    fun setCredentials(message: String, topic: String)
}

/** Receives the keystores once their certificates are in place. */
interface MessageHandler {
    fun handleResponse(keystore: AwsMqttKeystore)
    fun handleEvent(keystore: LocalMqttKeystore)
}

/** A subscriber of MqttBus: each message that arrives, with its topic. */
interface MqttMessageListener {
    fun onMessage(message: MqttMessage, topic: String)
}
