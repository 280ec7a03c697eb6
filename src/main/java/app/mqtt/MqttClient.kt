/*
 * Wraps a Paho MqttAndroidClient and reports connection outcomes and incoming messages to a
 * ClientController. initialize() must run first: it records the keystore and last-will topic and
 * picks the broker URI, which is the AWS endpoint for an AwsMqttKeystore or the stored gateway IP
 * on port 8883 for any other keystore. connect() then builds options from that keystore, starts an
 * asynchronous connect and installs the message callback. subscribe(), publish() and unsubscribe()
 * act on the same manager, and their results mostly arrive on Paho action callbacks. Many failure
 * paths call the controller's disconnect(), while publish errors and unsubscribe MqttExceptions
 * are only logged.
 */
package app.mqtt

import android.content.Context
import logging.Logger2 as Logger
import app.util.AppUtils.getConnectionType
import app.util.AppUtils.getPref
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import com.google.gson.Gson
import com.nordelia.viva.iot.awsiot.messages.LastWill
import com.nordelia.viva.iot.awsiot.messages.MqttMessage
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Arrays

/**
 * Wrap the actual mqtt client implementation
 * @param applicationContext App context
 * @param mqttListenerInterface Listener where disconnection and mqtt incoming messages are delivered
 */
class MqttClient(private val applicationContext: Context, private val mqttListenerInterface: ClientController) {

    /**
     * Created by initialize(); isInitialized() reports whether that has happened.
     */
    private lateinit var mqttManager: MqttAndroidClient
    private lateinit var mqttKeystore: KeyStoreHolder
    /**
     * Set in initialize() and passed there to the MqttAndroidClient constructor; it is not read
     * anywhere else.
     */
    private lateinit var endpointToUse: String
    private lateinit var lastWillTopic: String

    // The "mqtt.endpoint" setting points the client at another broker, such as one on this machine.
    private val awsEndpoint get() = getPref(applicationContext, "mqtt.endpoint").ifEmpty { "ssl://iot-endpoint.example:8883" }
    /**
     * Used for the last will and for every topic in subscribe(); publish() does not set a QoS on
     * its message.
     */
    private val qos = 1

    /**
     * Create mqtt connect options
     * @return mqtt connect options
     */
    private fun createConnectOptions(): MqttConnectOptions {
        // Reads mqttKeystore and lastWillTopic, so initialize() must come first. The will payload
        // is a LastWill serialized with Gson, with origin "client:" plus the keystore's client id.
        // It is sent non-retained at QoS 1 if the connection ends without a clean disconnect. Both
        // branches turn on automatic reconnect and differ in the socket factory built from the
        // keystore's KeyStore and in one extra option for non-AWS keystores.
        val options = MqttConnectOptions()
        // Paho maps the value 3 to MQTT 3.1.
        options.mqttVersion = 3
        // A persistent session lets the broker keep subscriptions and queued QoS 1 messages for
        // this client id across reconnects.
        options.isCleanSession = false
        // Value in seconds: 300 means a ping every five minutes on an idle link.
        options.keepAliveInterval = 300
        val lastWill: MqttMessage = LastWill()
        lastWill.origin = "client:${mqttKeystore.clientId}"
        options.setWill(lastWillTopic, Gson().toJson(lastWill).toByteArray(Charsets.UTF_8), qos, false)
        if (mqttKeystore is AwsMqttKeystore) {
            options.isAutomaticReconnect = true
            options.socketFactory = (getAwsSocketFactory(mqttKeystore.keyStore))
        } else {
            options.isAutomaticReconnect = true
            options.isHttpsHostnameVerificationEnabled = false
            options.socketFactory = (getVivaSocketFactory(mqttKeystore.keyStore))
        }
        return options
    }

    /**
     * Unregister mqtt activities and activities manager
     */
    private fun unregisterResources() {
        Logger.getInstance().log("MqttClient unregisterResources")
        mqttManager.unregisterResources()
    }

