package app.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

/** A string map kept as one JSON value in the named preferences store. */
public class PrefsMapStore {
    private static final String KEY = "map";

    public static Map<String, String> load(Context context, String store) {
        String json = context.getSharedPreferences(store, Context.MODE_PRIVATE).getString(KEY, null);
        return json == null ? null : new Gson().fromJson(json, new TypeToken<Map<String, String>>() {}.getType());
    }

    public static void save(Context context, String store, Map<String, String> map) {
        context.getSharedPreferences(store, Context.MODE_PRIVATE).edit().putString(KEY, new Gson().toJson(map)).apply();
    }
}
