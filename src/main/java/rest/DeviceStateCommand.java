/*
 * Posts a device action whose path suffix is chosen by lockMode and the requested state, and sends
 * the device id as the device param.
 */
package rest;

import android.content.Context;

import com.android.volley.Request;

public class DeviceStateCommand extends RestCommand {

    boolean lockMode;

    public DeviceStateCommand(Context context, boolean lockMode) {
        super(context, Void.class);
        this.command = "actions/";
        this.method = Request.Method.POST;
        this.lockMode = lockMode;
    }

    public void sendDeviceState(String deviceId, boolean on) {
        if (lockMode) {
            // For example, lockMode true with on true gives actions/lock, and lockMode false with
            // on false gives actions/off.
            this.command += on ? "lock" : "unlock";
        } else {
            this.command += on ? "on" : "off";
        }
        this.params.put("device", deviceId);
        execute();
    }
}
