/*
 * Audio side of a stream pair: it polls the SDK for audio frames on the given handle and passes
 * each to AudioSupport for buffering. It stops the audio track on close.
 */
package com.nordelia.viva.ipc

import com.garnorex.ipcsdk.FrameObj
import com.garnorex.ipcsdk.IpcSDKManager

class AudioStreamThread(synchronizer: StreamSynchronizer, private val audioSupport: AudioSupport, private val repository: IPCRepository, private val handle: IPCRepository.Handle) : StreamThread(false, synchronizer, -1) {

    override fun receiveStream() : Boolean {
        // Polls until repository.videoLoop is false. A zero SDK result with no buffered frame
        // waits 35 ms, and a nonzero result waits 10 ms.
        while (repository.videoLoop) {
            val frameObj = FrameObj()
            if (IpcSDKManager.getInstance().getAudioStream(handle.getHandle(), frameObj) == 0) {
                frame = audioSupport.buffer(frameObj)
                if (frame != null)
                    return true
                else
                    Thread.sleep(35)
            } else {
                Thread.sleep(10)
            }
        }
        return false
    }

    override fun onFirstFrameReceived() {
    }

    override fun onClose() {
        audioSupport.stopAudioTrack()
    }
}
