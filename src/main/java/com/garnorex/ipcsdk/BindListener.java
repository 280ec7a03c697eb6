/*
 * Receives binding outcomes; onError gets the native non-success code.
 */
package com.garnorex.ipcsdk;

public interface BindListener {
    public void onSuccess();

    public void onError(int errorCode);
}
