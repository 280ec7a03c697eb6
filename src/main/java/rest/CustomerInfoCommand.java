/*
 * Posts to customer/info with a Gateway reply type but registers no listener, so a caller must use
 * addListener to receive the reply.
 */
package rest;

import android.content.Context;

import com.android.volley.Request;
import com.nordelia.viva.models.gateway.Gateway;

public class CustomerInfoCommand extends RestCommand {

    public CustomerInfoCommand(final Context context) {
        super(context, Gateway.class);
        this.command = "customer/info";
        this.method = Request.Method.POST;
    }

    @Override
    public void execute() {
        super.execute();
    }
}
