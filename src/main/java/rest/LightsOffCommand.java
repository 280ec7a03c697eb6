/*
 * Posts to actions/LIGHTS_OFF, appending OFF to the base prefix.
 */
package rest;

import android.content.Context;

public class LightsOffCommand extends LightsCommand {

    public LightsOffCommand(Context context) {
        super(context);
        this.command = this.command + "OFF";
    }
}
