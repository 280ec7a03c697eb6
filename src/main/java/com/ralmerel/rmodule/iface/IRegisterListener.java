/*
 * Callback interface for a product registration flow. It has one completion method per operation
 * (AP list, AP validation, stop, delete, initialization, final registration), plus progress, error
 * and log reporting.
 */
package com.ralmerel.rmodule.iface;

public interface IRegisterListener {
    void onGetApListCompleted (String mode);

    void onCheckApValidationCompleted ();

    /**
     * Progress is reported as the current step out of a total, for example step 2 of 5.
     */
    void onRegistrationProceeded (int step, int total);

    void onStopRegistrationCompleted (boolean result);

    void onDeleteProductCompleted ();

    void onInitializeRegistrationCompleted ();

    void onInitializeThinQCompleted ();

    void onErrorReceived (String errorCode, String subErrorCode, String entryAPI);

    void onLogReceived (String logMsg);

    void onRegisterProductCompleted ();
}
