/*
 * Builds reason text from the string that logString finds for key, replacing %s placeholders left
 * to right with args. Extra args are dropped, and extra placeholders stay in the text.
 */
package com.nordelia.viva.events

import com.nordelia.viva.MainActivity

class RestReason(val key: String, val args: Array<String>) {
    override fun toString(): String {
        val activity = MainActivity.getInstance()
        val baseString: String = logString(activity, key)
        var formattedString = baseString
        for(arg in args) {
            if(formattedString.contains("%s")) {
                formattedString = formattedString.replaceFirst("%s", arg)
            }
        }
        return formattedString
    }
}
