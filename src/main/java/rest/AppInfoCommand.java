/*
 * Posts to app/info and, through its own listener, saves any non-null GatewayInfos reply as
 * GatewayLocations; failures are ignored.
 */
package rest;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.nordelia.viva.models.GatewayInfos;
import com.nordelia.viva.models.GatewayLocations;

public class AppInfoCommand extends RestCommand implements Callback<GatewayInfos> {

    public AppInfoCommand(final Context context) {
        super(context, GatewayInfos.class);
        this.addListener(this);
        this.command = "app/info";
        this.method = Request.Method.POST;
    }

    @Override
    public void onSuccess(GatewayInfos infos) {
        if (infos != null) {
            GatewayLocations locations = new GatewayLocations(getContext(), infos);
            locations.save();
        }
    }

    @Override
    public void onError(VolleyError error) {

    }

    @Override
    public void execute() {
        // Overriding only widens RestCommand's protected execute to public, so callers outside
        // subclasses can send this command.
        super.execute();
    }
}
