package com.nordelia.viva.fcm

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import app.util.AppUtils
import backend.RunningApp.waitFor
import backend.VivaBackend
import com.android.volley.RequestQueue
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import com.nordelia.viva.models.GatewayLocations
import rest.AppInfoCommand
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rest.RequestManager
import java.util.concurrent.atomic.AtomicInteger

/** Push messages handed to the service as Firebase would hand them. */
@RunWith(RobolectricTestRunner::class)
class VivaFcmListenerServiceTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var backend: VivaBackend

    @Before
    fun start() {
        backend = VivaBackend().start()
        AppUtils.setStringPref(context, "endpoint.api", backend.url())
        AppUtils.setAppToken(context, backend.issueToken())
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun anAlertIsReceiptedAndShownAndANewTokenIsSent() {
        // a command's answer cancels every request still queued: the receipt is answered before the token goes
        val finished = AtomicInteger()
        RequestManager.getInstance(context).requestQueue.addRequestEventListener { _, event ->
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.incrementAndGet()
        }
        val service = Robolectric.buildService(VivaFcmListenerService::class.java).create().get()
        service.onMessageReceived(
            RemoteMessage.Builder("app").addData("alert", "Front door opened").addData("userNotificationId", "n-7").build()
        )
        waitFor { backend.reports["app/receipt"] != null && finished.get() == 1 }
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("Front door opened", notifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        service.onNewToken("fcm-token-2")
        waitFor { backend.reports["app/push/update_token"] != null }
        assertEquals("fcm-token-2", AppUtils.getPref(context, "FcmToken"))
    }

    @Test
    fun thePresenceCheckStoresTheGatewaysLocations() {
        // as the location service and the wifi receiver run it
        AppInfoCommand(context).execute()
        waitFor { GatewayLocations.load(context).getGeofences().isNotEmpty() }
        val position = backend.gatewayLocations.getValue(backend.gatewayId)
        for (fence in GatewayLocations.load(context).getGeofences()) {
            assertEquals(position[0], fence.latitude, 1e-6)
            assertEquals(position[1], fence.longitude, 1e-6)
        }
    }
}
