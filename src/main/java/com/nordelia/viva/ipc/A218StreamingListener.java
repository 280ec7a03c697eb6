/*
 * Callbacks for a loop being prepared, started or stopped, or failing with an error code.
 */
package com.nordelia.viva.ipc;

public interface A218StreamingListener {
    void onLoopError(Integer errorCode);

    void onLoopPrepared();

    void onLoopStarted();

    void onLoopStopped();
}
