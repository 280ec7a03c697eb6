/*
 * Serializable firmware file description; notifyOta downloads its url and passes its versionName
 * to StartOta.
 */
package com.nordelia.viva.ipc

import java.io.Serializable

class FileInfo(
        val fileName: String,
        val size: Long,
        val versionName: String,
        val version: Int,
        val url: String,
        val md5: String
) : Serializable
