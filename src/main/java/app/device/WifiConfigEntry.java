/*
 * Pairs a Wi-Fi configuration with a flag telling whether it is enabled.
 */
package app.device;

import android.net.wifi.WifiConfiguration;

public class WifiConfigEntry {
    public final WifiConfiguration config;
    public final boolean enabled;

    public WifiConfigEntry(WifiConfiguration config, boolean enabled) {
        this.config = config;
        this.enabled = enabled;
    }
}
