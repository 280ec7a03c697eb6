/*
 * Plain result holder pairing a success flag with an optional code and JSON text, filled through
 * one of three constructors or the setters; fields not passed to a constructor stay null.
 */
package com.ralmerel.rmodule.thinqModule.share.model;

public class CommonResult {
    public String resultCode;
    public String resultJson;
    /**
     * The false initializer is always overwritten, since every constructor takes the flag as its
     * first argument.
     */
    public boolean result = false;

    public CommonResult(boolean result) {
        this.result = result;
    }

    public CommonResult(boolean result, String str) {
        this.result = result;
        this.resultJson = str;
    }

    /**
     * The second argument goes to resultCode and the third to resultJson, the reverse of their
     * declaration order; for example new CommonResult(false, "x", "{}") yields code "x" and JSON
     * "{}".
     */
    public CommonResult(boolean result, String str, String str2) {
        this.result = result;
        this.resultJson = str2;
        this.resultCode = str;
    }

    public String getResultCode() {
        return this.resultCode;
    }

    public String getResultJson() {
        return this.resultJson;
    }

    public boolean isResult() {
        return this.result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public void setResultCode(String str) {
        this.resultCode = str;
    }

    public void setResultJson(String str) {
        this.resultJson = str;
    }
}
