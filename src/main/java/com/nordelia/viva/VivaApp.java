package com.nordelia.viva;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;

/**
 * Multidex application, so classes in secondary dex files load. WorkManager starts on first use
 * with its default configuration.
 */
public class VivaApp extends MultiDexApplication implements Configuration.Provider {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once per process, before any activity is created.
        registerActivityLifecycleCallbacks(new AppLifecycleCallbacks());
    }
}
