/*
 * Device record nested in PostRegisterDeviceResult, mapped by Gson from the keys alias, online,
 * order and tclcount, with accessors that only read or replace the fields.
 */
package com.ralmerel.rmodule.thinqModule.share.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DeviceResult {
    @Expose
    @SerializedName("alias")
    public String alias;
    /**
     * Boxed Boolean and Integer types let a missing JSON key stay null instead of false or 0;
     * unboxing such a null, as in if (getOnline()), throws NullPointerException.
     */
    @Expose
    @SerializedName("online")
    public Boolean online;
    @Expose
    @SerializedName("order")
    public Integer order;
    @Expose
    @SerializedName("tclcount")
    public Integer tclcount;

    public String getAlias() {
        return this.alias;
    }

    public Boolean getOnline() {
        return this.online;
    }

    public Integer getOrder() {
        return this.order;
    }

    public Integer getTclcount() {
        return this.tclcount;
    }

    public void setAlias(String str) {
        this.alias = str;
    }

    public void setOnline(Boolean bool) {
        this.online = bool;
    }

    public void setOrder(Integer num) {
        this.order = num;
    }

    public void setTclcount(Integer num) {
        this.tclcount = num;
    }
}
