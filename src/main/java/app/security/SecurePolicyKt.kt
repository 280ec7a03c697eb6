/*
 * Resolves a SecurePolicy to a Boolean; Inherit returns the caller's inheritedValue.
 */
package app.security

fun SecurePolicy.resolveSecure(inheritedValue: Boolean): Boolean {
    return when (this) {
        SecurePolicy.Inherit -> inheritedValue
        SecurePolicy.SecureOn -> true
        SecurePolicy.SecureOff -> false
    }
}
