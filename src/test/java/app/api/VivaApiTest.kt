package app.api

import android.os.Looper
import backend.VivaBackend
import com.nordelia.viva.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** VivaApi through SafeApiRequest against the backend stand-in, with MainActivity's token. */
@RunWith(RobolectricTestRunner::class)
class VivaApiTest {
    private lateinit var backend: VivaBackend
    private lateinit var activity: MainActivity
    private val api = object : SafeApiRequest() {}

    @Before
    fun start() {
        backend = VivaBackend().start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun stop() = backend.stop()

    @Test
    fun callsWithTheTokenAndLogsOutWhenRefused() = runBlocking {
        activity.saveToken(backend.issueToken())
        assertEquals(backend.callerNumbers, api.apiRequest { VivaApi.create(backend.url()).getTwilioInfo("uid-1") }.callerNumbers)

        activity.saveToken("never-issued")
        try {
            api.apiRequest { VivaApi.create(backend.url()).getTwilioInfo("uid-1") }
            fail("a refused token must throw")
        } catch (e: ApiException) {
            assertEquals("{\"message\":\"Unauthorized\"}\n", e.message)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(activity.getToken())
    }

    @Test
    fun anotherErrorCodeThrowsWithoutLoggingOut() = runBlocking {
        val token = backend.issueToken()
        activity.saveToken(token)
        try {
            api.apiRequest { VivaApi.create(backend.url()).hasDeviceReceivedNewFw(com.nordelia.viva.ipc.IsA218UpgradingBody("no-camera")) }
            fail("a 404 must throw")
        } catch (e: ApiException) {
            assertEquals(token, activity.getToken())
        }
    }
}
