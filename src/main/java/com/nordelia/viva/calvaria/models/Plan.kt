/*
 * Holds one plan string, which stays empty until it is assigned.
 */
package com.nordelia.viva.calvaria.models

class Plan {
    var plan: String = ""
}
