/*
 * Base for the lights actions: subclasses append ON or OFF to actions/LIGHTS_, and send is the
 * public way to execute.
 */
package rest;

import android.content.Context;

import com.android.volley.Request;

public abstract class LightsCommand  extends RestCommand {

    public LightsCommand(final Context context) {
        super(context, Void.class);
        this.command = "actions/LIGHTS_";
        this.method = Request.Method.POST;
    }

    public void send() {
        execute();
    }
}
