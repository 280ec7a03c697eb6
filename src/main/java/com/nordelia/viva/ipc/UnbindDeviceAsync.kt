/*
 * Parses a camera from JSON and unbinds it through the repository on the default dispatcher. It
 * logs the SDK error code or any exception, then calls a web view callback.
 */
package com.nordelia.viva.ipc

import android.content.Context
import app.web.bridge.WebViewController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.Logger2

suspend fun unbindDeviceAsync(repository: IPCRepository, jsonCamera: String, context: Context, callback: String) {
    withContext(Dispatchers.Default) {
        try {
            val camera = jsonCamera.parseCamera()
            if (camera != null) {
                val errorCode = repository.unbindDevice(context, camera)
                Logger2.getInstance()
                    .log("LdsSdk unbinding:: Unbind request for camera ${camera.id} finished with errorCode=$errorCode (0 is OK)")
            } else {
                // A camera string that does not parse ends up in the catch below, where it is only
                // logged.
                throw java.lang.Exception("LdsSdk error:: NullPointerException")
            }
        } catch (e: Exception) {
            Logger2.getInstance().log("LdsSdk unbinding:: an unexpected error occurred")
            Logger2.getInstance().log("LdsSdk unbinding:: ${e.message}")
            e.printStackTrace()
        }
        // Runs whether or not unbinding succeeded, so the page receives "success" even after a
        // failure, provided a controller exists.
        WebViewController.getInstance()?.runJavascriptCallback(callback, "success")
    }
}
