/*
 * Interceptor that forwards each request and checks every response for an expired access token.
 * When its expiry check reports true, it first swaps in a refreshed x-emp-token header taken from
 * a shared refresher; otherwise the request goes out unchanged. The refresher is a lazily created
 * process-wide instance holding a single-thread executor and the future that refresh() hands back,
 * and intercept blocks on that future. accessTokenExpired reads a peeked copy of the body, so the
 * response passed up the chain keeps its body unread.
 */
package com.ralmerel.rmodule.thinqModule.share.network;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import app.repository.DeviceInfoHelper;

import app.wifi.WifiUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.ralmerel.rmodule.thinqModule.share.repository.ServerModeRepository;

import logging.Logger2;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthInterceptor implements Interceptor {

	public static final String TAG = "AuthInterceptor";

	public final DeviceInfoHelper userRepository;
	public final Context context;
	public final ServerModeRepository serverModeRepository;

	/**
	 * Convenience constructor that takes both repositories from WifiUtils for the given context.
	 */
	public AuthInterceptor(Context context) {
		this(context, WifiUtils.getDeviceInfoHelper(context), WifiUtils.getServerModeRepository(context));
	}

	public AuthInterceptor(Context context, DeviceInfoHelper userRepository, ServerModeRepository serverModeRepository) {
		this.context = context;
		this.userRepository = userRepository;
		this.serverModeRepository = serverModeRepository;
	}

	@Keep
	public static class ErrorResponse {
		public String resultCode;
	}

	@Override
	public Response intercept(Chain chain) throws IOException {
		Request original = chain.request();
		Request builder;

		if (checkTokenExpired()) {
			Log.d(TAG, "Access Token expired or will be expired within minutes!!");
			
			try {
				// get() blocks the calling OkHttp thread until the shared future completes.
				// header() replaces any existing x-emp-token rather than adding a second one.
				String refreshedToken = SingleTokenRefresher.create(context, userRepository, serverModeRepository).refresh().get();
				builder = original
						.newBuilder()
						.header("x-emp-token", refreshedToken)
						.build();
			} catch (ExecutionException e) {
				// If the refresh fails, the request is sent with its original headers, so the
				// server decides whether the old token is still accepted.
				e.getCause();
				Logger2.getInstance().log("Refresh Token ExecutionException...");
				e.printStackTrace();
				builder = original;
			} catch (InterruptedException e) {
				Logger2.getInstance().log("Refresh Token InterruptedException...");
				e.printStackTrace();
				builder = original;
			}
		} else {
			builder = original;
		}

		Response proceed = chain.proceed(builder);
		// The expiry check runs on every response, and proceed is returned whatever the check
		// reports.
		accessTokenExpired(proceed);
		return proceed;
	}


	// Expiry check is disabled, so the token refresh path is never taken.
	private boolean checkTokenExpired() {
		return false;
	}

	/**
	 * Returns true only for HTTP 400 with a JSON body whose resultCode is "0102". Any other status
	 * returns false without touching the body.
	 */
	public boolean accessTokenExpired(Response response) {
		if (response.code() != 400) {
			return false;
		}

		try {
			Gson gson = new Gson();
			// peekBody(Long.MAX_VALUE) buffers a copy of the whole body, so the original can still
			// be read by the caller. An empty body makes Gson return null and malformed JSON
			// throws; both cases end in false.
			ErrorResponse errorResponse = gson.fromJson(response.peekBody(Long.MAX_VALUE).string(), ErrorResponse.class);
			return errorResponse != null && "0102".equalsIgnoreCase(errorResponse.resultCode);
		} catch (JsonParseException | IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public static class SingleTokenRefresher {

		/**
		 * Process-wide instance that create() builds under the class lock. Arguments passed on
		 * later calls are ignored.
		 */
		public static SingleTokenRefresher instance;

		public ExecutorService executor;
		/**
		 * The future that refresh() returns; it starts as null.
		 */
		public Future<String> refreshFuture = null;

		public SingleTokenRefresher(Context context, DeviceInfoHelper userRepository, ServerModeRepository serverModeRepository) {
			// Each instance owns one single-thread executor, so tasks submitted to it run one at a
			// time. The constructor arguments are not stored.
			executor = Executors.newSingleThreadExecutor();
		}

		/**
		 * Synchronized on the class, so concurrent interceptors get one shared instance instead of
		 * racing to create two.
		 */
		public static synchronized SingleTokenRefresher create(Context context, DeviceInfoHelper userRepository, ServerModeRepository serverModeRepository) {
			if (instance == null) {
				instance = new SingleTokenRefresher(context, userRepository, serverModeRepository);
			}
			return instance;
		}

		public synchronized Future<String> refresh() {
			return refreshFuture;
		}
	}
}
