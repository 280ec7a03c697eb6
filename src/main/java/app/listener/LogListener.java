package app.listener;

import org.json.JSONArray;
import org.json.JSONObject;

/** What the device plug-ins report to the ThinQ registration as it runs. */
public interface LogListener {
    void onSetDeviceInfoFinished();
    void onRequestError(Object errorCode, short requestFunctionType);
    void onResultReceived(String result);
    void onApListReceived(JSONArray apList);
    void onProductInfoReceived(JSONObject json);
    void onCancelSetupFinished();
    void onReleaseDevFinished(String result);
    void onApListFromModemReceived(String apListResult);
    void onErrorReceived(String key, String eqc, String eqv);
    void onLogReceived(String str);
    void onRegistrationProceeded(int maxStep, int currentStep);
    void onSetCertInfoResult(String result);
    void onSetApInfoResult(String result);
    void onRetryRequested(short requestFunctionType);
}
