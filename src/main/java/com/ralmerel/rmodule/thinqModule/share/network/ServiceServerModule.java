/*
 * Network module that supplies the API key for backend requests and builds a Thinq2Api client
 * against the base URL in the stored backend config. On old Android versions it also adjusts an
 * OkHttp builder so it negotiates TLS 1.2. The constructor keeps the preferences manager, and
 * communicateThinq2 later reads the config from it. enableTls12OnPreLollipop is static and uses no
 * instance state.
 */
package com.ralmerel.rmodule.thinqModule.share.network;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.repository.PrefsManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import app.config.BackendConfig;
import app.config.LoadedBackendConfig;

import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import logging.Logger2;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

import app.registration.WfmBackendParam;

import app.util.SecretStore;

import thinq.Thinq2Api;

import app.wifi.WifiUtils;

public class ServiceServerModule extends ServerModule {
    public static final String TAG = "ServiceServerModule";
    public static final String NETWORK_RESULT_SUCESS = "0000";
    public static final String NETWORK_RESULT_TERMS_NOT_UPDATED = "0110";

    public final PrefsManager appConfigurationRepo;
    public Thinq2Api mThinq2Api;
    public String thinq2Uri;

    public ServiceServerModule(Context context) {
        super(context);
        Context appContext = context.getApplicationContext();
        // The return values of this call and of the NetworkUtils constructor below are not kept;
        // both are invoked only for their effect at construction time.
        WifiUtils.getDeviceInfoHelper(appContext);
        new NetworkUtils(appContext);
        appConfigurationRepo = WifiUtils.getPrefsManager(appContext);
    }

    @Override
    public String getApiKey() {
        // The key is read from SecretStore under the WFM backend API key parameter and is not held
        // in any field of this class.
        return SecretStore.getSecret(WfmBackendParam.WFM_BACKEND_PARAM_API_KEY.value);
    }

    public Thinq2Api communicateThinq2(String uriBase, String agentId) {
        BackendConfig config = appConfigurationRepo.getConfig();
        Log.d(TAG, "communicateThinq2: build new thin2api " + getServicePhase());
        // The stored config must be a LoadedBackendConfig; any other BackendConfig type throws
        // ClassCastException here.
        String baseUri = ((LoadedBackendConfig) config).baseUrl;
        // A slash is appended to baseUrl before the builder is made. Each call builds a new client
        // and replaces mThinq2Api with it.
        mThinq2Api = getRetroBuilder(baseUri + "/", uriBase, agentId).build().create(Thinq2Api.class);
        return mThinq2Api;
    }

    public static OkHttpClient.Builder enableTls12OnPreLollipop(Context context, OkHttpClient.Builder client) {
        // This block runs only below API 22; on newer versions the builder is returned unchanged.
        if (Build.VERSION.SDK_INT < 22) {
            try {
                // Failures to install the provider are logged and not rethrown, so the TLS setup
                // below still runs.
                ProviderInstaller.installIfNeeded(context);
            } catch (GooglePlayServicesRepairableException e) {
                Logger2.getInstance().logError("GooglePlayServicesRepairableException : %s", e.getMessage());
            } catch (GooglePlayServicesNotAvailableException e2) {
                Logger2.getInstance().logError("GooglePlayServicesNotAvailableException : %s", e2.getMessage());
            }
            try {
                TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();
                client.sslSocketFactory(tlsSocketFactory, tlsSocketFactory.getTrustManager());
                // This also replaces the default factory for every HttpsURLConnection in the
                // process, not only for this client.
                HttpsURLConnection.setDefaultSSLSocketFactory(tlsSocketFactory);
                // The first spec limits modern TLS to versions 1.2 and 1.1. The cleartext spec and
                // the compatible TLS spec follow it in the list.
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2, TlsVersion.TLS_1_1).build();
                ArrayList<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.CLEARTEXT);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                client.connectionSpecs(specs);
            } catch (Exception exc) {
                // On any failure the error is logged and the builder is returned as far as it got.
                // For example, the socket factory may already be set while the spec list is
                // unchanged.
                Logger2.getInstance().logError("Error while setting TLS 1.2 :  %s", exc.toString());
            }
        }
        return client;
    }
}
