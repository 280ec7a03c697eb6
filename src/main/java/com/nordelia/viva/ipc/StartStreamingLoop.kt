/*
 * Suspend wrapper that passes the camera, listener and start result to the repository's
 * callLoopError.
 */
package com.nordelia.viva.ipc

import android.content.Context

suspend fun startStreamingLoop(repository: IPCRepository, context: Context, camera: CameraObject, listener: A218StreamingListener, startRet: Int?) {
    repository.callLoopError(context, camera, listener, startRet)
}
