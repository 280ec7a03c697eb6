/*
 * Video side of a stream pair: each receiveStream call reads one SDK video frame into a new
 * FrameObj and reports success when the SDK returns zero.
 */
package com.nordelia.viva.ipc

import com.garnorex.ipcsdk.FrameObj
import com.garnorex.ipcsdk.IpcSDKManager

class VideoStreamThread(synchronizer: StreamSynchronizer, private val listener: A218StreamingListener, private val repository: IPCRepository, private val handle: IPCRepository.Handle) : StreamThread(true, synchronizer, 50) {

    override fun receiveStream() : Boolean {
        frame = FrameObj()
        return IpcSDKManager.getInstance().getVideoStream(handle.getHandle(), frame) == 0
    }

    override fun onFirstFrameReceived() {
        try {
            // If the listener throws, the exception is not propagated; instead
            // repository.videoLoop is cleared, which ends any loop that tests that flag.
            listener.onLoopStarted()
        } catch (exception : Exception ) {
            repository.videoLoop = false
        }
    }

    override fun onClose() {
    }
}
