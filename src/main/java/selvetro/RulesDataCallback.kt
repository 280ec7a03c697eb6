package selvetro

/** Told when a rules-engine request fails, with the message to show. */
interface RulesDataCallback {
    fun onError(errorMessage: String)
}
