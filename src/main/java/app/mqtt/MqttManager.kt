/*
 * Manages a single MQTT client that can connect either to a broker on the local network, found
 * through mDNS discovery, or to an AWS broker, using keystores from MqttCertificateHandler. start2
 * starts the certificate handler and Wi-Fi discovery. The handler hands back keystores through
 * handleEvent and handleResponse, which call connect. connect throttles attempts and then rebuilds
 * the connection through unsubscribe or configure. configure prefers the local keystore when it is
 * loaded and the local service has been seen, falls back to AWS, and otherwise restarts the
 * certificate handler. The "isMqttConnecting" preference is the shared in-progress flag: it is set
 * when an attempt begins and cleared on each completion, error or skip path. Messages sent while
 * disconnected are held in pendingMessage until start() sends them.
 */
package app.mqtt

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.nordelia.viva.MainActivity
import com.nordelia.viva.REST.WifiReceiver
import com.nordelia.viva.control.ui.ControlFragment
import com.nordelia.viva.iot.awsiot.messages.MqttMessage
import com.nordelia.viva.iot.awsiot.messages.StringToMqttMessageConverter
import logging.Logger2
import app.mdns.MDnsManager
import app.mdns.NetworkListener
import app.util.ServiceHolder
import app.util.AppUtils as VivaUtils
import app.web.bridge.WebViewController

