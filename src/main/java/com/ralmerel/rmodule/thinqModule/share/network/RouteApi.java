/*
 * Builds a Retrofit client for the route gateway and asks it for the gateway URI of a given
 * environment phase. A non-empty route URL preference replaces both the decoded base address and
 * the decoded per-phase path, so one setting redirects every lookup. Requests pass through an
 * interceptor that sets the common headers and then through the release logger, with 30-second
 * connect, read and write timeouts.
 */
package com.ralmerel.rmodule.thinqModule.share.network;

import android.content.Context;

import adapter.CallAdapterFactory;

import retrofit2.Call;
import retrofit2.Retrofit;
import app.registration.WfmBackendParam;
import app.wifi.WifiUtils;

import com.google.gson.GsonBuilder;
import com.ralmerel.rmodule.thinqModule.share.model.GateWayUri;

import config.JsonAdapters;

import retrofit2.converter.gson.GsonConverterFactory;

import retrofit2.http.Url;
import retrofit2.http.GET;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import app.util.AppUtils;
import app.util.SecretStore;

public class RouteApi {

    public interface Service {
		@GET
		Call<GateWayUri> gatewayUri(@Url String apiKeyTail);
    }

    public final Service apiService;

    public static String mCountryCode;

    public String mServiceOrigin;
    public String mLanguageCode;
    /** The "thinq.route.url" setting: another route gateway (such as one on this machine) in place of the encoded address. */
    private final String routeUrl;

    public RouteApi(Context context) {
        GsonConverterFactory factory = GsonConverterFactory.create(new GsonBuilder()
                .registerTypeAdapterFactory(JsonAdapters.factory())
                .create());


        routeUrl = AppUtils.getPref(context, "thinq.route.url");
        // Without an override, the base is the decoded op-phase address plus "/", because Retrofit
        // rejects a base URL that does not end in a slash. An override is used as given, so it
        // must end in "/" itself.
        apiService = new Retrofit.Builder()
                .baseUrl(routeUrl.isEmpty() ? SecretStore.decode(WfmBackendParam.OP_WFM_BACKEND_PARAM_THINQ_ROUTE_ADDRESS.getValue()) + "/" : routeUrl)
                .client(ServiceServerModule.enableTls12OnPreLollipop(context, getOkHttpClient(context).newBuilder()).build())
                .addConverterFactory(factory)
                .addCallAdapterFactory(CallAdapterFactory.create())
                .build()
                .create(Service.class);
    }

    public static RouteApi create(Context context) {
        return new RouteApi(context);
    }

    /**
     * Phase matching ignores case: "OP" or "op" picks the op value, "qa" in any case picks the qa
     * value, and any other string falls through to the st value.
     */
    public Call<GateWayUri> getAppConfiguration(String envPhase) {

        String apiKeyTail;
        if (envPhase.equalsIgnoreCase("op")) {
            apiKeyTail = WfmBackendParam.OP_WFM_BACKEND_PARAM_THINQ_ROUTE_ADDRESS.value;
        } else if (envPhase.equalsIgnoreCase("qa")) {
            apiKeyTail = WfmBackendParam.QA_WFM_BACKEND_PARAM_THINQ_ROUTE_ADDRESS.value;
        } else {
            apiKeyTail = WfmBackendParam.ST_WFM_BACKEND_PARAM_THINQ_ROUTE_ADDRESS.value;
        }
        // With an override, the path is the override plus the lower-cased phase; for example, base
        // ".../route/" with phase "QA" gives ".../route/qa". The encoded tail is then not used.
        return apiService.gatewayUri(routeUrl.isEmpty() ? SecretStore.decode(apiKeyTail) : routeUrl + envPhase.toLowerCase());
    }

    private OkHttpClient getOkHttpClient(Context context) {
        return new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // A fresh NetworkUtils is made for each request and re-reads the shared
                    // preferences. headers(...) replaces every header already on the request with
                    // the common set.
                    NetworkUtils networkUtils = new NetworkUtils(context);
                    return chain.proceed(chain.request().newBuilder().headers(WifiUtils.buildCommonHeaders(context, networkUtils).build()).build());
                })
                .addInterceptor(new HttpLoggingInterceptorRelease().setLevel(HttpLoggingInterceptorRelease.Level.BASIC))
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

}
