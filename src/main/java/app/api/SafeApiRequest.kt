/*
 * Runs a suspending Retrofit call and turns its response into either the body or an ApiException.
 * On success the body is returned. Otherwise the status code is logged, and a 401 or 440 logs the
 * user out through MainActivity. The error body is then read line by line on the IO dispatcher,
 * and the collected text becomes the exception's message.
 */
package app.api

import retrofit2.Response
import com.nordelia.viva.MainActivity
import logging.Logger2
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class SafeApiRequest {
    suspend fun <T : Any> apiRequest(call: suspend () -> Response<T>): T {
        val responseRequest = call()
        if (responseRequest.isSuccessful) {
            Logger2.get().error("SafeApiRequest:: SUCCESS! response: ${responseRequest.body()}")
            return responseRequest.body()!!
        } else {
            val responseErrorBody = responseRequest.errorBody()
            // This value is used only to decide whether to read the error body; the message text
            // comes from the byte stream read below.
            val stringBodyError = responseErrorBody?.toString()
            val codeError = responseRequest.code()
            Logger2.get().error("SafeApiRequest:: error response: $responseRequest")
            Logger2.get().error("SafeApiRequest:: codeError: $codeError")

            // If the token is expired, log out of the app.
            if (codeError == 401 || codeError == 440) {
                Logger2.get().error("SafeApiRequest:: Token is expired")
                MainActivity.getInstance2()?.logout(true)
            }

            //response error->api response
            val response = StringBuilder()
            if (stringBodyError != null && stringBodyError.isNotEmpty()) {
                val inputStream = responseRequest.errorBody()?.byteStream()
                val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                var line: String? = null
                // The blocking stream reads run on the IO dispatcher rather than on the calling
                // coroutine's dispatcher.
                withContext(Dispatchers.IO) {
                    try {
                        // Each line gets a trailing newline, so a body with the lines "a" and "b"
                        // yields "a\nb\n".
                        while (bufferedReader.readLine().also { line = it } != null) {
                            response.append(line).append('\n')
                        }
                    } catch (e: IOException) {
                        Logger2.get().error("SafeApiRequest:: error while reading server response $e")
                        e.printStackTrace()
                    } finally {
                        // The stream is closed in finally whether reading succeeded or not.
                        try {
                            inputStream!!.close()
                        } catch (e: IOException) {
                            Logger2.get().error("SafeApiRequest:: error while reading server response $e")
                            e.printStackTrace()
                        }
                    }
                }
            }

            // Both branches throw the same exception, with the collected text and the status code
            // as a string (404 becomes "404"); an empty message means no error body was read.
            if (response.isNotEmpty()) {
                Logger2.get().error("SafeApiRequest:: formatted error response: $response")
                throw ApiException(response.toString(), codeError.toString())
            } else {
                Logger2.get().error("SafeApiRequest:: Throw ApiException with code error $codeError and message: $response")
                throw ApiException(response.toString(), codeError.toString())
            }
        }
    }


}
