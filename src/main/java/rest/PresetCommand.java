/*
 * Posts to a preset path built by applyPreset, which replaces the empty path: id 7 gives
 * presets/7?do=apply.
 */
package rest;

import android.content.Context;

import com.android.volley.Request;

public class PresetCommand extends RestCommand {

    public PresetCommand(final Context context) {
        super(context, Void.class);
        this.command = "";
        this.method = Request.Method.POST;
    }

    public void applyPreset(String id) {
        this.command = String.format("presets/%s?do=apply", id);
        execute();
    }

}
