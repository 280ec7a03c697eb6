/*
 * Parcelable description of how to reach a device: primary and secondary SSIDs, IP, port, password
 * and RSSI as strings, plus three boolean flags. The Parcel constructor reads fields back in the
 * exact order writeToParcel writes them, which the parcel requires. Instances can be stored as the
 * shared connection in DataSet.
 */
package com.ralmerel.rmodule.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ConnectionInfo implements Parcelable {
    public String ssid, ssidT2, ip, port, password, rssi;
    /**
     * All three flags default to false; the explicit initializer on isSearched does not change
     * that.
     */
    public boolean isT2, isSSL, isSearched = false;

    public ConnectionInfo () {}

    /**
     * password and rssi stay null and every flag stays false with this constructor.
     */
    public ConnectionInfo (String ssid, String ssidT2, String ip, String port) {
        this.ssid = ssid;
        this.ssidT2 = ssidT2;
        this.ip = ip;
        this.port = port;
    }

    /**
     * Booleans come back as bytes, and any nonzero byte reads as true, matching the 1/0 that
     * writeToParcel writes.
     */
    public ConnectionInfo (Parcel in) {
        ssid = in.readString();
        ssidT2 = in.readString();
        ip = in.readString();
        port = in.readString();
        password = in.readString();
        rssi = in.readString();
        isT2 = in.readByte() != 0;
        isSSL = in.readByte() != 0;
        isSearched = in.readByte() != 0;
    }

    /**
     * Parcelable.Creator used by Android to rebuild ConnectionInfo objects and typed arrays from a
     * parcel.
     */
    public static final Creator<ConnectionInfo> CREATOR = new Creator<ConnectionInfo>() {
        @Override
        public ConnectionInfo createFromParcel (Parcel in) {
            return new ConnectionInfo(in);
        }

        @Override
        public ConnectionInfo[] newArray (int size) {
            return new ConnectionInfo[size];
        }
    };

    public String getIp () {
        return ip;
    }

    public String getPassword () {
        return password;
    }

    public String getPort () {
        return port;
    }

    public String getRssi () {
        return rssi;
    }

    public String getSsid () {
        return ssid;
    }

    public String getSsidT2 () {
        return ssidT2;
    }

    public boolean isSSL () {
        return isSSL;
    }

    public boolean isSearched () {
        return isSearched;
    }

    public boolean isT2()
    {
        return isT2;
    }

    public void setIp (String ip) {
        this.ip = ip;
    }

    public void setPassword (String password) {
        this.password = password;
    }

    public void setPort (String port) {
        this.port = port;
    }

    public void setRssi (String rssi) {
        this.rssi = rssi;
    }

    public void setSSL (boolean SSL) {
        isSSL = SSL;
    }

    public void setSearched (boolean searched) {
        isSearched = searched;
    }

    public void setSsid (String ssid) {
        this.ssid = ssid;
    }

    public void setSsidT2 (String ssidT2) {
        this.ssidT2 = ssidT2;
    }

    public void setT2(boolean val)
    {
        isT2= val;
    }

    @Override
    public int describeContents () {
        return 0;
    }

    /**
     * Six strings are written first, then the three flags as one byte each, in the order isT2,
     * isSSL, isSearched.
     */
    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(ssidT2);
        dest.writeString(ip);
        dest.writeString(port);
        dest.writeString(password);
        dest.writeString(rssi);
        dest.writeByte((byte) (isT2 ? 1 : 0));
        dest.writeByte((byte) (isSSL ? 1 : 0));
        dest.writeByte((byte) (isSearched ? 1 : 0));
    }
}
