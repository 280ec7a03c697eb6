/*
 * Posts to actions/LIGHTS_ON, appending ON to the base prefix.
 */
package rest;

import android.content.Context;

public class LightsOnCommand extends LightsCommand {

    public LightsOnCommand(Context context) {
        super(context);
        this.command = this.command + "ON";
    }
}
