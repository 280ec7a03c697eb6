package com.nordelia.viva.ipc

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.util.Base64
import app.api.SafeApiRequest
import app.api.VivaApi
import app.util.AppCoroutines
import app.util.AppUtils
import com.garnorex.ipcsdk.FrameObj
import com.garnorex.ipcsdk.IpcSDKManager
import com.garnorex.ipcsdk.PictureObj
import com.google.gson.Gson
import com.nordelia.viva.MainActivity
import com.nordelia.viva.getLambdaEndpointApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import logging.Logger2
import java.util.Date

private const val IPC_PREFS = "IPC_PREFS"
private const val IPC_SESSION_ID = "sessionId"
private const val IPC_SNAPS = "IPC_SNAPS"

private const val RETRIES = 3
private const val BACKOFF = 10 * 60 * 1000 // 10 min
private const val TIMEOUT = 10 * 1000

private const val STATUS_OK = 0
private const val STATUS_TIMEOUT = 2

/**
 * Stores a per-camera deadline 10 minutes from now.
 */
fun Context.registerSnap(cameraId: String) {
    getSharedPreferences(IPC_SNAPS, 0)
            .edit()
            .putLong(cameraId, Date().time + BACKOFF)
            .apply()
}

/**
 * A null or empty id never snaps. An id with no stored deadline reads 0, so it snaps.
 */
fun Context.shouldSnap(cameraId: String?): Boolean {
    if (cameraId.isNullOrEmpty()) {
        return false
    }
    return getSharedPreferences(IPC_SNAPS, 0)
            .getLong(cameraId, 0) < Date().time
}

/**
 * The A218 cameras through the vendor's SDK: the SDK session, camera lookups on the backend,
 * binding helpers for the setup wizard, snapshots, the on-screen-display switch and the live
 * stream. The SDK is torn down TIMEOUT after the last stream unless a wizard comes back first.
 */
class IPCRepository private constructor() {

    /** The SDK client of one camera: the id that clientCreate gave it. */
    class Handle(private val handle: Int) {
        fun getHandle() = handle
    }

    @Volatile
    var videoLoop = false
    var ipcManager: IpcSDKManager? = null
        private set
    private var activity: Activity? = null
    private var synchronizer: StreamSynchronizer? = null
    private var streamHandle: Handle? = null
    private var streamThreads = emptyList<StreamThread>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val deinitTask = Runnable { deinit(null) }

    fun getIPCManager(): IpcSDKManager? = ipcManager ?: IpcSDKManager.getInstance().also {
        ipcManager = it
        it.initPath()
    }

    fun registerActivity(activity: Activity) {
        this.activity = activity
        getIPCManager()
    }

    fun unregisterActivity(activity: Activity) {
        if (this.activity === activity) this.activity = null
    }

    fun delayDeinitialize() = mainHandler.removeCallbacks(deinitTask)

    fun deinit(userId: String?) {
        mainHandler.removeCallbacks(deinitTask)
        videoLoop = false
        val manager = ipcManager ?: return
        if (!userId.isNullOrEmpty()) manager.logout(userId)
        manager.deInit()
        ipcManager = null
    }

    /** Opens an SDK session with the app's token; the session token, or null when refused. */
    fun login(context: Context): String? {
        val endpoint = Uri.parse(cloudEndpoint())
        val token = getIPCManager()?.login(
            AppUtils.getPref(context, "CustomerId"), MainActivity.getInstance2().token, endpoint.host, endpoint.port
        )
        if (!token.isNullOrEmpty()) {
            context.getSharedPreferences(IPC_PREFS, 0).edit().putString(IPC_SESSION_ID, token).apply()
        }
        return token?.takeIf { it.isNotEmpty() }
    }

    suspend fun getA218Cameras(context: Context): List<CameraObject> = object : SafeApiRequest() {}
        .apiRequest { VivaApi.create(getLambdaEndpointApi(context)).getCameraInfo(AppUtils.getDeviceUid(context)) }
        .cameras.filter { it.product == "A218" }

    suspend fun getCameraByDevId(context: Context, deviceId: String): CameraObject? =
        getA218Cameras(context).find { it.ipcId() == deviceId }

    /** Creates and logs in the camera's SDK client, trying RETRIES times; null when it never answers. */
    private suspend fun connect(context: Context, camera: CameraObject): Handle? {
        val manager = getIPCManager() ?: return null
        val password = fetchDecryptedP2pPwd(context, camera.p2pPwd()).body()?.decryptedP2pPwd ?: return null
        repeat(RETRIES) {
            val id = manager.clientCreate(camera.label, camera.p2pId(), password, camera.ipcId())
            if (id >= 0 && manager.clientLogin(id) == STATUS_OK) return Handle(id)
            delay(TIMEOUT / 10L)
        }
        return null
    }

    /** The A218 cameras whose firmware is not the backend's latest and that have not received it yet. */
    suspend fun getUnupgradedCameras(context: Context): List<CameraObject> {
        val latest = getOtaFwVersion(context).body()?.fwNumber ?: return emptyList()
        return getA218Cameras(context).filter {
            it.extraProperties?.fwVersion != latest && fetchIsA218Upgrading(context, it).body()?.hasDeviceReceivedNewFwFile != true
        }
    }

