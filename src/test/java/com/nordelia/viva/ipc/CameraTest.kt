package com.nordelia.viva.ipc

import android.app.job.JobScheduler
import android.util.Base64
import android.view.View
import android.webkit.WebView
import app.util.AppUtils
import app.web.bridge.WebViewController
import backend.RunningApp
import backend.RunningApp.idle
import backend.RunningApp.texts
import backend.RunningApp.waitFor
import com.nordelia.viva.wizard.ipcamera.IPCAssociationActivity
import com.nordelia.viva.wizard.ipcamera.fragment.*
import backend.VivaBackend
import camera.IpCamera
import com.google.gson.JsonObject
import com.nordelia.viva.MainActivity
import com.nordelia.viva.R
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The A218 camera's jobs from the page: live view, unbind and snapshot upload, against the camera and its cloud on this machine. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class CameraTest {
    private lateinit var backend: VivaBackend
    private lateinit var camera: IpCamera
    private lateinit var main: MainActivity
    private lateinit var token: String

    @Before
    fun start() {
        backend = VivaBackend().start()
        camera = IpCamera(backend.url(), "cam42", "p2p-secret").start()
        camera.networks["home"] = "home-pass"
        System.setProperty("ipc.lan", camera.address())
        main = RunningApp.start(backend)
        backend.addCustomer("ann@example.test", "s3cret!", "+4740000000")
        token = backend.issueToken("ann@example.test")
        main.saveToken(token)
        AppUtils.setStringPref(main, "CustomerId", "customer-1")
        AppUtils.setStringPref(main, "lds.cloud.endpoint.api", backend.url())
    }

    @After
    fun stop() {
        System.clearProperty("ipc.lan")
        camera.stop()
        backend.stop()
    }

    /** The camera bound to the customer as its own bind does it, with a cloud session of the app's token: its object as the backend keeps it. */
    private fun bound(lan: IpCamera = camera): JsonObject {
        val http = OkHttpClient()
        val json = MediaType.get("application/json")
        val session = http.newCall(Request.Builder().url(backend.url() + "ipc/login")
            .post(RequestBody.create(json, "{\"token\":\"$token\",\"customerId\":\"customer-1\"}")).build()).execute().body()!!.string()
        val userId = com.google.gson.JsonParser.parseString(session).asJsonObject["session"].asString
        http.newCall(Request.Builder().url("http://${lan.address()}/bind")
            .post(RequestBody.create(json, "{\"ssid\":\"home\",\"password\":\"home-pass\",\"userId\":\"$userId\"}")).build()).execute().close()
        return backend.cameras.values.last()
    }

    /** The system's parameters for a job, as JobScheduler hands them to its service. */
    private fun jobParameters(extras: android.os.PersistableBundle) = android.app.job.JobParameters::class.java.declaredConstructors.maxByOrNull { it.parameterCount }!!.let { constructor ->
        val defaults = constructor.parameterTypes.map { if (it == Int::class.javaPrimitiveType) 0 else if (it == Boolean::class.javaPrimitiveType) false else null }
        (constructor.newInstance(*defaults.toTypedArray()) as android.app.job.JobParameters).also { org.robolectric.util.ReflectionHelpers.setField(it, "extras", extras) }
    }

    /** The routine job that the app's start schedules, as Android runs it, with two cameras behind. */
    @Test
    fun theOtaJobSendsTheLatestFirmwareToCamerasThatLackIt() {
        val second = IpCamera(backend.url(), "cam43", "p2p-other").start()
        second.networks["home"] = "home-pass"
        System.setProperty("ipc.lan", camera.address() + "," + second.address())
        bound()
        bound(second)
        backend.firmwareVersion = "2.0.1"
        val job = shadowOf(main.getSystemService(android.app.job.JobScheduler::class.java)).getPendingJob(OtaService.JOB_ID)!!
        assertEquals(OtaService::class.java.name, job.service.className)
        val ota = Robolectric.buildService(OtaService::class.java).create().get()
        ota.onStartJob(jobParameters(job.extras))
        waitFor { shadowOf(ota).isJobFinished }
        second.stop()
        assertEquals(listOf("2.0.1", "2.0.1"), listOf(camera.firmware, second.firmware))
        assertEquals("A218 firmware 2.0.1".length.toLong(), camera.firmwareSize)
        // the cameras reported it, so a second run has nothing to send
        assertEquals("2.0.1", backend.cameras.values.first().getAsJsonObject("extraProperties")["fwVersion"].asString)
        camera.firmware = "1.0.0"
        val again = Robolectric.buildService(OtaService::class.java).create().get()
        again.onStartJob(jobParameters(android.os.PersistableBundle()))
        waitFor { shadowOf(again).isJobFinished }
        assertEquals("1.0.0", camera.firmware)
    }

    /** The wizard from the page to its registration step, the home network picked with the password given; the wizard. */
    private fun wizardRegistering(password: String): IPCAssociationActivity {
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://showGarnorexIPCameraAssociationFlow('cb')")
        val wizard = Robolectric.buildActivity(IPCAssociationActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val next = { wizard.findViewById<View>(R.id.btnNext).performClick(); idle() }
        val at = { step: Class<*> -> waitFor { wizard.supportFragmentManager.fragments.any { step.isInstance(it) } } }
        // the intro, then the camera cloud's session for the app's customer
        while (wizard.supportFragmentManager.fragments.none { it is IPCLoginFragment }) next()
        next()
        shows(wizard, R.string.ipcstep_login_success_desc)
        next()
        at(IPCPowerFragment::class.java)
        next()
        // the camera is searched for on the LAN and found
        at(IPCConnectFragment::class.java)
        next()
        next()
        // the networks that the camera sees; the home network is picked and its password given
        at(IPCWifiFragment::class.java)
        RunningApp.row(wizard.window.decorView, 0).performClick()
        idle()
        wizard.findViewById<android.widget.EditText>(R.id.etPassword).setText(password)
        next()
        at(IPCRegistrationFragment::class.java)
        return wizard
    }

    private fun shows(wizard: IPCAssociationActivity, text: Int) = waitFor(3000) { texts(wizard.window.decorView).contains(wizard.getString(text)) }

    @Test
    fun theWizardBindsTheCameraOnTheHomeNetworkAndHandsItToThePage() {
        val wizard = wizardRegistering("home-pass")
        // the camera joins it and registers with its cloud, the backend lists it, and its on-screen display goes off
        shows(wizard, R.string.ipcstep_reg_success_desc)
        assertEquals("home", camera.joined)
        assertFalse(camera.osd)
        wizard.findViewById<View>(R.id.btnNext).performClick()
        idle()
        val setup = Regex("'setupIpcDevice', '([^']*)'").find(shadowOf(main.findViewById<WebView>(R.id.webview)).lastEvaluatedJavascript)!!
        assertEquals("camera-cam42", com.google.gson.JsonParser.parseString(String(Base64.decode(setup.groupValues[1], 0))).asJsonObject["id"].asString)
    }

    /** A home network the camera cannot join (a wrong password) fails the registration, and no camera is bound. */
    @Test
    fun aCameraThatCannotJoinTheNetworkFailsTheRegistration() {
        val wizard = wizardRegistering("guess-pass")
        shows(wizard, R.string.ipcstep_reg_failure_desc)
        assertEquals(null, camera.joined)
        assertTrue(backend.cameras.isEmpty())
    }

    /** In landscape the picture fills the display (whose size is in pixels); a second video while it plays keeps its surface. */
    @Test
    @Config(qualifiers = "w800dp-h400dp-land-xhdpi")
    fun inLandscapeTheLiveViewFillsTheDisplayAndANextVideoKeepsItsSurface() {
        val source = "A218:" + Base64.encodeToString(bound().toString().toByteArray(), Base64.NO_WRAP)
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://playVideo('cb','$source','0','40','320','180')")
        val holder = main.findViewById<android.widget.RelativeLayout>(R.id.videoplayer_holder)
        waitFor { holder.childCount == 1 }
        val display = android.graphics.Point().also { main.windowManager.defaultDisplay.getSize(it) }
        assertEquals(display.x, holder.getChildAt(0).layoutParams.width)
        val first = holder.getChildAt(0)
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://playVideo('cb','$source','0','40','320','180')")
        Thread.sleep(300)
        idle()
        assertTrue(holder.childCount == 1 && holder.getChildAt(0) !== first)
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://stopVideo('cb')")
        waitFor { holder.childCount == 0 && !IPCRepository.instance().videoLoop }
        // the streams' last requests end before the camera goes
        Thread.sleep(500)
    }

    /** The phone turned during a live view: the same screen and stream, the picture filling the display in landscape and back in its place in portrait. */
    @Test
    fun aLiveViewTurnsWithThePhone() {
        // a phone's screen is held in portrait until a video plays, and again after it
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
        val source = "A218:" + Base64.encodeToString(bound().toString().toByteArray(), Base64.NO_WRAP)
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://playVideo('cb','$source','0','40','320','180')")
        val holder = main.findViewById<android.widget.RelativeLayout>(R.id.videoplayer_holder)
        waitFor { holder.childCount == 1 }
        val surface = holder.getChildAt(0)
        waitFor { main.requestedOrientation == android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR }
        org.robolectric.RuntimeEnvironment.setQualifiers("+land")
        RunningApp.screen.configurationChange()
        assertTrue(RunningApp.screen.get() === main && holder.getChildAt(0) === surface)
        val display = android.graphics.Point().also { main.windowManager.defaultDisplay.getSize(it) }
        assertTrue(display.x > display.y)
        assertEquals(display.x to display.y, surface.layoutParams.width to surface.layoutParams.height)
        org.robolectric.RuntimeEnvironment.setQualifiers("+port")
        RunningApp.screen.configurationChange()
        val density = main.resources.displayMetrics.density
        assertEquals(Math.round(320 * density) to Math.round(180 * density), surface.layoutParams.width to surface.layoutParams.height)
        waitFor { holder.childCount == 1 && IPCRepository.instance().videoLoop }
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://stopVideo('cb')")
        waitFor { holder.childCount == 0 && !IPCRepository.instance().videoLoop }
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.requestedOrientation)
        Thread.sleep(500)
    }

    @Test
    fun liveViewShowsTheCamerasFramesUntilThePageStopsIt() {
        // what the camera's sound writes to the speaker
        val sound = java.util.Collections.synchronizedList(mutableListOf<android.media.AudioFormat>())
        org.robolectric.shadows.ShadowAudioTrack.addAudioDataListener { _, _, format -> sound.add(format) }
        val source = "A218:" + Base64.encodeToString(bound().toString().toByteArray(), Base64.NO_WRAP)
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://playVideo('cb','$source','0','40','320','180')")
        val holder = main.findViewById<android.widget.RelativeLayout>(R.id.videoplayer_holder)
        waitFor { holder.childCount == 1 }
        val surface = holder.getChildAt(0) as WlGLSurfaceView
        // the P2P password comes from the backend, the stream's frames reach the renderer and the surface shows
        val render = WlGLSurfaceView::class.java.getDeclaredField("wlRender").apply { isAccessible = true }.get(surface) as WlRender
        waitFor { render.frameSize == camera.width to camera.height }
        waitFor { surface.visibility == View.VISIBLE }
        assertTrue(IPCRepository.instance().videoLoop)
        waitFor { sound.isNotEmpty() }
        assertEquals(8000, sound[0].sampleRate)

        WebViewController.getInstance().shouldStartLoadWithRequest("viva://stopVideo('cb')")
        waitFor { holder.childCount == 0 }
        assertFalse(IPCRepository.instance().videoLoop)
    }

    /** A camera that its P2P id does not find on the network: the live view reports the error to the page and closes. */
    @Test
    fun aCameraThatCannotBeReachedReportsAnErrorToThePage() {
        val camera = bound()
        camera.getAsJsonObject("extraProperties").addProperty("p2pId", "P2P-other")
        val source = "A218:" + Base64.encodeToString(camera.toString().toByteArray(), Base64.NO_WRAP)
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://playVideo('cb','$source','0','40','320','180')")
        val web = shadowOf(main.findViewById<WebView>(R.id.webview))
        waitFor(1000) { web.lastEvaluatedJavascript.contains("video.stop") }
        waitFor { main.findViewById<android.widget.RelativeLayout>(R.id.videoplayer_holder).childCount == 0 }
    }

    @Test
    fun unbindRemovesTheCameraFromTheCustomer() {
        val camera = bound()
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://removeIpc('done','$camera')")
        waitFor { backend.cameras.isEmpty() }
    }

    @Test
    fun aSnapshotIsUploadedOnceAndThePageRefreshesIt() {
        val camera = bound()
        val id = camera["id"].asString
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://uploadLdsSnapshot('cb','$camera')")
        val scheduler = main.getSystemService(JobScheduler::class.java)
        val job = scheduler.getPendingJob(SnapshotUploaderService.JOB_ID)!!
        Robolectric.buildService(SnapshotUploaderService::class.java).create().get().onStartJob(jobParameters(job.extras))
        waitFor { backend.snapshots.containsKey(id) }
        assertTrue(Base64.decode(backend.snapshots[id], 0).let { it[0] == 0xFF.toByte() && it[1] == 0xD8.toByte() })
        waitFor { shadowOf(main.findViewById<WebView>(R.id.webview)).lastEvaluatedJavascript.contains("('refreshIpcSnap', '$id')") }
        // within the back-off no second upload is scheduled
        scheduler.cancelAll()
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://uploadLdsSnapshot('cb','$camera')")
        assertTrue(scheduler.allPendingJobs.isEmpty())
    }
}
