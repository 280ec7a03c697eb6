/*
 * Holds a parsed JSON response envelope: Gson maps the key "result" onto a nested
 * CertificateOTPResult and "resultCode" onto a String. A key absent from the JSON leaves its field
 * null, so callers check both before use.
 */
package com.ralmerel.rmodule.thinqModule.share.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CertificateOTP {
    @Expose
    @SerializedName("result")
    public CertificateOTPResult result;
    @Expose
    @SerializedName("resultCode")
    public String resultCode;

    public CertificateOTPResult getResult() {
        return this.result;
    }

    public String getResultCode() {
        return this.resultCode;
    }

    public void setResult(CertificateOTPResult certificateOTPResult) {
        this.result = certificateOTPResult;
    }

    public void setResultCode(String str) {
        this.resultCode = str;
    }
}