    /**
     * Connect to the mqtt broker
     */
    fun connect() {
        // Either a connection type of "none" or a client that has not been initialized blocks the
        // attempt, and both cases report disconnect() to the controller instead.
        val disconnected = getConnectionType(this.applicationContext) == "none"
        if (Logger.isLoggable(4)) Logger.getInstance().log("Try to connect with MQTT $mqttManager")
        if (isInitialized() && !disconnected) {
            Logger.getInstance().log("MqttClient keep going with  connection")
            val options = createConnectOptions()
            try {
                // connect() returns at once and the outcome arrives later on this listener, so
                // registerCallbacks() below runs before the connection is up.
                mqttManager.connect(options).setActionCallback(object : IMqttActionListener {
                    override fun onSuccess(asyncActionToken: IMqttToken) {
                        if (Logger.isLoggable(4)) Logger.getInstance().log("Mqtt Connected successfully")
                        mqttListenerInterface.stop()
                    }

                    override fun onFailure(asyncActionToken: IMqttToken, e: Throwable?) {
                        if (Logger.isLoggable(4)) Logger.getInstance().log("Error when connecting to Mqtt broker: $e")
                        e?.let {
                            val errorMessage = e.toString()
                            when {
                                // Failures are classified by exception text. A TLS handshake
                                // failure, an EOF with reason 32109 or a socket timeout hands the
                                // keystore to setListener. A refused connection with reason 32103
                                // calls reset(), and any other error calls disconnect(). Example:
                                // "MqttException (0) - java.net.SocketTimeoutException: ..." takes
                                // the first branch. A null throwable triggers no branch.
                                errorMessage.contains("MqttException (0) - javax.net.ssl.SSLHandshakeException")
                                        || errorMessage.contains("(32109) - java.io.EOFException")
                                        || errorMessage.contains("MqttException (0) - java.net.SocketTimeoutException") -> {
                                    mqttListenerInterface.setListener(mqttKeystore)
                                }
                                errorMessage.contains("(32103) - java.net.ConnectException") -> {
                                    mqttListenerInterface.reset()
                                }
                                else -> {
                                    mqttListenerInterface.disconnect()
                                }
                            }
                        }
                    }
                })
            } catch (e: MqttException) {
                // Covers exceptions thrown synchronously by connect(); registerCallbacks() still
                // runs afterwards.
                if (Logger.isLoggable(4)) Logger.getInstance().log("Exception when connecting to Mqtt broker: $e")
                mqttListenerInterface.disconnect()
            }
            // Installed on each connect() attempt, so arriving messages and connection loss reach
            // the controller.
            registerCallbacks()
        } else {
            mqttListenerInterface.disconnect()
            Logger.getInstance().log("MqttClient skip connection: client initialized ${isInitialized()}, " +
                    "internet down: $disconnected")
        }
    }