    /** Downloads the latest firmware and pushes it to the camera; the listener hears its progress, or of a failure here. */
    suspend fun notifyOta(context: Context, camera: CameraObject, listener: A218OtaListener) {
        val file = getOtaFirmwareUrl(context).body()?.fileInfo
        val firmware = file?.let { withContext(Dispatchers.IO) { downloadFirmware(it.url) } }
        val handle = firmware?.let { connect(context, camera) }
        if (file == null || firmware == null || handle == null ||
            getIPCManager()?.StartOta(handle.getHandle(), firmware.path, file.versionName, A218OtaCallback(listener)) != STATUS_OK) {
            listener.onFailure()
        }
    }

    /** Turns the camera's on-screen display off; true when the camera took it. */
    suspend fun suppressOsd(context: Context, camera: CameraObject): Boolean {
        val handle = connect(context, camera) ?: return false
        return getIPCManager()?.setOsdStatus(handle.getHandle(), 0, 0) == STATUS_OK
    }

    /** The page's unbind command: the camera comes as JSON, the callback is answered when done. */
    fun unbindDevice(context: Context, jsonCamera: String, callback: String) {
        AppCoroutines.launch { unbindDeviceAsync(this@IPCRepository, jsonCamera, context, callback) }
    }

    /** Unbinds the camera in a fresh SDK session; the SDK's result (0 is OK), or null when there was no session or camera. */
    suspend fun unbindDevice(context: Context, camera: CameraObject): Int? {
        val session = login(context) ?: return null
        val handle = connect(context, camera) ?: return null
        return getIPCManager()?.unbindDevice(handle.getHandle(), camera.serial, camera.customerId, session)
    }

    /** Schedules a snapshot upload of the camera unless one was taken within BACKOFF. */
    fun asyncUploadSnapshot(context: Context, camera: CameraObject?) {
        if (camera == null || !context.shouldSnap(camera.id)) return
        val extras = PersistableBundle().apply { putString(SnapshotUploaderService.PARAM_CAM, Gson().toJson(camera)) }
        val job = JobInfo.Builder(SnapshotUploaderService.JOB_ID, ComponentName(context, SnapshotUploaderService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setExtras(extras).build()
        (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
    }

    /** A snapshot from the camera as Base64; empty when the camera gave none. */
    suspend fun acquireEncodedSnapshot(context: Context, camera: CameraObject): String {
        val handle = connect(context, camera) ?: return ""
        val picture = PictureObj()
        if (getIPCManager()?.getSnaapNetPicture(handle.getHandle(), picture) != STATUS_OK || picture.data == null) return ""
        return Base64.encodeToString(picture.data, 0, picture.piclen, Base64.NO_WRAP)
    }

    /** Starts the camera's live stream into the surface; the listener hears how the loop goes. */
    suspend fun startStreaming(context: Context, camera: CameraObject, surfaceView: WlGLSurfaceView?, listener: A218StreamingListener) {
        val handle = withContext(Dispatchers.IO) { connect(context, camera) }
        val startRet = handle?.let { getIPCManager()?.startVideo(it.getHandle(), 0) } ?: STATUS_TIMEOUT
        if (handle == null || startRet != STATUS_OK) {
            startStreamingLoop(this, context, camera, listener, startRet)
            return
        }
        listener.onLoopPrepared()
        val audio = AudioSupport()
        val sync = StreamSynchronizer(500, 64, { f: FrameObj? -> f?.let { surfaceView?.setYUVData(f.vWidth, f.vHeight, f.y_bytes, f.u_bytes, f.v_bytes) } }, { f: FrameObj? -> f?.let { audio.sendSample(f) } })
        synchronizer = sync
        streamHandle = handle
        videoLoop = true
        streamThreads = listOf(VideoStreamThread(sync, listener, this, handle), AudioStreamThread(sync, audio, this, handle)).onEach { it.start() }
        // plays the buffered frames out when each is due
        Thread { while (videoLoop) Thread.sleep(sync.consume().coerceAtLeast(1)) }.start()
    }

    fun callLoopError(context: Context, camera: CameraObject, listener: A218StreamingListener, startRet: Int?) {
        Logger2.getInstance().log("LdsSdk streaming:: camera ${camera.id} did not start ($startRet)")
        listener.onLoopError(startRet)
    }

    /** The player's state: while it streams the SDK stays up; when it stops, the stream ends and the SDK goes TIMEOUT later. */
    fun notifyStreamingStatus(streaming: Boolean) {
        mainHandler.removeCallbacks(deinitTask)
        if (streaming) return
        videoLoop = false
        streamThreads.forEach { it.release() }
        streamThreads = emptyList()
        synchronizer?.shutdown()
        synchronizer = null
        streamHandle?.let { getIPCManager()?.stopVideo(it.getHandle(), 0) }
        streamHandle = null
        mainHandler.postDelayed(deinitTask, TIMEOUT.toLong())
    }

    companion object {
        private val instance = IPCRepository()

        @JvmStatic
        fun instance() = instance
    }
}
