package app.mdns

/** Told when the gateway's local MQTT broker is found on the wifi. */
interface NetworkListener {
    fun onLocalNetworkAvailable()
}
