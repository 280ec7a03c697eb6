/*
 * Read-only holder of a user's name, email, phone and password, all optional.
 */
package com.nordelia.viva.signUp.models

class User(
    val firstname: String? = null,
    val lastname: String? = null,
    val email: String? = null,
    val phone: String? = null,
    val password: String? = null)
