/*
 * Outcome kinds stored in RegisterClientResult's errorType, SUCCESS included.
 */
package com.ralmerel.rmodule.thinqModule.share.model;

public enum ResultType {
    LGACCOUNT_REFRESH_TOKEN_EXPIRED,
    REGISTER_FAILURE,
    SUCCESS,
    UNKNOWN,
    NEED_TERMS_UPDATED
}
