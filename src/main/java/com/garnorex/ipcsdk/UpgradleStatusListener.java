/*
 * Callback that reports an upgrade's status value together with its progress as two integers.
 */
package com.garnorex.ipcsdk;

public interface UpgradleStatusListener {
    void onUpgradle(int dcstatus, int progress);
}
