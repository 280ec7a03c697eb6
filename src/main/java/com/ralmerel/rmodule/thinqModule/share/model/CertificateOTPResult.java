/*
 * Carries the body of that envelope: a top-level otp and publicKey string plus an optional list of
 * Item entries, each with its own otp. Gson fills each field by its @SerializedName key, and every
 * accessor only reads or replaces a field.
 */
package com.ralmerel.rmodule.thinqModule.share.model;

import java.util.List;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CertificateOTPResult {
    @Expose
    @SerializedName("item")
    public List<Item> item = null;
    @Expose
    @SerializedName("otp")
    public String otp;
    @Expose
    @SerializedName("publicKey")
    public String publicKey;

    /**
     * One element of the "item" array, holding only an otp string that is separate from the
     * top-level otp.
     */
    public static class Item {
        @Expose
        @SerializedName("otp")
        public String otp;

        public String getOtp() {
            return this.otp;
        }

        public void setOtp(String str) {
            this.otp = str;
        }
    }

    public List<Item> getItem() {
        return this.item;
    }

    public String getOtp() {
        return this.otp;
    }

    public String getPublicKey() {
        return this.publicKey;
    }

    public void setItem(List<Item> list) {
        this.item = list;
    }

    public void setOtp(String str) {
        this.otp = str;
    }

    public void setPublicKey(String str) {
        this.publicKey = str;
    }
}
