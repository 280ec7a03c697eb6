/*
 * Response envelope whose "result" object Gson parses into a GateWayUriResult and whose
 * "resultCode" stays a String; either field is null when its key is absent.
 */
package com.ralmerel.rmodule.thinqModule.share.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GateWayUri {
    @Expose
    @SerializedName("result")
    public GateWayUriResult result;
    @Expose
    @SerializedName("resultCode")
    public String resultCode;

    public GateWayUriResult getResult() {
        return this.result;
    }

    public String getResultCode() {
        return this.resultCode;
    }

    public void setResult(GateWayUriResult gateWayUriResult) {
        this.result = gateWayUriResult;
    }

    public void setResultCode(String str) {
        this.resultCode = str;
    }
}
