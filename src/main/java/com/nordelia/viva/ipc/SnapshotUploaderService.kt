/*
 * Uploads camera snapshots from a scheduled background job. onStartJob reads an optional camera
 * from the job extras and runs performUpload in a coroutine. With a camera it uploads that one
 * snapshot; without one it uploads each camera the repository returns. A CyclicBarrier sized to
 * the camera count ends the job once every camera has finished, and stop reports completion
 * through jobFinished.
 */
package com.nordelia.viva.ipc

import android.app.job.JobParameters
import android.app.job.JobService
import app.api.VivaApi
import app.util.AppCoroutines
import app.web.bridge.WebViewController
import com.nordelia.viva.awaitSafe
import com.nordelia.viva.getLambdaEndpointApi
import logging.Logger2
import java.util.concurrent.CyclicBarrier

class SnapshotUploaderService : JobService() {
    private var barrier: CyclicBarrier? = null
    private var params: JobParameters? = null

    /**
     * The default comes from cameraObj, so a call with a camera finishes the job itself, while the
     * loop below passes false so each camera reports to the barrier instead.
     */
    private suspend fun performUpload(cameraObj: CameraObject?, isStandaloneService: Boolean = cameraObj != null) {
        val ipcRepo = IPCRepository.instance()
        if(cameraObj == null) {
            val allCameras = ipcRepo.getA218Cameras(this@SnapshotUploaderService)
            if (allCameras.isEmpty()) {
                stop()
                return
            }
            // Finishes the job once every camera has reached the barrier
            barrier = CyclicBarrier(allCameras.size) {
                barrier = null
                stop()
            }
            for(camera in allCameras) {
                performUpload(camera, false)
            }
            return
        }
        try {
            val acquiredSnap = ipcRepo.acquireEncodedSnapshot(this@SnapshotUploaderService, cameraObj)
            if(acquiredSnap.isEmpty()) {
                // Throwing sends an empty snapshot to the catch below, so it is logged, not
                // uploaded, and the finally block still runs.
                throw Exception("No snapshot for camera ${cameraObj.id}")
            }
            val uploadSnapshotBody = UploadSnapshotBody(
                base64String = acquiredSnap,
                cameraId = cameraObj.id
            )
            VivaApi.create(getLambdaEndpointApi(this@SnapshotUploaderService))
                .uploadSnapshot(uploadSnapshotBody)
            registerSnap(cameraObj.id)
        } catch (e: Exception) {
            Logger2.d().e("LdsSdk snapshot:: snapshot acquisition for ${cameraObj.id} failed")
            Logger2.d().e("LdsSdk snapshot:: ${e.message}")
            e.printStackTrace()
        }
        finally {
            if(isStandaloneService) {
                stop()
            } else {
                // Failed cameras also reach this point, so each one counts toward the barrier;
                // with no barrier the job ends directly.
                barrier?.run {
                    awaitSafe()
                } ?: run {
                    stop()
                }
            }
        }
    }

    private fun stop() {
        val params = params ?: return
        // When the job was started for a single camera, the web page is told to refresh that
        // camera's snapshot.
        val cam = params.extras.getString(PARAM_CAM)?.parseCamera()
        cam?.let {
            WebViewController.getInstance()?.evaluateScript("('refreshIpcSnap', '${cam.id}')")
        }
        // false asks the scheduler not to reschedule this run.
        jobFinished(params, false)
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        this.params = params
        val cameraObj = params?.extras?.getString(PARAM_CAM)?.parseCamera()
        Logger2.d().e("LdsSdk snapshot:: issuing a background service for acquiring snapshot from ${cameraObj?.id}")
        val th = Thread {
            AppCoroutines.launch {
                performUpload(cameraObj)
            }
        }
        th.start()
        // true tells the scheduler that work goes on after this returns, until stop calls
        // jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning false means a job stopped by the system is not retried.
        return false
    }

    companion object {
        const val JOB_ID = 41496
        const val PARAM_CAM = "cameraObject"
    }
}
