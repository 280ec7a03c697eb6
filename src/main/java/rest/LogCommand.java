/*
 * Posts a log string to app/log synchronously, so sendLog blocks its caller for up to ten seconds
 * while it waits for the reply.
 */
package rest;

import android.content.Context;

import com.android.volley.Request;

public class LogCommand extends RestCommand {

    public LogCommand(final Context context) {
        super(context, Void.class);
        this.command = "app/log";
        this.method = Request.Method.POST;
        this.setSynchronous(true);
    }

    public void sendLog(final String log) {
        this.params.put("log", log);
        execute();
    }

}
