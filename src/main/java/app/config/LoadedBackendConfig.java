package app.config;

import app.registration.WfmBackendParam;
import app.util.SecretStore;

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
            // the OP account gateway's signing secret and app key, kept as the secret store holds them
            config.oauthSecretKey = SecretStore.lookup(WfmBackendParam.OP_WFM_BACKEND_PARAM_OAUTH_SECRET_KEY.value);
            config.opConfigValue = SecretStore.lookup(WfmBackendParam.OP_WFM_BACKEND_PARAM_OAUTH_CLIENT_KEY.value);
            return config;
        }
    }
}
