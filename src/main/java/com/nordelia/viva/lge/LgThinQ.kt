package com.nordelia.viva.lge

import android.content.Context
import app.util.AppUtils
import com.ralmerel.rmodule.controller.RegisterManager
import java.util.Locale

/**
 * Starts the LG module with the account's access to the LG cloud. The app's own LG client
 * credentials come from the settings "lg.appPass" and "lg.apiKey"; without them the module reports
 * its parameter error to the listener.
 */
fun callInitThinQ(context: Context, accessToken: String, backendUrl: String) {
    RegisterManager.getInstance(context).initializeThinQ(
        accessToken, backendUrl, AppUtils.getDeviceId(context), Locale.getDefault().country,
        "viva", AppUtils.getPref(context, "lg.appPass").ifEmpty { null },
        AppUtils.getPref(context, "lg.apiKey").ifEmpty { null }, context.packageName
    )
}

/** Starts registering an LG air conditioner: product type 401, whose access points the "AC" code names. */
fun callInitRegistration(context: Context) {
    RegisterManager.getInstance(context).initializeRegistration("401", "AC", "AC")
}
