/*
 * Turns stored camera strings into objects and display forms, and reads the cloud endpoint from
 * the main activity instance.
 */
package com.nordelia.viva.ipc

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.nordelia.viva.MainActivity

// Parses the camera as plain JSON first, then as Base64-encoded JSON.
fun String.parseCamera(): CameraObject? {
    val listType = object : TypeToken<CameraObject?>() {}.type
    try {
        return Gson().fromJson<CameraObject?>(this, listType)
    } catch (e: Exception) {
        try {
            val decoded = Base64.decode(this, Base64.DEFAULT)
            val decoded_str = String(decoded, Charsets.UTF_8)
            return Gson().fromJson<CameraObject?>(decoded_str, listType)
        } catch (e1: Exception) {
            e.printStackTrace()
            e1.printStackTrace()
        }
    }
    // Null comes back when both the plain and the decoded parse throw, after both stack traces are
    // printed.
    return null
}

// Inserts ':' after every second character, except at the end.
fun String.toMac() : String {
    val s = java.lang.StringBuilder()
    for ((i,ii) in this.withIndex()) {
        s.append(ii)
        // Example: "a1b2c3" gets ':' after indices 1 and 3 but not 5, giving "a1:b2:c3".
        if (isOdd(i) && i < this.length-1) s.append(":")
    }
    return s.toString()
}

fun cloudEndpoint(): String {
    return MainActivity.getInstance().ldsCloudApiEndpoint
}

fun isOdd(i: Int) = (i and 1) != 0
