package energy.viewmodel

/** Told whether the energy-data consent was given. */
interface ConsentCallback {
    fun showLoginResult(success: Boolean)

    fun setConsent(consent: Boolean) = showLoginResult(consent)
}
