/*
 * Sticky Android service that watches for internet over Wi-Fi or cellular. onStartCommand
 * registers networkCallback once per instance. onAvailable runs a script in the WebView when the
 * connection is up and at least 5 seconds have passed since the last run, then stops the poll
 * thread. onLost clears the isMqttConnecting pref and starts a thread that refreshes MainActivity
 * every 3 seconds until the network returns. onDestroy removes the networkManagerStarted pref,
 * unregisters the callback and stops the thread.
 */
package com.nordelia.viva.network

import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.IBinder
import app.web.bridge.WebViewController
import com.nordelia.viva.MainActivity
import logging.Logger2
import app.util.AppUtils as VivaUtils

class NetworkManagerService : Service() {
    companion object {
        private const val TAG = "NetworkManagerService"
    }

    /**
     * Time in epoch milliseconds of the last script run. It starts at 0, so the first callback
     * always passes the 5-second check.
     */
    private var lastCallbackTime = 0L
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Requires the internet capability; either the Wi-Fi or the cellular transport satisfies the
     * request.
     */
    private val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
    private val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        @Synchronized
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            val now = System.currentTimeMillis()
            val connectionType = VivaUtils.getConnectionType(applicationContext)
            val isConnectionDown = connectionType == "none"
            val diff = now - lastCallbackTime
            Logger2.d().e("TEST onAvailable network... connection down: $isConnectionDown, diff $diff")
            // Debounce: with the last run at 10000 and a callback at 13000, diff is 3000, so the
            // call is skipped. The timestamp is updated only when the script runs, so skipped
            // calls do not extend the window.
            if (!isConnectionDown && WebViewController.getInstance() != null && diff > 5000) {
                WebViewController.getInstance()?.evaluateScript("('internetIsConnected')")
                lastCallbackTime = now
            } else {
                Logger2.d().e("TEST skip network available... diff: $diff, isConnectionDown: $isConnectionDown")
            }
            // The poller is stopped on every onAvailable, whether or not the script ran.
            destroyThread()
        }

        @Synchronized
        override fun onLost(network: Network) {
            super.onLost(network)
            Logger2.d().e("TEST network lost...")
            VivaUtils.setBoolPref(applicationContext, "isMqttConnecting", false)
            destroyThread()
            // ensureThreadStarted does nothing while thread is non-null, so the old thread is
            // cleared first to get a fresh one.
            ensureThreadStarted()
        }
    }

    private var thread: Thread? = null
    @Synchronized
    private fun destroyThread() {
        Logger2.d().e("$TAG:: destroyThread")
        try {
            thread?.let {
                it.interrupt()
                it.join()
                Logger2.d().e("$TAG:: thread destroyed")
            }
        } catch (e: InterruptedException) {
            Logger2.d().e("$TAG:: exception while destroying the thread ${e.localizedMessage}")
        } finally {
            thread = null
        }
    }

    //runs on the polling thread: calls MainActivity.getInstance2().refreshControlOnUiThread() every 3 seconds until interrupted
    private fun pollMainActivity() {
        while (!Thread.interrupted()) {
            MainActivity.getInstance2()?.refreshControlOnUiThread()

            try {
                Thread.sleep(3000)
            } catch (e: InterruptedException) {
                break
            }
        }
        Logger2.d().e("$TAG:: shutting down thread")
    }

    @Synchronized
    private fun ensureThreadStarted() {
        Logger2.d().e("$TAG:: startThread")
        if (thread == null) {
            thread = Thread { pollMainActivity() }
            thread?.start()
        }
    }

    @Synchronized
    override fun onDestroy() {
        super.onDestroy()
        VivaUtils.removePref(applicationContext, "networkManagerStarted")
        // The callback is unregistered only if onStartCommand registered it.
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        connectivityManager = null
        destroyThread()
    }

    @Synchronized
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger2.d().e("TEST onStartCommand")
        // Repeated start commands do not request the network again. The guard is this instance's
        // own request, so a new process (where onDestroy never ran) requests it anew.
        if (connectivityManager == null) {
            val cm = getSystemService(ConnectivityManager::class.java)!!
            connectivityManager = cm
            cm.requestNetwork(networkRequest, networkCallback)
        }
        VivaUtils.setBoolPref(applicationContext, "networkManagerStarted", true)
        // The system recreates the service after killing it and calls this again, possibly with a
        // null intent.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
