package app.config;

import java.util.Locale;

/** The configuration that initializeThinQ saved: the client, country, keys and addresses that the module's headers carry. */
public class LoadedBackendConfig extends BackendConfig {
    public String clientId;
    public String countryCode;
    public String languageCode;
    public String apiKey;
    public String packageName;
    public String origin;
    public String appPass;
    public String oauthSecretKey;
    public String opConfigValue;
    public String baseUrl;

    @Override
    public boolean isLoaded() {
        return true;
    }

    public static class Builder {
        public String clientId;
        public String countryCode;
        public String apiKey;
        public String packageName;
        public String origin;
        public String appPass;

        public LoadedBackendConfig build() {
            LoadedBackendConfig config = new LoadedBackendConfig();
            config.clientId = clientId;
            config.countryCode = countryCode;
            config.languageCode = Locale.getDefault().getLanguage();
            config.apiKey = apiKey;
            config.packageName = packageName;
            config.origin = origin;
            config.appPass = appPass;
            return config;
        }
    }
}
