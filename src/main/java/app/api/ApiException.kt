package app.api

import java.io.IOException

/**
 * Thrown when an API request fails; [errorCode] holds the response's HTTP status code.
 */
class ApiException(message: String, private val errorCode: String) :
    IOException(message)
