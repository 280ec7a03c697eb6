/*
 * Serializable, mutable pair of optional brand and OPCO values, both null by default.
 */
package com.nordelia.viva.signUp.models

import java.io.Serializable

class Attributes(
        var BrandName: String? = null,
        var OPCO: String? = null
) : Serializable
