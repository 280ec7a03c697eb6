/*
 * Device information record in a second JSON shape, using lowerCamel keys plus "encrypt_val" where
 * ProductInfoAE uses capitalized ones. Gson fills the thirteen String fields by their
 * @SerializedName keys and the accessors only read or replace them, so every value, even
 * remainingTime or the checksum, arrives as text and is never parsed here.
 */
package com.ralmerel.rmodule.thinqModule.share.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProductInfoT2 {
    @Expose
    @SerializedName("errorcodeDisplay")
    public String errorcodeDisplay;
    @Expose
    @SerializedName("mac")
    public String mac;
    @Expose
    @SerializedName("modemVer")
    public String modemVer;
    @Expose
    @SerializedName("softwareVer")
    public String softwareVer;
    @Expose
    @SerializedName("agentVer")
    public String agentVer;
    /**
     * Held as a String, so any arithmetic on the time requires the caller to parse it and handle
     * null or non-numeric text.
     */
    @Expose
    @SerializedName("remainingTime")
    public String remainingTime;
    @Expose
    @SerializedName("protocolVer")
    public String protocolVer;
    @Expose
    @SerializedName("encrypt_val")
    public String encrypt_val;
    @Expose
    @SerializedName("deviceType")
    public String deviceType;
    @Expose
    @SerializedName("modelName")
    public String modelName;
    @Expose
    @SerializedName("countryCode")
    public String countryCode;
    @Expose
    @SerializedName("eepromChecksum")
    public String eepromChecksum;
    @Expose
    @SerializedName("uuid")
    public String uuid;

    /**
     * Each getter returns null for a key that was missing from the parsed JSON.
     */
    public String getAgentVer() {
        return this.agentVer;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public String getDeviceType() {
        return this.deviceType;
    }

    public String getEepromChecksum() {
        return this.eepromChecksum;
    }

    public String getEncrypt_val() {
        return this.encrypt_val;
    }

    public String getErrorcodeDisplay() {
        return this.errorcodeDisplay;
    }

    public String getMac() {
        return this.mac;
    }

    public String getModelName() {
        return this.modelName;
    }

    public String getModemVer() {
        return this.modemVer;
    }

    public String getProtocolVer() {
        return this.protocolVer;
    }

    public String getRemainingTime() {
        return this.remainingTime;
    }

    public String getSoftwareVer() {
        return this.softwareVer;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setAgentVer(String str) {
        this.agentVer = str;
    }

    public void setCountryCode(String str) {
        this.countryCode = str;
    }

    public void setDeviceType(String str) {
        this.deviceType = str;
    }

    public void setEepromChecksum(String str) {
        this.eepromChecksum = str;
    }

    public void setEncrypt_val(String str) {
        this.encrypt_val = str;
    }

    public void setErrorcodeDisplay(String str) {
        this.errorcodeDisplay = str;
    }

    public void setMac(String str) {
        this.mac = str;
    }

    public void setModelName(String str) {
        this.modelName = str;
    }

    public void setModemVer(String str) {
        this.modemVer = str;
    }

    public void setProtocolVer(String str) {
        this.protocolVer = str;
    }

    public void setRemainingTime(String str) {
        this.remainingTime = str;
    }

    public void setSoftwareVer(String str) {
        this.softwareVer = str;
    }

    public void setUuid(String str) {
        this.uuid = str;
    }
}
