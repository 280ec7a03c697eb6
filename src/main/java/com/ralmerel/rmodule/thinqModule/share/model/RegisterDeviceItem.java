/*
 * Flat record of nineteen String fields that Gson maps to and from the keys given by
 * @SerializedName. Callers fill it through setters and read back only the country code, device id
 * and SSID through getters, while toString lists every field in one line.
 */
package com.ralmerel.rmodule.thinqModule.share.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RegisterDeviceItem {
    @Expose
    @SerializedName("aliasPrefix")
    public String aliasPrefix;
    @Expose
    @SerializedName("ciphertext")
    public String ciphertext;
    @Expose
    @SerializedName("countryCode")
    public String countryCode;
    @Expose
    @SerializedName("deviceCode")
    public String deviceCode;
    @Expose
    @SerializedName("deviceId")
    public String deviceId;
    @Expose
    @SerializedName("deviceType")
    public String deviceType;
    @Expose
    @SerializedName("fwVer")
    public String fwVer;
    @Expose
    @SerializedName("macAddress")
    public String macAddress;
    @Expose
    @SerializedName("modelName")
    public String modelName;
    /**
     * Stored as text rather than a boolean; whatever string the caller sets is written to JSON
     * unchanged.
     */
    @Expose
    @SerializedName("parallelYn")
    public String parallelYn;
    @Expose
    @SerializedName("platformType")
    public String platformType;
    @Expose
    @SerializedName("remoteControlType")
    public String remoteControlType;
    @Expose
    @SerializedName("sdsGuide")
    public String sdsGuide;
    /**
     * serverType has no setter, unlike every other field, so it is filled only by assigning the
     * public field directly or by Gson when parsing.
     */
    @Expose
    @SerializedName("serverType")
    public String serverType;
    @Expose
    @SerializedName("ssid")
    public String ssid;
    @Expose
    @SerializedName("ssidPass")
    public String ssidPass;
    @Expose
    @SerializedName("subDevice")
    public String subDevice;
    @Expose
    @SerializedName("subModelName")
    public String subModelName;
    @Expose
    @SerializedName("timezoneCode")
    public String timezoneCode;

    /**
     * Only countryCode, deviceId and ssid have getters; all other values are read through the
     * public fields themselves.
     */
    public String getCountryCode() {
        return this.countryCode;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public String getSsid() {
        return this.ssid;
    }

    public void setAliasPrefix(String str) {
        this.aliasPrefix = str;
    }

    public void setCiphertext(String str) {
        this.ciphertext = str;
    }

    public void setCountryCode(String str) {
        this.countryCode = str;
    }

    public void setDeviceCode(String str) {
        this.deviceCode = str;
    }

    public void setDeviceId(String str) {
        this.deviceId = str;
    }

    public void setDeviceType(String str) {
        this.deviceType = str;
    }

    public void setFwVer(String str) {
        this.fwVer = str;
    }

    public void setMacAddress(String str) {
        this.macAddress = str;
    }

    public void setModelName(String str) {
        this.modelName = str;
    }

    public void setParallelYn(String str) {
        this.parallelYn = str;
    }

    public void setPlatformType(String str) {
        this.platformType = str;
    }

    public void setRemoteControlType(String str) {
        this.remoteControlType = str;
    }

    public void setSdsGuide(String str) {
        this.sdsGuide = str;
    }

    public void setSsid(String str) {
        this.ssid = str;
    }

    public void setSsidPass(String str) {
        this.ssidPass = str;
    }

    public void setSubDevice(String str) {
        this.subDevice = str;
    }

    /**
     * Writes subModelName although the method is named setSubModelNm; the JSON key stays
     * "subModelName" because it comes from the field annotation.
     */
    public void setSubModelNm(String str) {
        this.subModelName = str;
    }

    public void setTimezoneCode(String str) {
        this.timezoneCode = str;
    }

    /**
     * Lists all nineteen fields in a fixed order that differs from declaration order, starting
     * with serverType, and null values print as 'null'; e.g. with only modelName set to "X" the
     * output begins RegisterDeviceItem{serverType='null', modelName='X', subModelName='null'.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each later field follows the pattern ", name='" then value then a closing quote, and
        // quotes inside values are not escaped, so adding a field means inserting one such block
        // before the final brace.
        sb.append("RegisterDeviceItem{serverType='");
        sb.append(this.serverType);
        sb.append('\'');
        sb.append(", modelName='");
        sb.append(this.modelName);
        sb.append('\'');
        sb.append(", subModelName='");
        sb.append(this.subModelName);
        sb.append('\'');
        sb.append(", deviceType='");
        sb.append(this.deviceType);
        sb.append('\'');
        sb.append(", deviceCode='");
        sb.append(this.deviceCode);
        sb.append('\'');
        sb.append(", deviceId='");
        sb.append(this.deviceId);
        sb.append('\'');
        sb.append(", fwVer='");
        sb.append(this.fwVer);
        sb.append('\'');
        sb.append(", countryCode='");
        sb.append(this.countryCode);
        sb.append('\'');
        sb.append(", aliasPrefix='");
        sb.append(this.aliasPrefix);
        sb.append('\'');
        sb.append(", ssid='");
        sb.append(this.ssid);
        sb.append('\'');
        sb.append(", macAddress='");
        sb.append(this.macAddress);
        sb.append('\'');
        sb.append(", ssidPass='");
        sb.append(this.ssidPass);
        sb.append('\'');
        sb.append(", timezoneCode='");
        sb.append(this.timezoneCode);
        sb.append('\'');
        sb.append(", parallelYn='");
        sb.append(this.parallelYn);
        sb.append('\'');
        sb.append(", ciphertext='");
        sb.append(this.ciphertext);
        sb.append('\'');
        sb.append(", subDevice='");
        sb.append(this.subDevice);
        sb.append('\'');
        sb.append(", sdsGuide='");
        sb.append(this.sdsGuide);
        sb.append('\'');
        sb.append(", remoteControlType='");
        sb.append(this.remoteControlType);
        sb.append('\'');
        sb.append(", platformType='");
        sb.append(this.platformType);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }
}
