/*
 * Finds "_mqtt._tcp" DNS-SD services on the local network through NsdManager and resolves the one
 * whose serial equals the stored "gatewaySerial" preference. A successful resolve saves its host
 * address as the "gateway_ip" preference, calls WifiReceiver.refresh and notifies the listener.
 * The discoveryActive flag is set only by the platform's start and stop callbacks. The
 * restartRequested flag defers a restart until onDiscoveryStopped confirms the old run has ended.
 * A failed resolve of the matching gateway restarts discovery after 2000 ms, up to 10 times, and a
 * successful resolve resets that count.
 */
package app.mdns

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import logging.Logger2
import app.util.AppUtils as PreferenceUtils
import com.nordelia.viva.REST.WifiReceiver

class MDnsManager(val context: Context) {

    val nsdManager: NsdManager =
        context.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Filled by readSerial whenever a service carries attributes, and pruned by name in
     * onServiceLost.
     */
    private val foundServices = arrayListOf<NsdServiceInfo>()
    private val discoveryListener = object : NsdManager.DiscoveryListener {

        override fun onDiscoveryStarted(regType: String) {
            Logger2.getInstance().e("MDnsManager:: Service discovery started $regType")
            discoveryActive = true
        }

        override fun onServiceFound(service: NsdServiceInfo) {
            Logger2.getInstance().e("MDnsManager:: Service discovery success $service")
            val gatewaySerial = readSerial(service)
            val serial = PreferenceUtils.getPref(context, "gatewaySerial")
            // Each match gets a new ServiceResolveListener that carries the stored serial read at
            // this moment. The isNotEmpty check keeps a service without a readable serial from
            // matching.
            if (gatewaySerial.isNotEmpty() && gatewaySerial == serial) {
                nsdManager.resolveService(service, ServiceResolveListener(this@MDnsManager, serial))
            }
        }

        override fun onServiceLost(service: NsdServiceInfo) {
            Logger2.getInstance().e("MDnsManager:: service lost: $service")
            // Removes every entry with this name, including repeats added by earlier readSerial
            // calls.
            foundServices.removeAll { it.serviceName == service.serviceName }
        }

        override fun onDiscoveryStopped(serviceType: String) {
            Logger2.getInstance().e("MDnsManager:: Discovery stopped: $serviceType")
            discoveryActive = false
            // Second half of a restart: startDiscovery(true) only set the flag and stopped, so
            // discovery starts again here. It passes false so this new start cannot schedule
            // another stop.
            if (restartRequested){
                restartRequested = false
                startDiscovery(false)
            }
        }

        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            Logger2.getInstance().e("MDnsManager:: Discovery failed: Error code:$errorCode")
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            Logger2.getInstance().e("MDnsManager:: Discovery failed: Error code:$errorCode")
        }
    }

    var listener: NetworkListener? = null
    private var restartRequested = false
    private var discoveryActive = false
    private var resolveAttemptCount = 0

    /**
     * The parameter shadows the field, so this.restartRequested refers to the field. When
     * discovery is inactive the flag is ignored, and when it is active and the flag is false
     * nothing happens.
     */
    fun startDiscovery(restartRequested: Boolean) {
        try {
            if (!discoveryActive) {
                Logger2.getInstance().e("MDnsManager:: Discovery is starting")
                nsdManager.discoverServices("_mqtt._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener)
            } else {
                if (restartRequested) {
                    this.restartRequested = true
                    stopDiscovery()
                }
            }
        } catch (e: IllegalArgumentException) {
            Logger2.getInstance().e("MDnsManager:: $e")
            e.printStackTrace()
        } catch (e: Exception) {
            Logger2.getInstance().e("MDnsManager:: $e")
            e.printStackTrace()
        }
    }

    fun stopDiscovery() {
        // Guarded so stopServiceDiscovery is only called while the listener is known to be
        // running.
        if (discoveryActive) {
            Logger2.getInstance().e("MDnsManager:: Discovery is stopping")
            try {
                nsdManager.stopServiceDiscovery(discoveryListener)
            } catch (e: IllegalArgumentException) {
                Logger2.getInstance().e("MDnsManager:: $e")
                e.printStackTrace()
            } catch (e: Exception) {
                Logger2.getInstance().e("MDnsManager:: $e")
                e.printStackTrace()
            }
        }
    }

    /**
     * Compares against the serial captured when the resolve began, not the current preference.
     */
    private class ServiceResolveListener(private val manager: MDnsManager, private val serial: String) : NsdManager.ResolveListener {
        override fun onResolveFailed(service: NsdServiceInfo?, errorCode: Int) {
            Logger2.getInstance().e("MDnsManager:: fail to resolve service: ${service?.serviceName}, error code: $errorCode")
            service?.let {
                val gatewaySerial = manager.readSerial(service)
                // Restart discovery a limited number of times while the expected gateway fails to resolve
                if (manager.resolveAttemptCount < 10) {
                    if (gatewaySerial.isNotEmpty() && gatewaySerial == serial) {
                        manager.resolveAttemptCount++
                        Handler(Looper.getMainLooper()).postDelayed({
                            manager.startDiscovery(true)
                        }, 2000)
                    }
                }
            }
        }

        override fun onServiceResolved(service: NsdServiceInfo?) {
            Logger2.getInstance().e("MDnsManager:: ResolveListener success, host ${service?.host}, serviceName ${service?.serviceName}, attributes ${service?.attributes}, serviceType ${service?.serviceType}")
            service?.let {
                val gatewaySerial = manager.readSerial(service)
                Logger2.getInstance().e("MDnsManager:: ResolveListener gatewaySerial $gatewaySerial")
                if (gatewaySerial.isNotEmpty() && gatewaySerial == serial) {
                    val hostAddress = manager.hostAddressOf(service)
                    // An empty address skips the save and leaves resolveAttemptCount unchanged.
                    if (hostAddress.isNotEmpty()) {
                        manager.resolveAttemptCount = 0
                        Logger2.getInstance().e("MDnsManager:: ResolveListener hostAddress $hostAddress")
                        PreferenceUtils.setStringPref(manager.context, "gateway_ip", hostAddress)
                        WifiReceiver.refresh(manager.context)
                        manager.listener?.onLocalNetworkAvailable()
                    }
                }
            }
        }
    }

    private fun hostAddressOf(info: NsdServiceInfo): String {
        val host = info.host
        // Returns an empty string when the host or its address is missing, which callers treat as
        // no address.
        return if (host != null && host.hostAddress != null) host.hostAddress else ""
    }

    // Serial from the TXT record, otherwise the service name with ':' separators
    private fun readSerial(info: NsdServiceInfo): String {
        // Every call on a service with attributes appends it to foundServices, so the same service
        // can appear more than once.
        val attributes = info.attributes
        if (attributes != null) {
            foundServices.add(info)
            val serialBytes = attributes["serial"]
            if (serialBytes != null) {
                // The TXT value is decoded as UTF-8. A "serial" key with no value falls through to
                // the name-based serial.
                return String(serialBytes, Charsets.UTF_8)
            }
        }
        // For example, a service named "ab-cd-ef" yields "ab:cd:ef".
        return info.serviceName.replace("-", ":")
    }
}
