/*
 * Device information record that Gson maps from JSON with capitalized keys such as "DevID" and
 * "MAC" onto lowerCamel fields. Every value is kept as a String with no parsing or checks, and the
 * accessors only read or replace fields.
 */
package com.ralmerel.rmodule.thinqModule.share.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProductInfoAE {
    @Expose
    @SerializedName("HomeApStatus")
    public String homeApStatus;
    @Expose
    @SerializedName("IduSwPn")
    public String iduSwPn;
    @Expose
    @SerializedName("DevModel")
    public String devModel;
    @Expose
    @SerializedName("MAC")
    public String mAC;
    @Expose
    @SerializedName("FwVer")
    public String fwVer;
    @Expose
    @SerializedName("IduEEPROMCs")
    public String iduEEPROMCs;
    @Expose
    @SerializedName("DevID")
    public String devID;
    @Expose
    @SerializedName("DevType")
    public String devType;
    @Expose
    @SerializedName("SaAgentStatus")
    public String saAgentStatus;
    @Expose
    @SerializedName("Nation")
    public String nation;

    /**
     * Getters return the stored value as received, or null when its key was absent from the parsed
     * JSON.
     */
    public String getDevID() {
        return devID;
    }

    public String getDevModel() {
        return devModel;
    }

    public String getDevType() {
        return devType;
    }

    public String getFwVer() {
        return fwVer;
    }

    public String getHomeApStatus() {
        return homeApStatus;
    }

    public String getIduEEPROMCs() {
        return iduEEPROMCs;
    }

    public String getIduSwPn() {
        return iduSwPn;
    }

    public String getMAC() {
        return this.mAC;
    }

    public String getNation() {
        return nation;
    }

    public String getSaAgentStatus() {
        return saAgentStatus;
    }

    public void setDevID(String str) {
        this.devID = str;
    }

    public void setDevModel(String str) {
        this.devModel = str;
    }

    public void setDevType(String str) {
        this.devType = str;
    }

    public void setFwVer(String str) {
        this.fwVer = str;
    }

    public void setHomeApStatus(String str) {
        this.homeApStatus = str;
    }

    public void setIduEEPROMCs(String str) {
        this.iduEEPROMCs = str;
    }

    public void setIduSwPn(String str) {
        this.iduSwPn = str;
    }

    public void setMAC(String str) {
        this.mAC = str;
    }

    public void setNation(String str) {
        this.nation = str;
    }

    public void setSaAgentStatus(String str) {
        this.saAgentStatus = str;
    }
}
