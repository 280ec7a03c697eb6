/*
 * Wraps the FileInfo that notifyOta reads before downloading firmware.
 */
package com.nordelia.viva.ipc

class GetFwFileResponse(val fileInfo: FileInfo)
