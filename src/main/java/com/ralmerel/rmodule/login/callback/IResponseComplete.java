/*
 * Single-method callback that hands a finished request's ResultDataSet back to the caller.
 */
package com.ralmerel.rmodule.login.callback;

import com.ralmerel.rmodule.model.ResultDataSet;

public interface IResponseComplete {
    void complete (final ResultDataSet datSet);
}
