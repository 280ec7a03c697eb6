/*
 * Mutable, Serializable holder for sign-up details, with every field nullable and defaulting to
 * null so an instance can be created empty and filled field by field; it also carries a nested
 * User and Attributes.
 */
package com.nordelia.viva.signUp.models

import java.io.Serializable

class Customer(
        var email: String? = null,
        var country: String? = null,
        var password: String? = null,
        var passwordConfirm: String? = null,
        var phone: String? = null,
        var timezone: String? = null,
        var firstname: String? = null,
        var lastname: String? = null,
        var address1: String? = null,
        var postcode: String? = null,
        var city: String? = null,
        var partnerId: String? = null,
        var subPartner: String? = null,
        var user: User? = null,
        var attributes: Attributes? = null
) : Serializable
