/*
 * Payload of the GateWayUri envelope: a language code and a URI string, both copied verbatim from
 * JSON with no validation, plus a toString that shows both values.
 */
package com.ralmerel.rmodule.thinqModule.share.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GateWayUriResult {
    @Expose
    @SerializedName("languageCode")
    public String languageCode;
    @Expose
    @SerializedName("thinq2Uri")
    public String thinq2Uri;

    public String getLanguageCode() {
        return this.languageCode;
    }

    public String getThinq2Uri() {
        return this.thinq2Uri;
    }

    public void setLanguageCode(String str) {
        this.languageCode = str;
    }

    public void setThinq2Uri(String str) {
        this.thinq2Uri = str;
    }

    /**
     * Null fields print as the word null inside the quotes, e.g. languageCode "en" with no URI
     * gives GateWayUriResult{languageCode='en', thinq2Uri='null'}.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("GateWayUriResult{languageCode='");
        sb.append(this.languageCode);
        sb.append('\'');
        sb.append(", thinq2Uri='");
        sb.append(this.thinq2Uri);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }
}
