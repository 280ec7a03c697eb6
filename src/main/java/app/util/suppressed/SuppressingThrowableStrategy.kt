/*
 * Records one throwable as suppressed by another when the Android SDK level is at least 19 or
 * cannot be read, and otherwise defers to the superclass.
 */
package app.util.suppressed

open class SuppressingThrowableStrategy : cf.a_2() {

    private object SdkVersion {
        @JvmField
        val sdkInt = try {
            // Read by reflection; a failure, a non-Int value or a non-positive value leaves null.
            Class.forName("android.os.Build\$VERSION").getField("SDK_INT")[null] as? Int
        } catch (th: Throwable) {
            null
        }?.takeIf { it > 0 }
    }

    override fun a(cause: Throwable, exception: Throwable) {
        if (isAtLeastSdk(19)) {
            cause.addSuppressed(exception)
        } else {
            super.a(cause, exception)
        }
    }

    // An unknown SDK version counts as new enough
    private fun isAtLeastSdk(sdk: Int) = SdkVersion.sdkInt?.let { it >= sdk } ?: true
}
