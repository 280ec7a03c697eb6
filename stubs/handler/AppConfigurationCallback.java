// Stand-in for an internal part of the appliance vendor's registration SDK (not in the tree and not served; the SDK drives a cloud that commands devices): only the members that the module calls.
// The gateway address arrives: the ThinQ service's address and language are kept in the module's configuration, and the
// module goes on to the user's profile; a failure is reported as a network error.
package handler;

import app.config.LoadedBackendConfig;
import app.repository.PrefsManager;
import app.wifi.WifiUtils;
import com.ralmerel.rmodule.controller.RegisterManager;
import com.ralmerel.rmodule.thinqModule.share.model.GateWayUri;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppConfigurationCallback implements Callback<GateWayUri> {
    private final RegisterManager registerManager;

    public AppConfigurationCallback(RegisterManager registerManager) { this.registerManager = registerManager; }

    @Override
    public void onResponse(Call<GateWayUri> call, Response<GateWayUri> response) {
        if (response.isSuccessful() && response.body() != null && response.body().result != null) {
            PrefsManager store = WifiUtils.getPrefsManager(registerManager.context);
            LoadedBackendConfig config = (LoadedBackendConfig) store.getConfig();
            config.baseUrl = response.body().result.thinq2Uri;
            config.languageCode = response.body().result.languageCode;
            store.preferences.edit().putString("configuration", store.gson.toJson(config)).apply();
            registerManager.requestUserProfile();
        } else {
            RegisterManager.onErrorCallback(registerManager, response.code(), (short) 0);
        }
    }

    @Override
    public void onFailure(Call<GateWayUri> call, Throwable t) {
        RegisterManager.onErrorCallback(registerManager, -1, (short) 0);
    }
}
