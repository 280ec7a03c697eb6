/*
 * Gson-mapped record of one gateway entry: role, ids, label, creation value and status flags. The
 * class has a no-arg constructor, so any key missing from the JSON keeps the default shown. Only
 * label and external can be reassigned after parsing.
 */
package com.nordelia.viva.calvaria.models

import com.google.gson.annotations.SerializedName as c_2

class CalvaRiaObj {
    @c_2("role") val role: String = ""
    @c_2("gatewayId") val gatewayId: String = ""
    @c_2("invitedBy") val invitedBy: String = ""
    @c_2("label") var label: String = ""
    @c_2("created") val created: String = ""
    @c_2("active") val active: Boolean = false
    @c_2("external") var external: Boolean = false
    @c_2("isAdmin") val isAdmin: Boolean = false
    @c_2("primary") val primary: Boolean = false
    @c_2("installed") val installed: Boolean = false
}
