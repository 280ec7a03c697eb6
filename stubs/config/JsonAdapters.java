// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not served; the SDK drives a cloud that commands devices): only the members that the module calls.
// The module's Gson type adapters: none beyond Gson's own.
package config;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public final class JsonAdapters {
    private JsonAdapters() {}

    public static TypeAdapterFactory factory() {
        return new TypeAdapterFactory() {
            @Override
            public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) { return null; }
        };
    }
}
