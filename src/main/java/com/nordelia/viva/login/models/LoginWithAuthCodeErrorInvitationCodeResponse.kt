/*
 * Data holder with a single provider id, named for an invitation-code error.
 */
package com.nordelia.viva.login.models

class LoginWithAuthCodeErrorInvitationCodeResponse(
  val providerId : String
) {

}
