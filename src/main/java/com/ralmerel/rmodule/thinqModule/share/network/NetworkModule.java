/*
 * Holds one process-wide ServiceServerModule built from the application context and forwards API
 * creation to it, so every caller shares the same server module.
 */
package com.ralmerel.rmodule.thinqModule.share.network;

import android.annotation.SuppressLint;
import android.content.Context;

import thinq.Thinq2Api;

// Singleton
public class NetworkModule {

    /**
     * The lint warning is suppressed because the held module receives only the application
     * context, never the caller's Context.
     */
    @SuppressLint("StaticFieldLeak")
    public static NetworkModule sInstance;

    public final ServiceServerModule serviceServerModule;

    /**
     * Once the instance exists, the context passed on later calls is ignored.
     */
    public static synchronized NetworkModule getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NetworkModule(context);
        }
        return sInstance;
    }

    public NetworkModule(Context context) {
        this.serviceServerModule = new ServiceServerModule(context.getApplicationContext());
    }

    public Thinq2Api communicateThinq2(String accessToken, String userNo) {
        return serviceServerModule.communicateThinq2(accessToken, userNo);
    }
}