class MqttManager private constructor(private val context: Context) : ClientController,
    MessageHandler,
    NetworkListener {
    /**
     * Replaced with five topics by subscribeTopics() and emptied by configure. connect and stop2
     * unsubscribe whatever it holds.
     */
    private var subscribeTopics: ArrayList<String> = ArrayList()
    private lateinit var fallbackPublishTopic: String
    /**
     * Time when a broker connection was last started. A value of 0 lets connect skip its 5-second
     * throttle.
     */
    private var lastConnectTimestamp: Long = 0
    /**
     * Start of the 30-second window in onLocalNetworkAvailable. Resetting it to 0 lets the next
     * discovery event trigger a connect.
     */
    private var lastLocalServiceFoundTimestamp: Long = 0
    private lateinit var clientOutTopic: String
    private val gson = Gson()
    private lateinit var awsMqttKeystore: AwsMqttKeystore
    private lateinit var localMqttKeystore: LocalMqttKeystore
    private val certificateHandler = MqttCertificateHandler(context, this)
    private val wifiHelper = MDnsManager(context)
    private val mqttClient = MqttClient(context, this)
    /**
     * Set by resetAndGenerateCertificates. start2 reads it to reset state, and connect clears it
     * when it rebuilds an initialized client.
     */
    private var restartPending = false

    private val messageConverter = StringToMqttMessageConverter()

    /**
     * Holds only the latest unsent message, since each new one overwrites it. It is cleared once
     * sendMessage publishes.
     */
    private var pendingMessage: MqttMessage? = null
    private var useLocalBroker: Boolean = false
    /**
     * Set to true by mDNS discovery. Set to false on Wi-Fi loss, on a local certificate error and
     * on a restart. connect compares it with useLocalBroker to decide whether to switch brokers.
     */
    private var localServiceAvailable = false

    /**
     * Instances come only through this ServiceHolder, whose factory calls the private constructor
     * with the given Context.
     */
    companion object :
        ServiceHolder<MqttManager, Context>({
            MqttManager(it)
        })

    fun onWifiDisconnected() {
        localServiceAvailable = false
        Logger2.get().info("MqttManager:: wifi got disconnected")
    }

    fun onWifiReconnected() {
        // Resetting to 0 makes the next discovery callback fall inside the "more than 30 s"
        // branch.
        lastLocalServiceFoundTimestamp = 0L
        Logger2.get().info("MqttManager:: wifi reconnected")
    }

    /**
     * Kept in preferences, not in a field, so it is shared through storage and not tied to this
     * instance.
     */
    private fun isConnecting(): Boolean {
        return VivaUtils.getBoolPref(context, "isMqttConnecting", false)
    }

    fun isClientConnected(): Boolean = mqttClient.isConnected

    fun isUsingLocalBroker(): Boolean = useLocalBroker

    /**
     * connect() - starts the mqtt connection flow - certificate setup and then connection
     */
    private fun connect(retry: Boolean) {
        // A "none" connection type counts as no internet. The 5-second throttle works like this:
        // if the last attempt was 3000 ms ago, this call is skipped.
        val internetDown = VivaUtils.getConnectionType(context) == "none"
        val timeSinceLastConnect = System.currentTimeMillis() - lastConnectTimestamp
        Logger2.get().info("MqttManager:: connect, timeSinceLastConnectDiff $timeSinceLastConnect, connectionDown $internetDown, isConnecting ${isConnecting()}")

        // only connect if the last attempt is at least 5 seconds old, the internet is up and we are not trying to connect right now
        if (timeSinceLastConnect < 5 * 1000 || internetDown || isConnecting()) {
            // A retrying call schedules exactly one more attempt 2000 ms later on the main thread,
            // with retry=false, so it never repeats more than once.
            if (retry) {
                Handler(Looper.getMainLooper()).postDelayed({
                    Logger2.get().info("MqttManager:: retrying connection...")
                    connect(false)
                }, 2000)
            }
            Logger2.get().info("MqttManager:: skip connection. Is internet down: $internetDown, is connecting: ${isConnecting()}")
            return
        }
        Logger2.get().info("MqttManager:: SET isConnecting=true")
        setConnecting(true)

        if (mqttClient.isInitialized()) {
            // This is true when the local service availability no longer matches the broker in
            // use. For example, the local broker was found while the client is on AWS.
            val connectionStatusChanged = localServiceAvailable != useLocalBroker

            if (connectionStatusChanged
                || !mqttClient.isConnected || restartPending
            ) {
                //unsubscribe + reconnect
                restartPending = false
                Logger2.get().info("MqttManager:: topic list: $subscribeTopics")
                // When topics exist, the reconnect flags go to the client's unsubscribe instead of
                // calling configure directly. An existing connection is disconnected before
                // reconfiguring.
                if (subscribeTopics.isNotEmpty()) {
                    mqttClient.unsubscribe(subscribeTopics.toTypedArray(), skipCallback = false, shouldDisconnect = false, shouldReconnect = true)
                } else {
                    if (!mqttClient.isConnected) {
                        configure(shouldDisconnect = false, shouldReconnect = true)
                    } else {
                        configure(shouldDisconnect = true, shouldReconnect = true)
                    }
                }
            } else {
                // The client is connected, no switch is needed and no restart is pending, so the
                // in-progress flag is cleared without any work.
                setConnecting(false)
                Logger2.get().info("MqttManager:: skip connection. connectionStatusChanged: $connectionStatusChanged, client connected: ${mqttClient.isConnected}")
            }
        } else {
            configure(shouldDisconnect = false, shouldReconnect = true)
        }
    }

    /**
     * Creates a client using the created local keystore and connects to local mqtt broker
     */
    private fun connectLocalBroker() {
        if (Logger2.isLoggable(android.util.Log.INFO)) Logger2.get().info("MqttManager:: Start to connect on local mqtt broker")
        // Records the attempt time so connect throttles the next attempt. This requires
        // localMqttKeystore to be assigned, because it is lateinit. initTopics must run before
        // initialize, which takes fallbackPublishTopic.
        lastConnectTimestamp = System.currentTimeMillis()
        setConnecting(true)
        useLocalBroker = true
        initTopics(localMqttKeystore)
        mqttClient.initialize(localMqttKeystore, fallbackPublishTopic)
        mqttClient.connect()
    }

    /**
     * Creates a client using the created AWS keystore and connects to AWS mqtt broker
     */
    private fun connectAwsBroker() {
        if (Logger2.isLoggable(android.util.Log.INFO)) Logger2.get().info("MqttManager:: Start to connect on AWS mqtt broker")
        // Same sequence as the local path, but with the AWS keystore and useLocalBroker set to
        // false.
        lastConnectTimestamp = System.currentTimeMillis()
        setConnecting(true)
        useLocalBroker = false
        initTopics(awsMqttKeystore)
        mqttClient.initialize(awsMqttKeystore, fallbackPublishTopic)
        mqttClient.connect()
    }

    private fun setConnecting(connecting: Boolean) {
        VivaUtils.setBoolPref(context, "isMqttConnecting", connecting)
    }

    private fun publishMessage(message: MqttMessage, topic: String) {
        // When the client is not connected, the message is dropped without being queued.
        if (mqttClient.isConnected) {
            val messageJson = gson.toJson(message)
            mqttClient.publish(messageJson, topic)
        }
    }

    /**
     * Creates topics based on the gatewaySerial and clientId taken from the used keyStore
     * @param keyStoreHolder keystore that is used to connect to mqtt broker
     */
    private fun initTopics(keyStoreHolder: KeyStoreHolder) {
        // A "dev" web config of "1" selects the "gw-dev/" prefix. For example, serial "S1" and
        // client "u1:g7" give "gw/S1/in" and "gw/S1/client/u1:g7/out". This reads gatewaySerial,
        // which is set only when the keystore loaded.
        val prefix =
            if ((MainActivity.getInstance2().getWebConfig(context, "dev")) == "1")
                "gw-dev/"
            else
                "gw/"
        fallbackPublishTopic = "$prefix${keyStoreHolder.gatewaySerial}/in"
        clientOutTopic = "$prefix${keyStoreHolder.gatewaySerial}/client/${keyStoreHolder.clientId}/out"
    }

    /**
     * Start the mqtt connection flow - certificate setup and then connection is initiated
     */
    fun start2() {
        Logger2.get().info("MqttManager:: start")
        // A pending restart marks both keystores as not loaded, so configure cannot reuse them. It
        // also zeroes the throttle and forgets the local service. The certificate flow restarts
        // only once a gateway id is stored.
        if (restartPending) {
            lastConnectTimestamp = 0
            if (this::localMqttKeystore.isInitialized) localMqttKeystore.keyStoreLoaded = false
            if (this::awsMqttKeystore.isInitialized) awsMqttKeystore.keyStoreLoaded = false
            Logger2.get().info("MqttManager:: set localNetworkAvailable to false")
            localServiceAvailable = false

            val gatewayId = VivaUtils.getPref(context, "GatewayId")
            if (gatewayId.isNotEmpty()) {
                lastLocalServiceFoundTimestamp = 0L
                updateWifiState(true)
                certificateHandler.start()
            } else {
                Logger2.get().info("MqttManager:: gateway switch still not complete. We need to receive new gatewayId and gatewaySerial")
            }
        } else {
            Logger2.get().info("MqttManager:: localNetworkAvailable $localServiceAvailable, useLocalConnection: $useLocalBroker ")
            // The client is kept when it is connected and either no local service is known or it
            // already uses the local broker. So a running AWS connection is rebuilt only after the
            // local broker is discovered.
            if (mqttClient.isConnected && (!localServiceAvailable || useLocalBroker)) {
                Logger2.get().info("MqttManager:: Skip mqtt connection, already connected")
            } else {
                certificateHandler.start()
            }
        }
        // Runs on both branches, so after a restart discovery is started once with true and then
        // again with false.
        updateWifiState(false)
        Logger2.get().info("MQttClient instance $mqttClient")
    }

    fun stop2() {
        Logger2.get().info("stopping mqtt connection")
        if (mqttClient.isInitialized()) {
            val topicsArray = subscribeTopics.toTypedArray()
            // skipCallback=true is passed here, unlike in connect. After this the client is
            // disconnected, and the keystores are marked unloaded so no reconnect happens until
            // new ones arrive.
            mqttClient.unsubscribe(topicsArray, skipCallback = true, shouldDisconnect = false, shouldReconnect = true)
            mqttClient.disconnectSafely()
        }
        if (this::localMqttKeystore.isInitialized) localMqttKeystore.keyStoreLoaded = false
        if (this::awsMqttKeystore.isInitialized) awsMqttKeystore.keyStoreLoaded = false
        setConnecting(false)
    }

    /**
     * Entry point for messages from the App.
     */
    fun sendMessage(message: MqttMessage) {
        // When connected but topics are not yet set, neither branch runs and the message is
        // neither sent nor kept.
        if (this::fallbackPublishTopic.isInitialized &&  mqttClient.isConnected) {
            publishMessage(message, fallbackPublishTopic)
            pendingMessage = null
        } else if (!mqttClient.isConnected){
            connect(false)
            pendingMessage = message
        }
    }

    fun sendCallbackMessage(jsCallback: String, message: MqttMessage) {
        // While disconnected, the JavaScript callback gets an empty string immediately and the
        // message is queued. While connected, the callback is registered with MqttBus before the
        // message is sent.
        if (!mqttClient.isConnected) {
            WebViewController.getInstance().runJavascriptCallback(jsCallback, "")
            connect(false)
            pendingMessage = message
        } else {
            MqttBus.getInstance(context).addCallback(jsCallback, message)
            sendMessage(message)
        }
    }

    override fun reset() {
        // Clears the in-progress flag and reconnects only through AWS, and only when its keystore
        // is loaded. Otherwise nothing follows.
        setConnecting(false)
        if (this::awsMqttKeystore.isInitialized && awsMqttKeystore.keyStoreLoaded) {
            connectAwsBroker()
        }
    }

    override fun configure(shouldDisconnect: Boolean, shouldReconnect: Boolean) {
        Logger2.get().info("MqttManager:: unsubscribed callback, shouldDisconnect: $shouldDisconnect, shouldReconnect: $shouldReconnect")
        // Topics are emptied here and rebuilt by subscribeTopics() in stop(). Local has priority
        // only if its keystore is loaded and the service was discovered, and AWS is used next. If
        // neither keystore is ready, the certificate handler is restarted and the in-progress flag
        // is cleared.
        subscribeTopics.clear()
        if (shouldDisconnect) mqttClient.disconnectSafely()
        if (!shouldReconnect) {
            setConnecting(false)
            return
        } else {
            if (this::localMqttKeystore.isInitialized && localMqttKeystore.keyStoreLoaded && localServiceAvailable) {
                connectLocalBroker()
            } else if (this::awsMqttKeystore.isInitialized && awsMqttKeystore.keyStoreLoaded) {
                connectAwsBroker()
            } else {
                certificateHandler.start()
                setConnecting(false)
            }
        }
    }

    private fun subscribeTopics(keyStoreHolder: KeyStoreHolder) {
        val prefix =
            if ((MainActivity.getInstance2().getWebConfig(context, "dev")) == "1")
                "gw-dev/"
            else
                "gw/"
        // Builds five topics under the gateway serial. This uses the raw "User ID" preference, not
        // clientId. "+" is the MQTT single-level wildcard, matching any client's out topic. For
        // example, "gw/S1/client/u1/in".
        subscribeTopics = arrayListOf(
            "${prefix}${keyStoreHolder.gatewaySerial}/gateway/out",
            "${prefix}${keyStoreHolder.gatewaySerial}/server/out",
            "${prefix}${keyStoreHolder.gatewaySerial}/client/${
                VivaUtils.getPref(
                    context,
                    "User ID"
                )
            }/in",
            "${prefix}${keyStoreHolder.gatewaySerial}/client/+/out",
            "${prefix}${keyStoreHolder.gatewaySerial}/out"
        )
        Logger2.get().info("MqttManager:: subscribeTopics")
    }

    override fun stop() {
        // Picks the keystore for the broker in use, so that keystore must already be assigned. The
        // in-progress flag is cleared after subscribing.
        if (useLocalBroker) {
            if (Logger2.isLoggable(android.util.Log.INFO)) Logger2.get().info("MqttManager:: Connected with local broker")
            subscribeTopics(localMqttKeystore)
        } else {
            if (Logger2.isLoggable(android.util.Log.INFO)) Logger2.get().info("MqttManager:: Connected with AWS cloud broker")
            subscribeTopics(awsMqttKeystore)
        }
        if (subscribeTopics.isNotEmpty()) {
            Logger2.get().info("MqttManager:: start subscribing")
            mqttClient.subscribe(subscribeTopics.toTypedArray())
        } else {
            Logger2.get().info("MqttManager:: subscribeTopics is empty")
        }
        setConnecting(false)
    }

    override fun handleEvent(keystore: LocalMqttKeystore) {
        // Stores the delivered local keystore and tries to connect once without retry, so the
        // 5-second throttle can drop this attempt.
        this.localMqttKeystore = keystore
        connect(false)
    }

    override fun disconnect() {
        setConnecting(false)
    }

    override fun start() {
        // Re-sends the queued message, and sendMessage clears it once published. It then refreshes
        // device states and the control UI.
        val message = pendingMessage
        if (message != null) {
            Logger2.get().info("MqttManager:: sending latest message $pendingMessage")
            sendMessage(message)
        }

        ControlFragment.instance.fetchStatesWithDevices()

        MainActivity.getInstance2()?.
            refreshControlOnUiThread()
    }

    override fun onLocalNetworkAvailable() {
        //Check if last seen serviceInfo is happen before 30 seconds
        localServiceAvailable = true
        Logger2.get().info("MqttManager:: localNetwork is available from mDns discovery")
        val currentTimestamp = System.currentTimeMillis()

        // Two cases. On Wi-Fi, if more than 30 s have passed since the last accepted discovery, a
        // connect with retry is started with the throttle bypassed, but only if the local keystore
        // is loaded. Otherwise a disconnected client restarts the certificate flow. For example, a
        // discovery 10 s after the last one while disconnected restarts the flow.
        if ((WifiReceiver.isWifiConnected(context)) && currentTimestamp - lastLocalServiceFoundTimestamp > 30_000) {
            lastLocalServiceFoundTimestamp = System.currentTimeMillis()

            if (this::localMqttKeystore.isInitialized && localMqttKeystore.keyStoreLoaded) {
                Logger2.get().info("MqttManager:: start connection after localNetworkAvailable received from mDns discovery")
                lastConnectTimestamp = 0L
                connect(true)
            }
        } else if (!isClientConnected()){
            Logger2.get().info("MqttManager:: restart the certificate handler flow from mDns discovery")
            certificateHandler.start()
        } else {
            Logger2.get().info("MqttManager:: skip currentTimestamp $currentTimestamp, lastLocalServiceFoundTimestamp $lastLocalServiceFoundTimestamp")
        }

    }

    fun reset2() {
        // Full teardown: unsubscribe and disconnect, delete stored keystores, zero the throttle
        // and stop discovery.
        stop2()
        subscribeTopics.clear()
        certificateHandler.deleteKeystores()
        lastConnectTimestamp = 0L
        wifiHelper.stopDiscovery()
    }

    /**
     * Makes the next start reset the keystore state and restart the certificate flow
     */
    fun resetAndGenerateCertificates() {
        restartPending = true
    }

    private fun updateWifiState(update: Boolean) {
        // only if connected to wifi
        if (WifiReceiver.isWifiConnected(context)) {
            wifiHelper.listener = this
            wifiHelper.startDiscovery(update)
        }
    }

    override fun handleResponse(keystore: AwsMqttKeystore) {
        // Stores the AWS keystore and tries one connect without retry, which the throttle may
        // skip.
        this.awsMqttKeystore = keystore
        connect(false)
    }

    override fun setListener(keystore: KeyStoreHolder) {
        setConnecting(false)
        if (Logger2.isLoggable(android.util.Log.INFO)) Logger2.get().info("MqttManager:: certificate error")
        // A failing keystore is cleared and requested again, and the other broker is tried if its
        // keystore was assigned. A local failure also forgets the local service, so configure will
        // not choose it again.
        when(keystore) {
            is AwsMqttKeystore -> {
                if (Logger2.isLoggable(android.util.Log.INFO)) Logger2.get().info("MqttManager:: aws certificate error")
                certificateHandler.clearAwsKeystore()
                certificateHandler.requestAwsCertificate()
                if (localServiceAvailable && this::localMqttKeystore.isInitialized) {
                    connectLocalBroker()
                }
            }
            is LocalMqttKeystore -> {
                localServiceAvailable = false
                if (Logger2.isLoggable(android.util.Log.INFO)) Logger2.get().info("MqttManager:: local certificate error")
                certificateHandler.clearLocalKeystore()
                certificateHandler.resetLocalCertificate()
                if (this::awsMqttKeystore.isInitialized) {
                    connectAwsBroker()
                }
            }
        }
    }

    override fun setCredentials(message: String, topic: String) {
        // dispatch the received message to MqttBus
        val mqttMessage = messageConverter.convert(message) ?: return
        MqttBus.getInstance(context).dispatch(mqttMessage, topic)
    }
}
