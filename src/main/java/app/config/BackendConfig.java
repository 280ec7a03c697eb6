package app.config;

/** The ThinQ module's saved configuration; a plain one means none was saved yet. */
public class BackendConfig {
    public boolean isLoaded() {
        return false;
    }

    public static LoadedBackendConfig.Builder builder() {
        return new LoadedBackendConfig.Builder();
    }
}
