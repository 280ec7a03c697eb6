/*
 * Request body pairing an encoded snapshot string with its camera id.
 */
package com.nordelia.viva.ipc

class UploadSnapshotBody(
    val base64String: String,
    val cameraId: String
) {}
