package app.signup.accountinfo

import android.os.Bundle

/** Reads what a partner sign-up hands to the account step. */
object TriggerAdapter {
    fun containsCredentials(bundle: Bundle): Boolean = bundle.containsKey("email") && bundle.containsKey("password")
}
