/*
 * Per-country login settings: each entry holds the base and sign-in URLs, a language tag and a
 * token prefix, and getLocale chooses the entry from the device's locale.
 */
package com.nordelia.viva.wizard.lge.fragment

import android.content.Context
import android.os.Build

internal enum class LoginUrl(
    val baseUrl: String,
    val baseLoginUrl: String,
    val language: String,
    val tokenPrefix: String
) {

    IT(
        "https://it.m.lgaccount.com/",
        "https://it.m.lgaccount.com/spx/login/signIn",
        "it-IT",
        "op_it_"
    ), ES(
        "https://es.m.lgaccount.com/",
        "https://es.m.lgaccount.com/spx/login/signIn",
        "es-ES",
        "op_es_"
    ), RO(
        "https://ro.m.lgaccount.com/",
        "https://ro.m.lgaccount.com/spx/login/signIn",
        "ro-RO",
        "op_ro_"
    );

    companion object {

        /**
         * Takes the country of the first configured locale, upper-cased, as the entry name; for
         * example, "es" gives ES. A country without an entry, or an empty country, makes valueOf
         * throw, so the result falls back to IT.
         */
        fun getLocale(
            context: Context
        ): LoginUrl {
            return try {
                // Below API 24 only the single configuration locale is available; from API 24 on,
                // the first entry of the locale list is read.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    valueOf(context.resources.configuration.locale.country.uppercase())
                } else {
                    valueOf(context.resources.configuration.locales[0].country.uppercase())
                }
            } catch (e: Exception) {
                IT
            }
        }
    }
}
