/*
 * Carries the onboarding fields plus a postcode and an insurance flag. The nested Info, User,
 * Customer and Gateway types mirror the customer-info response. Info.toUserInfo builds an
 * NsrUserInfoBody from the first admin user, the customer's address and the gateway serial, which
 * fills homixUid.
 */
package com.nordelia.viva.security.repository

import java.io.Serializable

class NsrUserInfoBody(
    email: String,
    lastname: String,
    firstname: String,
    homixUid: String,
    address: String?,
    city: String?,
    val postcode: String?,
    val insuranceEnabled: Boolean?
) : OnBoardingBody(
    email,
    lastname,
    firstname,
    homixUid,
    address,
    city,
    postcode
) {
    class Info(val users: Array<User>, val gateway: Gateway, val customer: Customer) {
        // Only Italian customers with an admin user get insurance info
        fun toUserInfo(): NsrUserInfoBody? {
            // The country check is an exact, case-sensitive match.
            if (customer.country != "IT") return null
            // With several admins, only the first one in the array is used; insuranceEnabled stays
            // null when the gateway gives none.
            val admin = users.firstOrNull { it.admin }

            return if (admin != null) {
                NsrUserInfoBody(
                    admin.email,
                    admin.lastname,
                    admin.firstname,
                    gateway.serial,
                    customer.address1,
                    customer.city,
                    customer.postcode,
                    gateway.insuranceEnabled
                )
            } else null
        }
    }

    class User(
        val admin: Boolean,
        val email: String,
        val firstname: String,
        val lastname: String
    ) : Serializable

    class Customer(
        val country: String,
        val address1: String?,
        val postcode: String?,
        val city: String?
    ) : Serializable

    class Gateway(
        val serial: String,
        val insuranceEnabled: Boolean?
    ) : Serializable
}
