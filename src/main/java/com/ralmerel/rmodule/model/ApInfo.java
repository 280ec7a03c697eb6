/*
 * Parcelable description of an access point: SSID, security, quality, encryption, capabilities,
 * BSSID, password and RSSI, all as strings. writeToParcel and the Parcel constructor must handle
 * the fields in the same order, because a parcel is read back sequentially. CREATOR is the entry
 * point Android uses to rebuild instances from a parcel.
 */
package com.ralmerel.rmodule.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ApInfo implements Parcelable {
    /**
     * All fields are public and may be null; the getters and setters only mirror them.
     */
    public String ssid, security, qualilty, encryption, capabilities, bssId, pw, rssi;

    public ApInfo () {
    }

    /**
     * rssi is not set here, so it stays null until setRssi is called.
     */
    public ApInfo (String ssid, String security, String qualilty, String encryption, String capabilities, String bssId, String pw) {
        this.ssid = ssid;
        this.security = security;
        this.qualilty = qualilty;
        this.encryption = encryption;
        this.capabilities = capabilities;
        this.bssId = bssId;
        this.pw = pw;
    }

    public ApInfo (String ssid, String security, String qualilty, String encryption, String capabilities, String bssId, String pw, String rssi) {
        this.ssid = ssid;
        this.security = security;
        this.qualilty = qualilty;
        this.encryption = encryption;
        this.capabilities = capabilities;
        this.bssId = bssId;
        this.pw = pw;
        this.rssi = rssi;
    }

    /**
     * The read order (ssid, security, qualilty, encryption, capabilities, bssId, pw, rssi) must
     * match writeToParcel exactly. Adding a field means adding it at the same position in both
     * methods.
     */
    public ApInfo (Parcel in) {
        ssid = in.readString();
        security = in.readString();
        qualilty = in.readString();
        encryption = in.readString();
        capabilities = in.readString();
        bssId = in.readString();
        pw = in.readString();
        rssi = in.readString();
    }

    /**
     * Parcelable.Creator required for unparceling; newArray only allocates an array of null slots.
     */
    public static final Creator<ApInfo> CREATOR = new Creator<ApInfo>() {
        @Override
        public ApInfo createFromParcel (Parcel in) {
            return new ApInfo(in);
        }

        @Override
        public ApInfo[] newArray (int size) {
            return new ApInfo[size];
        }
    };

    public String getBssId () {
        return bssId;
    }

    public String getCapabilities () {
        return capabilities;
    }

    public String getEncryption () {
        return encryption;
    }

    public String getPw () {
        return pw;
    }

    public String getQualilty () {
        return qualilty;
    }

    public String getRssi () {
        return rssi;
    }

    public String getSecurity () {
        return security;
    }

    public String getSsid () {
        return ssid;
    }

    public void setBssId (String bssId) {
        this.bssId = bssId;
    }

    public void setCapabilities (String capabilities) {
        this.capabilities = capabilities;
    }

    public void setEncryption (String encryption) {
        this.encryption = encryption;
    }

    public void setPw (String pw) {
        this.pw = pw;
    }

    public void setQualilty (String qualilty) {
        this.qualilty = qualilty;
    }

    public void setRssi (String rssi) {
        this.rssi = rssi;
    }

    public void setSecurity (String security) {
        this.security = security;
    }

    public void setSsid (String ssid) {
        this.ssid = ssid;
    }

    /**
     * Returns 0 because the parcel holds only strings and no file descriptors.
     */
    @Override
    public int describeContents () {
        return 0;
    }

    /**
     * flags are ignored; all eight strings are written, null ones included.
     */
    @Override
    public void writeToParcel (Parcel dest, int flags) {
        dest.writeString(ssid);
        dest.writeString(security);
        dest.writeString(qualilty);
        dest.writeString(encryption);
        dest.writeString(capabilities);
        dest.writeString(bssId);
        dest.writeString(pw);
        dest.writeString(rssi);
    }
}
