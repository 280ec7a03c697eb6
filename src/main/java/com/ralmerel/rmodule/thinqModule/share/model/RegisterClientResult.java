/*
 * Immutable outcome built only through the nested Builder: the success flag is required up front,
 * while errorType, jsonMsg and errorCode are optional and default to null.
 */
package com.ralmerel.rmodule.thinqModule.share.model;

public class RegisterClientResult {

    /**
     * Chain calls and finish with build, e.g. new
     * Builder(false).errorType(ResultType.REGISTER_FAILURE).errorCode(code).build(); each setter
     * returns this, and build copies the current values into final fields, so later changes to the
     * builder do not alter results already built.
     */
    public static class Builder {
        public ResultType errorType = null;
        public String jsonMsg = null;
        public String errorCode = null;
        public final boolean result;

        public Builder(boolean result) {
            this.result = result;
        }

        public RegisterClientResult build() {
            return new RegisterClientResult(this);
        }

        public Builder errorCode(String code) {
            errorCode = code;
            return this;
        }

        public Builder errorType(ResultType type) {
            errorType = type;
            return this;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public ResultType getErrorType() {
            return errorType;
        }

        public String getJsonMsg() {
            return jsonMsg;
        }

        public boolean isResult() {
            return result;
        }

        public Builder jsonMsg(String msg) {
            jsonMsg = msg;
            return this;
        }
    }

    public final boolean result;
    public final ResultType errorType;
    public final String jsonMsg;
    public final String errorCode;

    /**
     * Private, so the Builder is the only way to create an instance.
     */
    private RegisterClientResult(Builder builder) {
        this.result = builder.result;
        this.errorType = builder.errorType;
        this.jsonMsg = builder.jsonMsg;
        this.errorCode = builder.errorCode;
    }
}
