@file:JvmName("k_2")

package cl

import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Invocation
import retrofit2.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Suspends until the call's response arrives and resumes the coroutine.
 * Successful response will throw KotlinNullPointerException if response body value is null.
 * If the request is unsuccessful (like when a web server returns 404 or 500),
 * so the [async][kotlinx.coroutines.async] will also be unsuccessful and throw an exception (HttpException).
 */
suspend fun <T : Any> Call<T>.a(): T = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation {
        // Cancelling the coroutine also cancels the HTTP call, so an abandoned request does not
        // keep running.
        cancel()
    }

    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (response.isSuccessful) {

                val body = response.body()
                // A successful response with no body, such as a 204, cannot fill the non-null T,
                // so it fails here instead of resuming with null.
                if (body == null) {

                    // Retrofit tags each request it builds with an Invocation, which names the
                    // service method for the message below.
                    val invocation = call.request().tag(Invocation::class.java)!!

                    val method = invocation.method()
                    val e = "Response from " +
                            method.declaringClass.name +
                            '.' +
                            method.name +
                            " was null but response body type was declared as non-null"

                    continuation.resumeWithException(KotlinNullPointerException(e))
                } else {
                    continuation.resume(body)
                }
            } else {
                // Any non-2xx status becomes an HttpException that still carries the Response.
                continuation.resumeWithException(HttpException(response))
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // Transport failures, such as no network or a timeout, are rethrown to the caller as
            // they are.
            continuation.resumeWithException(t)
        }
    })
}

/**
 * Suspends until the call's response arrives and resumes the coroutine.
 * If the request is unsuccessful (like when a web server returns 404 or 500),
 * so the [async][kotlinx.coroutines.async] will also be unsuccessful and throw an exception (HttpException).
 */
suspend fun <T> Call<T>.b(): T? = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation {
        cancel()
    }

    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (response.isSuccessful) {
                // Unlike a(), an empty successful body resumes with null.
                continuation.resume(response.body())
            } else {
                continuation.resumeWithException(HttpException(response))
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            continuation.resumeWithException(t)
        }
    })
}

/**
 * Suspends until the call's response arrives and resumes the coroutine with it.
 */
suspend fun <T> Call<T>.c(): Response<T> = suspendCancellableCoroutine { continuation ->
    continuation.invokeOnCancellation {
        cancel()
    }

    enqueue(object : Callback<T> {
        override fun onFailure(call: Call<T>, t: Throwable) {
            continuation.resumeWithException(t)
        }

        // Status codes are not checked here: 404 and 500 responses are returned, and only
        // onFailure throws.
        override fun onResponse(call: Call<T>, response: Response<T>) {
            continuation.resume(response)
        }
    })
}
