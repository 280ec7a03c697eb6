package com.ralmerel.rmodule.model;

import app.network.s_2;

import eg.e0_2;

import option.TriggerOption;

/**
 * Outcome of a request. result, resultType and response are fixed at construction, while errorCode
 * can still be reassigned.
 */
public class ResultDataSet {
    public final boolean result;
    public final TriggerOption resultType;
    public final s_2<e0_2> response;
    public String errorCode;

    public ResultDataSet (boolean result, TriggerOption resultType, s_2<e0_2> response, String errorCode) {
        this.result = result;
        this.resultType = resultType;
        this.response = response;
        this.errorCode = errorCode;
    }

    /**
     * errorCode is left null by this constructor.
     */
    public ResultDataSet (boolean result, TriggerOption resultType, s_2<e0_2> response) {
        this.result = result;
        this.resultType = resultType;
        this.response = response;
    }

    public String getErrorCode () {
        return errorCode;
    }

    public s_2<e0_2> getResponse () {
        return response;
    }

    public TriggerOption getResultType () {
        return resultType;
    }

    public boolean isResult () {
        return result;
    }
}
