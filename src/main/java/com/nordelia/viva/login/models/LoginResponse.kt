/*
 * Carries a login result: the user and token plus an authentication flag and follow-up flags.
 */
package com.nordelia.viva.login.models

import com.nordelia.viva.models.user.FullUser

class LoginResponse(
  val authenticated : Boolean,
  val clientId: String,
  val user: FullUser,
  val token: String,
  val changePassword: Boolean,
  val email: Boolean,
val smsReceipt: String
);
