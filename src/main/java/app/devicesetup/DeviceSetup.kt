/*
 * Drives a device-setup web page from native code by evaluating short scripts through the
 * WebViewController singleton. Query methods hand the page's answer to a ValueCallback, while
 * command methods send scripts and take no result. When no controller instance exists, every query
 * and command does nothing. The one-line functions near the end give callers other names for the
 * same queries and commands.
 */
package app.devicesetup

import android.webkit.ValueCallback
import app.web.bridge.WebViewController

class DeviceSetup {

    companion object DeviceSetupBridge {
        enum class SetupType(val command: String) {
            LG("setupLgDevice"),
            IPC("setupIpcDevice")
        }

        fun queryDevices(installed: Boolean, callback: ValueCallback<String>) {
            // true asks the page for 'installedDevices', false for 'removableDevices'.
            if(installed) {
                WebViewController.getInstance()?.evaluateWithCallback("('installedDevices')", callback)
            } else {
                WebViewController.getInstance()?.evaluateWithCallback("('removableDevices')", callback)
            }
        }

        @JvmStatic
        fun queryInstalledDevicesNumber(callback: ValueCallback<String>) {
            WebViewController.getInstance()?.evaluateWithCallback("('installedDevicesNumber')", callback)
        }

        fun sendSetupCommand(type: SetupType, deviceObj: String) {
            // A raw newline would end a single-quoted script string, so newlines are stripped
            // before escaping.
            val sanitizedJson = deviceObj.replace("\n", "")

            // escapeForScript doubles backslashes before escaping quotes, so the backslashes it
            // adds are not doubled again: a'b\c becomes a\'b\\c, giving ('setupLgDevice',
            // 'a\'b\\c') for LG.
            WebViewController.getInstance()?.evaluateScript(String.format("('${type.command}', '%s')", escapeForScript(sanitizedJson)))
        }

        fun selectInstalledDevice(deviceId: String) {
            WebViewController.getInstance()?.evaluateScript(String.format("('selectInstalledDevice', '%s')", escapeForScript(deviceId)))
        }

        fun addDevice(productId: String) {
            WebViewController.getInstance()?.evaluateScript(String.format("('addDevice', '%s')", escapeForScript(productId)))
        }

        fun querySupportedProductsAndCategories(callback: ValueCallback<String>) {
            WebViewController.getInstance()?.evaluateWithCallback("('supportedProductsAndCategories')", callback)
        }

        fun goToHome() {
            WebViewController.getInstance()?.evaluateScript("('app.goToHome')")
        }

        // The names that callers use for the members above; leaving a native screen sends the page home.
        val bridge get() = this
        fun openSetup(productId: String) = addDevice(productId)
        fun fetchDeviceCount(callback: ValueCallback<String>) = queryInstalledDevicesNumber(callback)
        fun fetchSupportedProducts(callback: ValueCallback<String>) = querySupportedProductsAndCategories(callback)
        fun requestDevices(installed: Boolean, callback: ValueCallback<String>) = queryDevices(installed, callback)
        fun requestDeviceList(installed: Boolean, callback: ValueCallback<String>) = queryDevices(installed, callback)
        fun fetchInstalledDevices(installed: Boolean, callback: ValueCallback<String>) = queryDevices(installed, callback)
        fun reset() = goToHome()
        fun clear() = goToHome()

        // Escapes a value so it stays inside a single-quoted script string
        private fun escapeForScript(value: String): String =
            value.replace("\\", "\\\\").replace("'", "\\'")
    }
}
