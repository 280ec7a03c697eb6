/*
 * Response envelope whose "result" object becomes a DeviceResult and whose "resultCode" is kept as
 * text; absent keys leave the matching field null.
 */
package com.ralmerel.rmodule.thinqModule.share.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PostRegisterDeviceResult {
    @Expose
    @SerializedName("result")
    public DeviceResult result;
    @Expose
    @SerializedName("resultCode")
    public String resultCode;

    public DeviceResult getResult() {
        return this.result;
    }

    public String getResultCode() {
        return this.resultCode;
    }

    public void setResult(DeviceResult deviceResult) {
        this.result = deviceResult;
    }

    public void setResultCode(String str) {
        this.resultCode = str;
    }
}
