package app.auth

/** What the password re-confirmation screen shows while its view model works. */
interface AuthNavigator {
    fun showLoading()
    fun showError(message: String)
    fun finishWithResult()
}
