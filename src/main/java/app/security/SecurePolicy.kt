package app.security

/** Whether a screen is kept secure: as its host says, or always on or off. */
enum class SecurePolicy {
    Inherit,
    SecureOn,
    SecureOff
}
