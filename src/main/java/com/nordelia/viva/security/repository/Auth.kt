/*
 * Holds an auth token and its expiry as strings, both mutable, with a readable toString.
 */
package com.nordelia.viva.security.repository

class Auth(var expire: String, var token: String) {
    override fun toString(): String = "auth: {\n\texpire: $expire\n\ttoken: $token\n}"
}
