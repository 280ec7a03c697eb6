package app.repository;

import android.content.SharedPreferences;

import com.google.gson.Gson;

import app.config.BackendConfig;
import app.config.LoadedBackendConfig;

/** The ThinQ module's preferences: the configuration is kept as JSON under "configuration". */
public class PrefsManager {
    public static PrefsManager instance;

    public final SharedPreferences preferences;
    public final Gson gson = new Gson();

    public PrefsManager(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public BackendConfig getConfig() {
        String json = preferences.getString("configuration", null);
        return json == null ? new BackendConfig() : gson.fromJson(json, LoadedBackendConfig.class);
    }
}
