/*
 * Relays SDK upgrade progress to an optional listener. Code -1 is ignored, progress 100 reports
 * success through AppCoroutines, and any other value reports progress.
 */
package com.nordelia.viva.ipc

import com.garnorex.ipcsdk.UpgradleStatusListener
import app.util.AppCoroutines

class A218OtaCallback(val listener: A218OtaListener?) : UpgradleStatusListener {
    override fun onUpgradle(code: Int, progress: Int) {
        if (code == -1)
            return
        if (progress == 100)
            AppCoroutines.launch { listener?.onSuccess() }
        else
            listener?.onProgress(progress)
    }
}
