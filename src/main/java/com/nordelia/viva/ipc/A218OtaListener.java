/*
 * Callbacks for an over-the-air update's progress value, success and failure.
 */
package com.nordelia.viva.ipc;

public interface A218OtaListener {
    void onFailure();

    void onProgress(int value);

    void onSuccess();
}
