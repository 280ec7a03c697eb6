/*
 * Base for server modules that build Retrofit clients. The OkHttp stack first adds the common
 * headers plus token, user number and API key, then logs each call, then runs AuthInterceptor.
 * Subclasses supply getApiKey and a base URL, and getRetroBuilder returns a builder preloaded with
 * that client and a plain Gson converter for them to finish. Headers are rebuilt on every request
 * from the current preferences and the shared DataSet user.
 */
package com.ralmerel.rmodule.thinqModule.share.network;

import java.io.IOException;
import android.content.Context;
import android.util.Log;

import retrofit2.Retrofit;
import app.wifi.WifiUtils;

import com.ralmerel.rmodule.model.DataSet;

import app.config.LoadedBackendConfig;
import app.config.BackendConfig;

import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public abstract class ServerModule {
	public static final String TAG = "ServerModule";

	public abstract String getApiKey();

	public final Context mContext;
	public final DataSet dataSet;

	public final NetworkUtils networkUtils;

	/**
	 * Keeps only the application context, so a module held in a static field does not retain an
	 * activity.
	 */
	public ServerModule(Context context) {
		mContext = context.getApplicationContext();
		networkUtils = new NetworkUtils(mContext);
		dataSet = DataSet.getInstance();
	}

	/**
	 * Interceptors run in the order they are added. Headers come first, so the logger and
	 * AuthInterceptor see the final request, and AuthInterceptor can still replace x-emp-token.
	 */
	public OkHttpClient getOkHttpClient(String accessToken, String userNo) {
		return new OkHttpClient.Builder()
				.connectTimeout(30, TimeUnit.SECONDS)
				.readTimeout(30, TimeUnit.SECONDS)
				.writeTimeout(30, TimeUnit.SECONDS)
				.addInterceptor(chain -> interceptWithCommonHeader(accessToken, userNo, chain))
				.addInterceptor(new HttpLoggingInterceptorRelease().setLevel(HttpLoggingInterceptorRelease.Level.BASIC))
				.addInterceptor(new AuthInterceptor(mContext))
				.build();
	}

	public Retrofit.Builder getRetroBuilder(String baseUrl, String accessToken, String userNo) {
		return new Retrofit.Builder()
				.baseUrl(baseUrl)
				.client(getOkHttpClient(accessToken, userNo))
				.addConverterFactory(GsonConverterFactory.create());
	}

	/**
	 * headers(...) drops every header the request already had, including ones set by Retrofit
	 * annotations, in favour of the common set. Setting the method and body again keeps them
	 * unchanged.
	 */
	private Response interceptWithCommonHeader(String accessToken, String userNo, Interceptor.Chain chain) throws IOException {
		Request originalRequest = chain.request();
		Log.d(TAG, "getOkHttpClient: " + originalRequest.url());

		Request request = originalRequest.newBuilder()
				.headers(makeCommonHeader(accessToken, userNo))
				.method(originalRequest.method(), originalRequest.body())
				.build();
		return chain.proceed(request);
	}

	private Headers makeCommonHeader(String accessToken, String userNo) {

		// Token and user number are appended with add, so they sit beside any same-named common
		// header. x-api-key uses set and replaces one. Each goes through Utils.addHeaderIfValid,
		// and x-user-no is taken from DataSet's current user at request time.
		Headers.Builder headerBuilder = WifiUtils.buildCommonHeaders(mContext, networkUtils);
		// The server params are cast to LoadedBackendConfig below. Any other type throws
		// ClassCastException.
		BackendConfig params = WifiUtils.getPrefsManager(mContext).getConfig();


		// 'x-emp-token'
		Utils.addHeaderIfValid("x-emp-token", accessToken, headerBuilder::add);
		// 'x-user-no'
		Utils.addHeaderIfValid("x-user-no", dataSet.getUser().userNo, headerBuilder::add);
		// 'x-api-key'
		Utils.addHeaderIfValid("x-api-key", ((LoadedBackendConfig) params).apiKey, headerBuilder::set);

		return headerBuilder.build();
	}

	/**
	 * Reads the backend mode from the server-mode repository on every call, so a mode change takes
	 * effect without rebuilding the module.
	 */
	public String getServicePhase() {
		return WifiUtils.getServerModeRepository(mContext).getServerMode().backendMode;
	}
}
