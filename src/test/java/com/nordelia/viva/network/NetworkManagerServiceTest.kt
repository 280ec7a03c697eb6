package com.nordelia.viva.network

import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.WebView
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** The connectivity watcher as MainActivity starts it. */
@RunWith(RobolectricTestRunner::class)
class NetworkManagerServiceTest {
    @Test
    fun tellsThePageWhenTheNetworkIsBackAndWatchesAgainInANewProcess() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val started = generateSequence { shadowOf(main).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(started.contains(NetworkManagerService::class.java.name))

        val first = Robolectric.buildService(NetworkManagerService::class.java).create().startCommand(0, 1)
        val connectivity = shadowOf(main.getSystemService(ConnectivityManager::class.java))
        connectivity.networkCallbacks.single().onAvailable(ShadowNetwork.newInstance(1))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            "javascript:if (window.sys) window.sys.fromApp('internetIsConnected')",
            shadowOf(main.findViewById<WebView>(R.id.webview)).lastEvaluatedJavascript
        )

        // the process dies without onDestroy; the next service still asks for the network
        Robolectric.buildService(NetworkManagerService::class.java).create().startCommand(0, 1)
        assertEquals(2, connectivity.networkCallbacks.size)
        first.destroy()
    }
}
