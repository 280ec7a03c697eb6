/*
 * Posts the push token to app/push/update_token with fcm set to the string true; both params
 * override same-named entries of the base parameter map.
 */
package rest;

import android.content.Context;

import com.android.volley.Request;

public class PushTokenCommand extends RestCommand {

    public PushTokenCommand(final Context context) {
        super(context, Void.class);
        this.command = "app/push/update_token";
        this.method = Request.Method.POST;
    }

    public void sendPushToken(String pushToken) {
        this.params.put("pushtoken", pushToken);
        this.params.put("fcm", "true");
        execute();
    }

}
