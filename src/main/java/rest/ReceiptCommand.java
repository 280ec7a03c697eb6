/*
 * Posts a notification receipt to app/receipt, with a foreground flag.
 */
package rest;

import android.content.Context;

import com.android.volley.Request;
import com.nordelia.viva.FeatureFlag;

public class ReceiptCommand extends RestCommand {

    public ReceiptCommand(final Context context) {
        super(context, Void.class);
        this.command = "app/receipt";
        this.method = Request.Method.POST;
    }

    public void sendReceipt(String receipt, boolean debug) {
        boolean isFeatureEnabled = FeatureFlag.isEnabled();
        this.params.put("userNotificationId", receipt);
        // The || binds tighter than ?:, so foreground is 1 when debug or the feature flag is on,
        // and 0 only when both are off.
        this.params.put("foreground", debug || isFeatureEnabled ? "1" : "0");
        execute();
    }

}
