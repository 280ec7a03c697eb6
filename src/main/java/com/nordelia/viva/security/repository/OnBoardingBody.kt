/*
 * Holds the sign-up fields and turns them into a URL-safe string: Gson JSON, then Base64, then URL
 * encoding.
 */
package com.nordelia.viva.security.repository

import android.util.Base64
import com.google.gson.Gson
import java.net.URLEncoder

open class OnBoardingBody(
    val email: String,
    val lastname: String,
    val firstname: String,
    val homixUid: String,
    val address: String?,
    val city: String?,
    val zipCode: String?
) {
    companion object {
        const val EMAIL = "email"
        const val LASTNAME = "lastname"
        const val FIRSTNAME = "firstname"
        const val UID = "homixUid"
        const val ADDRESS = "address"
        const val CITY = "city"
        const val ZIPCODE = "zipCode"
    }

    /**
     * Base64.DEFAULT can add line breaks and emits '+', '/' and '=', which URLEncoder escapes so
     * the result fits in a query string or form value.
     */
    fun encodeBase64(): String {
        val json = Gson().toJson(this)
        val encoded = Base64.encodeToString(json.toByteArray(), Base64.DEFAULT)
        return URLEncoder.encode(encoded, "UTF-8")
    }
}
