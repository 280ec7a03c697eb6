/*
 * Turns off the on-screen display for each A218 camera the repository lists, one camera at a time.
 */
package com.nordelia.viva.ipc

import android.content.Context

suspend fun asyncSuppressOsd(repository: IPCRepository, context: Context) {
    repository.getA218Cameras(context).forEach {
        repository.suppressOsd(context, it)
    }
}
