package app.state;

import java.util.List;
import java.util.Map;

public interface SavedStateRegistry {

    /**
     * Whether [value] can be saved.
     */
    boolean canSave(Object value);

    /**
     * Consumes previously saved value associated with the [key].
     *
     * @param key used during [registerSavedStateProvider] call to associate provider with the
     * key.
     */
    Object consumeRestoredStateForKey(String key);

    /**
     * Registers a value provider.
     *
     * @param key used to associate the return value of the [valueProvider] with the key.
     * @param valueProvider called when state has to be saved.
     * @return [Registration] for the provider.
     */
    Registration registerSavedStateProvider(String key, kotlin.jvm.functions.Function0<? extends Object> valueProvider);

    /**
     * Each key maps to a list, so one key can hold several saved values.
     */
    Map<String, List<Object>> getAllValues();

    /**
     * Registration for the value provider.
     */
    interface Registration {

        /**
         * Unregisters the value provider.
         */
        void unregister();
    }
}
