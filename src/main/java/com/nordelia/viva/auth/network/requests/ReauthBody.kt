/*
 * Request body holding partner and password, both required non-null strings.
 */
package com.nordelia.viva.auth.network.requests

class ReauthBody(val partner: String, val password: String) {
}
