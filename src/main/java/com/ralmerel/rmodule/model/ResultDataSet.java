/*
 * Immutable outcome of a request: a success flag, the TriggerOption that identifies the request
 * type, and the raw HTTP response. An optional error code is also kept. Instances are delivered
 * through IResponseComplete.complete.
 */
package com.ralmerel.rmodule.model;

import retrofit2.Response;

import okhttp3.ResponseBody;

import option.TriggerOption;

public class ResultDataSet {
    public final boolean result;
    public final TriggerOption resultType;
    public final Response<ResponseBody> response;
    /**
     * The only non-final field; it is still null when the three-argument constructor is used.
     */
    public String errorCode;

    public ResultDataSet (boolean result, TriggerOption resultType, Response<ResponseBody> response, String errorCode) {
        this.result = result;
        this.resultType = resultType;
        this.response = response;
        this.errorCode = errorCode;
    }

    /**
     * Used when there is no error code to report; errorCode remains null.
     */
    public ResultDataSet (boolean result, TriggerOption resultType, Response<ResponseBody> response) {
        this.result = result;
        this.resultType = resultType;
        this.response = response;
    }

    public String getErrorCode () {
        return errorCode;
    }

    public Response<ResponseBody> getResponse () {
        return response;
    }

    public TriggerOption getResultType () {
        return resultType;
    }

    public boolean isResult () {
        return result;
    }
}
