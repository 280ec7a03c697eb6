/*
 * Data holder combining an invitation code with a provider and a provider id.
 */
package com.nordelia.viva.login.models

class  LoginWithInvitationCodeRequest(
  val invitationCode: String,
  val provider: String,
  val providerId: String
) {
}
