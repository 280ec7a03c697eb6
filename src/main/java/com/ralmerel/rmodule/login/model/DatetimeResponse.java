/*
 * Gson model for a date/time response, mapping the JSON keys timestamp, date and status onto
 * public fields.
 */
package com.ralmerel.rmodule.login.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DatetimeResponse {

    @Expose
    @SerializedName("timestamp")
    public String timestamp;
    @Expose
    @SerializedName("date")
    public String date;
    /**
     * Boxed Integer, so it stays null when the key is absent; no getter exposes it.
     */
    @Expose
    @SerializedName("status")
    public Integer status;


    public String getTimestamp () {
        return timestamp;
    }

    public String getDate () {
        return date;
    }


}
