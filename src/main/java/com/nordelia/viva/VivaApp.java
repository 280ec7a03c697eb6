package com.nordelia.viva;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

/**
 * Multidex application, so classes in secondary dex files load.
 */
public class VivaApp extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once per process, before any activity is created.
        registerActivityLifecycleCallbacks(new AppLifecycleCallbacks());
    }
}
