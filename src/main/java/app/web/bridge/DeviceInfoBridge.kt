/*
 * Answers device and app-state questions for JavaScript running in a WebView. Each method carries
 * @JavascriptInterface, so page scripts can call it once an instance is registered with a WebView.
 * Every method that needs a Context gets it through MainActivity.getInstance(), so that instance
 * must exist before a script calls in. Two methods read the private DevicePreferences store, and
 * the telephony, layout and MQTT answers come from the package manager, LayoutConfig and
 * Capabilities.
 */
package app.web.bridge

import android.content.Context
import android.content.pm.PackageManager
import android.webkit.JavascriptInterface
import app.capabilities.Capabilities
import app.layout.LayoutConfig
import com.nordelia.viva.MainActivity

class DeviceInfoBridge {

    @JavascriptInterface
    fun canUseTelephony(): Boolean {
        val packageManager = MainActivity.getInstance().packageManager
        return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    @JavascriptInterface
    fun isIHD(): Boolean {
        return false
    }

    @JavascriptInterface
    fun ihdSerial(): String {
        // Returns an empty string when ihd_serial was never stored.
        return MainActivity.getInstance()
            .applicationContext
            .getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE)
            .getString("ihd_serial", "") ?: ""
    }

    @JavascriptInterface
    fun isTablet(): Boolean {
        return LayoutConfig.factory.resolveType(MainActivity.getInstance().applicationContext) == LayoutConfig.LayoutType.TABLET
    }

    @JavascriptInterface
    fun android(): Boolean {
        return true
    }

    @JavascriptInterface
    fun loggedInPreviously(): Boolean {
        // Returns false when logged_in_previously was never written.
        return MainActivity.getInstance()
            .applicationContext
            .getSharedPreferences("DevicePreferences", Context.MODE_PRIVATE)
            .getBoolean("logged_in_previously", false)
    }

    @JavascriptInterface
    fun useMqttInApp(): Boolean {
        return Capabilities.checker.isMqttEnabled(MainActivity.getInstance().applicationContext)
    }
}
