/*
 * Callbacks that report an action's failure or success, each given a Context.
 */
package com.nordelia.viva.events;

import android.content.Context;

public interface ActionListener {
    void onFailure(Context context);

    void onSuccess(Context context);
}
