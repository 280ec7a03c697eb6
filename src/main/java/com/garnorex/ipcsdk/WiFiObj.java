/*
 * Mutable holder for one scanned Wi-Fi network, and the element type of the list passed to
 * SearchWiFiListener.onSuccess. It stores the SSID plus integer signal, mode, encryption type and
 * status values.
 */
package com.garnorex.ipcsdk;

/**
 * Fields stay at their defaults (null SSID, zero numbers) until the matching setter is called.
 */
public class WiFiObj {
    private String ssid;
    private int signal;
    private int mode;
    private int enctype;
    private int wifiStatus;

    public int getEnctype() {
        return enctype;
    }

    public int getMode() {
        return mode;
    }

    public int getSignal() {
        return signal;
    }

    public String getSsid() {
        return ssid;
    }

    public int getWifiStatus() {
        return wifiStatus;
    }

    public void setEnctype(int enctype) {
        this.enctype = enctype;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSignal(int signal) {
        this.signal = signal;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setWifiStatus(int wifiStatus) {
        this.wifiStatus = wifiStatus;
    }

}
