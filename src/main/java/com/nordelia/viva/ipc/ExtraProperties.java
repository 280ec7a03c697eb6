/*
 * Immutable holder for eight device strings: device and user ids, model, peer-to-peer id and
 * password, MAC, and firmware and hardware versions. All are set once in the constructor and read
 * through getters.
 */
package com.nordelia.viva.ipc;

public final class ExtraProperties {
    private final String devId;
    private final String fwVersion;
    private final String hwVersion;
    private final String mac;
    private final String model;
    private final String p2pId;
    private final String p2pPwd;
    private final String userId;

    /**
     * The parameters come in a different order from the field declarations. Because all eight are
     * Strings, swapped arguments compile without error, so callers must follow exactly this order.
     */
    public ExtraProperties(String devId, String userId, String model, String p2pId, String p2pPwd, String mac, String fwVersion, String hwVersion) {
        this.devId = devId;
        this.userId = userId;
        this.model = model;
        this.p2pId = p2pId;
        this.p2pPwd = p2pPwd;
        this.mac = mac;
        this.fwVersion = fwVersion;
        this.hwVersion = hwVersion;
    }

    public final String getDevId() {
        return this.devId;
    }

    public final String getFwVersion() {
        return this.fwVersion;
    }

    public final String getHwVersion() {
        return this.hwVersion;
    }

    public final String getMac() {
        return this.mac;
    }

    public final String getModel() {
        return this.model;
    }

    public final String getP2pId() {
        return this.p2pId;
    }

    public final String getP2pPwd() {
        return this.p2pPwd;
    }

    public final String getUserId() {
        return this.userId;
    }
}
