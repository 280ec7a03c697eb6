package app.signup.accountinfo

import java.io.Serializable

/** Which legal page LegalInfoFragment shows, passed under its simple class name. */
enum class LegalInfoType : Serializable {
    PRIVACY,
    TERMS
}
