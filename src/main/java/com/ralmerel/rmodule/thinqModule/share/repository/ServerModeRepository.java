/*
 * Reads the server mode from shared preferences, where it is stored as JSON, and falls back to a
 * production default when nothing is stored. ServerMode is an immutable value whose equality
 * compares the run level, backend mode and lime mode only.
 */
package com.ralmerel.rmodule.thinqModule.share.repository;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Objects;

public class ServerModeRepository {
    public static ServerModeRepository instance;

    public final SharedPreferences preferences;
    public final Gson gson;

    public ServerModeRepository(SharedPreferences preferences) {
        this.preferences = preferences;
        gson = new GsonBuilder().create();
    }

    public ServerMode getServerMode() {
        // The key is literally "preferences"; an absent or empty value returns the default without
        // any parsing.
        String serverMode = preferences.getString("preferences", "");
        if (TextUtils.isEmpty(serverMode)) {
            Log.d("ServerModeRepository", "no server mode is stored. use default mode");
            return ServerMode.DEFAULT_SERVER_MODE;
        }
        // Gson parses the stored JSON. Text that is not valid JSON makes fromJson throw instead of
        // falling back to the default.
        return gson.fromJson(serverMode, ServerMode.class);
    }

    /**
     * Keep stops shrinking from renaming these fields, because Gson matches them against JSON keys
     * by name.
     */
    @Keep
    public static class ServerMode {
        public static final ServerMode DEFAULT_SERVER_MODE = new ServerMode("PRD", "OP", "OP", false);
        public final String runLevel;
        public final String backendMode;
        public final String limeMode;
        public final boolean debugMode;

        public ServerMode(String runLevel, String backendMode, String limeMode, boolean debugMode) {
            this.runLevel = runLevel;
            this.backendMode = backendMode;
            this.limeMode = limeMode;
            this.debugMode = debugMode;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // The getClass comparison, rather than instanceof, means a subclass instance never
            // equals a ServerMode.
            if (o == null || ServerMode.class != o.getClass()) return false;
            ServerMode that = (ServerMode) o;
            // debugMode is left out, so two modes that differ only in debugMode are equal.
            // hashCode leaves it out the same way to stay consistent with equals.
            return Objects.equals(runLevel, that.runLevel) &&
                    Objects.equals(backendMode, that.backendMode) &&
                    Objects.equals(limeMode, that.limeMode);
        }

        @Override
        public int hashCode() {
            return Objects.hash(runLevel, backendMode, limeMode);
        }
    }
}
