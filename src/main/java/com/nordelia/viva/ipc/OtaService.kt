/*
 * Runs a background job that asks the repository for cameras still needing firmware and starts an
 * upgrade for each one. onStartJob hands the work to a new thread and coroutine, then returns true
 * so the job stays open. A CyclicBarrier sized to the camera count collects one success or failure
 * report per camera. When all reports have arrived, its action calls stop, which ends the job
 * through jobFinished without rescheduling. With no cameras, or when the lookup throws, stop runs
 * at once.
 */
package com.nordelia.viva.ipc

import android.app.job.JobParameters
import android.app.job.JobService
import com.nordelia.viva.awaitSafe
import logging.Logger2
import app.util.AppCoroutines
import java.util.concurrent.CyclicBarrier

class OtaService: JobService() {

    /**
     * Null until performOta sizes it; listener callbacks read it, so it must be set before any
     * upgrade starts.
     */
    var barrier: CyclicBarrier? = null

    companion object {
        const val JOB_ID = 45592
        const val DIRECT_OTA = false
    }

    /**
     * Saved by onStartJob so stop can pass the same parameters to jobFinished.
     */
    private var params: JobParameters? = null

    suspend fun performOta() {
        val repository = IPCRepository.instance()
        try {
            val unupgradedCameras = repository.getUnupgradedCameras(this)
            if (unupgradedCameras.isEmpty()) {
                Logger2.getInstance().e("LdsSdk OTA upgrade:: no updates needed")
                stop()
                return
            }
            // The job finishes once every camera has reported success or failure.
            barrier = CyclicBarrier(unupgradedCameras.size) { stop() }
            for (camera in unupgradedCameras) {
                Thread {
                    AppCoroutines.launch {
                        repository.notifyOta(this@OtaService, camera, object : A218OtaListener {
                            override fun onSuccess() {
                                Logger2.getInstance().e("LdsSdk OTA upgrade:: attempt finished with NO ERRORS")
                                // each report waits for the others on its own thread, so none holds up the next
                                barrier?.let { Thread { it.awaitSafe(true) }.start() }
                            }

                            override fun onProgress(progress: Int) {
                                Logger2.getInstance().e("LdsSdk OTA upgrade:: progress for camera ${camera.id}: $progress%")
                            }

                            override fun onFailure() {
                                Logger2.getInstance().e("LdsSdk OTA upgrade:: attempt finished with ERRORS")
                                barrier?.let { Thread { it.awaitSafe(true) }.start() }
                            }
                        })
                    }
                }.start()
            }
        } catch (e: Exception) {
            e.printStackTrace()

            stop()
        }
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        this.params = params

        Logger2.getInstance().e("LdsSdk OTA upgrade:: issuing routine control for new A218 FW updates")

        Thread {
            AppCoroutines.launch {
                performOta()
            }
        }.start()

        return true
    }

    private fun stop() {
        jobFinished(params, false)
    }

    override fun onStopJob(params: JobParameters): Boolean {
        // Returning false tells the system not to reschedule the job if it is stopped early.
        return false
    }
}
