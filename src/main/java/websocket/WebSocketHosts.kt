package websocket

import android.content.Context
import app.util.AppUtils

class WebSocketHosts {
    /**
     * Only a "web.dev" pref of "1" selects dev; anything else, production.
     */
    companion object {
        /**
         * Selecting url between dev and production; the "websocket.url" setting, when set, points
         * it at another server (a stand-in on this machine).
         */
        fun selectUrl(context: Context) = AppUtils.getPref(context, "websocket.url").ifEmpty {
            if (AppUtils.getPref(context, "web.dev") == "1") "wss://wss-dev.eu-west-1.service.example"
            else "wss://wss.eu-west-1.service.example"
        }
    }
}
