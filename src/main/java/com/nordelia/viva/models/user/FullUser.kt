/*
 * Holds a user's account details as mutable fields; only preferences is read-only, and it is null
 * when not given.
 */
package com.nordelia.viva.models.user

class FullUser(var admin: Boolean, var created: String,
               var email: String, var external: Boolean,
               var firstname: String, var gatewayCount:Int,
               var home: Boolean, var id: String, var invite: Boolean,
               var lastname: String, var phone: String,
               var protected: Boolean, var role: String,
               val preferences: Map<String, String>? = null)
