/*
 * Error report holding an error code plus an optional sub-code and entry API name, built through
 * the nested Builder.
 */
package com.ralmerel.rmodule.model;

public class ReturnMsgSet {
    public String subErrorCode;
    public String errorCode;
    public String entryAPI;

    public String getEntryAPI () {
        return entryAPI;
    }
    public String getErrorCode () {
        return errorCode;
    }
    public String getSubErrorCode () {
        return subErrorCode;
    }

    public void setEntryAPI (String entryAPI) {
        this.entryAPI = entryAPI;
    }
    public void setErrorCode (String errorCode) {
        this.errorCode = errorCode;
    }
    public void setSubErrorCode (String subErrorCode) {
        this.subErrorCode = subErrorCode;
    }

    /**
     * Copies the builder's values once, so later builder changes do not affect this object.
     */
    public ReturnMsgSet (Builder builder) {
        this.subErrorCode = builder.subErrorCode;
        this.errorCode = builder.errorCode;
        this.entryAPI = builder.entryAPI;
    }

    /**
     * errorCode is required by the constructor and is final, while subErrorCode and entryAPI are
     * optional and default to null. For example, new Builder("E1").entryAPI("x").build() leaves
     * subErrorCode null.
     */
    public static class Builder {
        public String subErrorCode = null;
        public final String errorCode;
        public String entryAPI = null;

        public Builder (final String errorCode) {
            this.errorCode = errorCode;
        }

        public Builder subErrorCode (String subCode) {
            this.subErrorCode = subCode;
            return this;
        }
        public Builder entryAPI (String entryAPI) {
            this.entryAPI = entryAPI;
            return this;
        }

        public ReturnMsgSet build () {
            return new ReturnMsgSet(this);
        }
    }
}
