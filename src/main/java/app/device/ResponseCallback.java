package app.device;

import org.json.JSONObject;

/** The answer of one exchange with the appliance's modem: its JSON, or why there is none. */
public interface ResponseCallback {
    void onJsonResult(JSONObject jsonObject);

    void onStringResult(String error);
}
