/*
 * Immutable result of an upgrade-status check: whether the device has received the new firmware
 * file, plus the old and new firmware version strings.
 */
package com.nordelia.viva.ipc;

public final class IsA218UpgradingResponse {
    private final boolean hasDeviceReceivedNewFwFile;
    private final String newFirmwareVersion;
    private final String oldFirmwareVersion;

    /**
     * The arguments run flag, old version, new version, while the fields list the new version
     * first; both versions are Strings, so a swap would not be caught at compile time.
     */
    public IsA218UpgradingResponse(boolean hasDeviceReceivedNewFwFile, String oldFirmwareVersion, String newFirmwareVersion) {
        this.hasDeviceReceivedNewFwFile = hasDeviceReceivedNewFwFile;
        this.oldFirmwareVersion = oldFirmwareVersion;
        this.newFirmwareVersion = newFirmwareVersion;
    }

    public final boolean getHasDeviceReceivedNewFwFile() {
        return this.hasDeviceReceivedNewFwFile;
    }

    public final String getNewFirmwareVersion() {
        return this.newFirmwareVersion;
    }

    public final String getOldFirmwareVersion() {
        return this.oldFirmwareVersion;
    }
}
