/*
 * Gson model for a client registration reply, holding a result code and a result message.
 */
package com.ralmerel.rmodule.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GetRegisterClientResult {
    @Expose
    @SerializedName("resultCode")
    public String resultCode;

    /**
     * The JSON key "result" maps to resultMessage.
     */
    @Expose
    @SerializedName("result")
    public String resultMessage;


    public String getResultCode () {
        return resultCode;
    }
    public String getResultMessage () {
        return resultMessage;
    }
}