    /**
     * Disconnect mqtt connection
     * @param force, Boolean for forcing any ongoing mqtt MqttClient disconnect
     */
    fun disconnect(force: Boolean) {
        Logger.getInstance().log("MqttClient start disconnecting...")
        try {
            // With force, the manager is torn down at once without a broker disconnect and without
            // notifying the controller. Otherwise a disconnect is sent, and both of its outcomes
            // clean up the same way before calling the controller's disconnect().
            if (force) {
                unregisterResources()
                mqttManager.close()
            } else if (isInitialized()) {
                // A quiesce timeout of 0 ms means in-flight work is not waited for before
                // disconnecting.
                mqttManager.disconnect(0, this.applicationContext, object : IMqttActionListener {

                    override fun onSuccess(asyncActionToken: IMqttToken?) {
                        Logger.getInstance().log("Disconnected Mqtt succesfully")
                        unregisterResources()
                        mqttManager.close()
                        mqttListenerInterface.disconnect()
                    }

                    override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                        Logger.getInstance().log("Disconnecting Mqtt failed $exception")
                        unregisterResources()
                        mqttManager.close()
                        mqttListenerInterface.disconnect()
                    }
                })
                // Logged as soon as the request is issued, before either callback has run.
                if (Logger.isLoggable(4)) Logger.getInstance().log("Done Disconnecting Mqtt")
            } else {
                Logger.getInstance().log("Disconnecting Mqtt skipped because client not initialized")
                mqttListenerInterface.disconnect()
            }
        } catch (e: NullPointerException) {
            Logger.getInstance().log("Disconnecting Mqtt skipped because of NullPointerException $e")
            mqttListenerInterface.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
            mqttListenerInterface.disconnect()
        }
    }

    /**
     * Disconnect without forcing
     */
    fun disconnectSafely() {
        this.disconnect(false)
    }

    /**
     * Get current mqtt connection status
     * @return Boolean true if client is connected, false otherwise
     */
    val isConnected: Boolean get() {
        // False before initialize(), and an IllegalArgumentException from the manager is also
        // treated as not connected.
        if (!isInitialized())
            return false
        return try {
            mqttManager.isConnected
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    /**
     * True once the mqtt manager has been created
     */
    fun isInitialized(): Boolean {
        return ::mqttManager.isInitialized
    }

    /**
     * @param message Message string in MqttMessage format
     * @param topic Topic where is going to publish the message
     */
    fun publish(message: String, topic: String) {
        try {
            if (Logger.isLoggable(4)) Logger.getInstance().log("Try to publish message: $message")
            // The payload bytes are UTF-8. Publish errors are only logged and never reported to
            // the controller.
            val mqttMessage = org.eclipse.paho.client.mqttv3.MqttMessage(message.toByteArray(Charset.forName("UTF-8")))
            mqttManager.publish(topic, mqttMessage)
        } catch (e: UnsupportedEncodingException) {
            if (Logger.isLoggable(4)) Logger.getInstance().log("UnsupportedEncodingException when publishing: $e")
        } catch (e: MqttException) {
            if (Logger.isLoggable(4)) Logger.getInstance().log("MqttException when publishing: $e")
        }
    }

    /**
     * Initialize mqtt client
     */
    fun initialize(mqttKeystore: KeyStoreHolder, lastWillTopic: String) {
        this.lastWillTopic = lastWillTopic
        this.mqttKeystore = mqttKeystore
        this.endpointToUse = if (mqttKeystore is AwsMqttKeystore) awsEndpoint else "ssl://${getPref(this.applicationContext, "gateway_ip")}:8883"
        Logger.getInstance().log("MqttClient endpoint to use: ${this.endpointToUse}")
        Logger.getInstance().log("MqttClient clientId: ${mqttKeystore.clientId}")
        // Calling initialize() again replaces the manager, keystore and will topic that all later
        // calls use.
        this.mqttManager = MqttAndroidClient(this.applicationContext, endpointToUse, mqttKeystore.clientId)
    }

    /**
     * Subscribe to topic
     * @param topics Array of topics we are going to subscribe to
     */
    fun subscribe(topics: Array<String>) {
        // Every topic gets the same QoS, so the two arrays line up index by index; three topics
        // give [1, 1, 1].
        val qosPerTopic = IntArray(topics.size)
        for (i in qosPerTopic.indices) {
            qosPerTopic[i] = qos
        }
        try {
            if (Logger.isLoggable(4)) Logger.getInstance().log("Try to subscribe topic: ${Arrays.toString(topics)}")
            // An empty array or a client that is not connected sends nothing; these cases only log
            // and do not call the controller.
            if (topics.isNotEmpty()) {
                if (isConnected) {
                    mqttManager.subscribe(topics, qosPerTopic).setActionCallback(object : IMqttActionListener {
                        override fun onSuccess(asyncActionToken: IMqttToken) {
                            if (Logger.isLoggable(4)) Logger.getInstance().log("Successfully subscribed to topics: ${Arrays.toString(asyncActionToken.topics)}")
                            // The controller's start() runs only after the broker acknowledges the
                            // subscription.
                            this@MqttClient.mqttListenerInterface.start()
                        }

                        override fun onFailure(asyncActionToken: IMqttToken, exception: Throwable?) {
                            if (Logger.isLoggable(4)) Logger.getInstance().log("Failed subscription: $exception")
                            mqttListenerInterface.disconnect()
                        }
                    })
                } else {
                    if (Logger.isLoggable(4)) Logger.getInstance().log("MqttClient:: Unable to subscribe to topic because we are not connected")
                }
            } else {
                if (Logger.isLoggable(4)) Logger.getInstance().log("Unable to subscribe to topic")
            }
        } catch (e: MqttException) {
            // Synchronous subscribe failures also end in the controller's disconnect().
            if (Logger.isLoggable(4)) Logger.getInstance().log("Exception when subscribing to topic $topics: $e")
            mqttListenerInterface.disconnect()
        }
    }

    /**
     * Unsubscribe to topic
     * @param topics Array of topics to unsubscribe
     * @param skipCallback Boolean, can be true to skip the action listener, false to include it
     */
    fun unsubscribe(topics: Array<String>, skipCallback: Boolean, shouldDisconnect: Boolean = true, shouldReconnect: Boolean = true) {
        try {
            if (Logger.isLoggable(4)) Logger.getInstance().log("Mqtt Try to unsubscribe topic: $topics")
            // With skipCallback the request carries no listener, so configure() is never called.
            // Otherwise UnsubscribeCallback passes shouldDisconnect and shouldReconnect to
            // configure() on success and on failure alike. MqttException is only logged, while
            // NullPointerException and IllegalArgumentException call disconnect().
            if (skipCallback) {
                mqttManager.unsubscribe(topics)
            } else {
                mqttManager.unsubscribe(topics, this@MqttClient.applicationContext, UnsubscribeCallback(topics, this, shouldDisconnect, shouldReconnect))
            }
        } catch (e: MqttException) {
            if (Logger.isLoggable(4)) Logger.getInstance().log("Exception when unsubscribing to topic $topics: $e")
        } catch (e: NullPointerException) {
            if (Logger.isLoggable(4)) Logger.getInstance().log("NullPointerException when unsubscribing to topic $topics: $e")
            mqttListenerInterface.disconnect()
        } catch (e: IllegalArgumentException) {
            if (Logger.isLoggable(4)) Logger.getInstance().log("IllegalArgumentException when unsubscribing to topic $topics: $e")
            mqttListenerInterface.disconnect()
        }
    }

    /**
     * Listen to mqtt messages and connection status changes
     */
    private fun registerCallbacks() {
        // setCallback replaces any callback set by an earlier connect().
        mqttManager.setCallback(object : MqttCallback {
            override fun connectionLost(e: Throwable?) {
                try {
                    if (Logger.isLoggable(4)) Logger.getInstance().log("Connection Lost: $e")
                    // Any loss is reported as disconnect() whatever its cause; e may be null.
                    mqttListenerInterface.disconnect()
                } catch (e: Exception) {
                    if (Logger.isLoggable(4)) Logger.getInstance().log("Exception after loosing connections: $e")
                    mqttListenerInterface.disconnect()
                }
            }

            override fun messageArrived(topic: String, message: org.eclipse.paho.client.mqttv3.MqttMessage) {
                try {
                    // The payload is decoded as UTF-8 and passed with its topic to setCredentials.
                    // Exceptions are logged and swallowed so they do not propagate back into Paho.
                    mqttListenerInterface.setCredentials(String(message.payload, Charset.forName("UTF-8")), topic)
                } catch (e: Exception) {
                    if (Logger.isLoggable(4)) Logger.getInstance().log("Exception when receiving message: $e")
                }
            }

            override fun deliveryComplete(token: IMqttDeliveryToken) {
                if (Logger.isLoggable(4)) Logger.getInstance().log("Delivery complete")
            }
        })
    }

    /**
     * Carries the caller's flags through the asynchronous unsubscribe. Success and failure differ
     * only in the log line, so configure() is called either way. It reads the outer client's
     * private mqttListenerInterface, which a nested class may access.
     */
    internal class UnsubscribeCallback(private val topics: Array<out String>, private val client: MqttClient, private val shouldDisconnect: Boolean, private val shouldReconnect: Boolean) : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken?) {
            Logger.getInstance().log("MqttClient:: unsubscribed succesfully to topic $topics ...asyncActionToken: $asyncActionToken")
            client.mqttListenerInterface.configure(shouldDisconnect, shouldReconnect)
        }

        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
            Logger.getInstance().log("MqttClient:: Exception when unsubscribing to topic $topics...asyncActionToken: $asyncActionToken ...exception: $exception, shouldDisconnect: $shouldDisconnect, shouldReconnect $shouldReconnect")
            client.mqttListenerInterface.configure(shouldDisconnect, shouldReconnect)
        }
    }
}
