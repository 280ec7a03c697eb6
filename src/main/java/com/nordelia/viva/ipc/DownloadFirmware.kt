/*
 * Downloads a firmware image from a URL into a temp file named ipcota*.bin and returns that file.
 * After any IOException it deletes the partial file and returns null.
 */
package com.nordelia.viva.ipc

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL
import java.net.URLConnection

fun downloadFirmware(fwUrl: String): File? {
    var input: InputStream? = null
    var file: File? = null
    var output: OutputStream? = null
    try {
        val url = URL(fwUrl)
        val urlConnection: URLConnection = url.openConnection()
        urlConnection.connect()

        input = BufferedInputStream(url.openStream())
        file = File.createTempFile("ipcota", ".bin")
        output = FileOutputStream(file.path)

        val data = ByteArray(1024)
        var count: Int
        // Copies in 1 KB chunks. read returns -1 at end of stream; otherwise it returns the number
        // of bytes to write.
        while (input.read(data).also { count = it } != -1) {
            output.write(data, 0, count)
        }
    } catch (e: IOException) {
        e.printStackTrace()
        // Each stream is closed in its own try, so a failing close cannot skip the other close or
        // the file delete.
        try {
            output?.close()
        } catch (ignored: IOException) {
        }
        try {
            input?.close()
        } catch (ignored: IOException) {
        }
        file?.delete()
        return null
    }

    try {
        output?.flush()
        output?.close()
        input?.close()
    } catch (e: IOException) {
        // the firmware is already written; a failed close is ignored
    }
    return file
}
