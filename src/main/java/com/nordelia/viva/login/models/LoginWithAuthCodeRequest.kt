/*
 * Data holder pairing a code string with a provider string for login.
 */
package com.nordelia.viva.login.models

class LoginWithAuthCodeRequest(
  val code: String,
  val provider: String
) {
}
