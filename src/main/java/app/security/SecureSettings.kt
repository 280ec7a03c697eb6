/*
 * Holds six Boolean options and a SecurePolicy as read-only values, with value-based equality and
 * hashing written out by hand.
 */
package app.security

class SecureSettings(
    val allowThirdParty: Boolean = false,
    val javaScriptEnabled: Boolean = true,
    val domStorageEnabled: Boolean = true,
    val securePolicy: SecurePolicy = SecurePolicy.Inherit,
    val cacheEnabled: Boolean = true,
    val mixedContentAllowed: Boolean = true,
    val allowFileAccess: Boolean = false
) {
    /**
     * Six-argument form for callers that never set allowFileAccess. It delegates to the primary
     * constructor with false, the same as the primary default, so both forms build equal objects
     * from the same six values.
     */
    constructor(
        allowThirdParty: Boolean = false,
        javaScriptEnabled: Boolean = true,
        domStorageEnabled: Boolean = true,
        securePolicy: SecurePolicy = SecurePolicy.Inherit,
        cacheEnabled: Boolean = true,
        mixedContentAllowed: Boolean = true
    ) : this(
        allowThirdParty,
        javaScriptEnabled,
        domStorageEnabled,
        securePolicy,
        cacheEnabled,
        mixedContentAllowed,
        false
    )

    /**
     * Instances are equal only when all seven properties match; the checks run in declaration
     * order and return false at the first difference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SecureSettings) return false

        if (allowThirdParty != other.allowThirdParty) return false
        if (javaScriptEnabled != other.javaScriptEnabled) return false
        if (domStorageEnabled != other.domStorageEnabled) return false
        if (securePolicy != other.securePolicy) return false
        if (cacheEnabled != other.cacheEnabled) return false
        if (mixedContentAllowed != other.mixedContentAllowed) return false
        if (allowFileAccess != other.allowFileAccess) return false

        return true
    }

    /**
     * Uses the same seven properties that equals compares, so equal instances always hash alike;
     * each step multiplies the running value by 31 before adding the next property's hash.
     */
    override fun hashCode(): Int {
        // javaScriptEnabled seeds the hash and is mixed in again below.
        var result = javaScriptEnabled.hashCode()
        result = 31 * result + allowThirdParty.hashCode()
        result = 31 * result + javaScriptEnabled.hashCode()
        result = 31 * result + domStorageEnabled.hashCode()
        result = 31 * result + securePolicy.hashCode()
        result = 31 * result + cacheEnabled.hashCode()
        result = 31 * result + mixedContentAllowed.hashCode()
        result = 31 * result + allowFileAccess.hashCode()
        return result
    }
}
