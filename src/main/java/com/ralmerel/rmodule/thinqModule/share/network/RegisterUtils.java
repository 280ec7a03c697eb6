/*
 * Sends three asynchronous calls (register client, delete product, register device) through the
 * shared NetworkModule API and reports outcomes as a RegisterClientResult.Builder through an
 * IRegisterClientComplete callback. The callbacks sort results the same way. A 2xx with HTTP 200
 * and resultCode "0000" is success. Transport failures map to an expired-refresh-token type or
 * UNKNOWN. Non-2xx responses bump the counter and then give up at the limit, report the server's
 * result code, or resend a clone of the call.
 */
package com.ralmerel.rmodule.thinqModule.share.network;

import java.io.IOException;
import android.content.Context;
import android.util.Log;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;
import com.ralmerel.rmodule.thinqModule.share.model.PostRegisterClientResult;
import com.ralmerel.rmodule.thinqModule.share.model.PostRegisterDeviceResult;
import com.ralmerel.rmodule.thinqModule.share.model.RegisterClientResult;
import com.ralmerel.rmodule.thinqModule.share.model.RegisterDeviceItem;
import com.ralmerel.rmodule.thinqModule.share.model.ResultType;

import logging.Logger2;

import okhttp3.ResponseBody;

import util.ResponseParser;

/**
 * All three calls share the static retry counter, and each resets it to 0 on entry.
 */
public class RegisterUtils {
	/**
	 * Holds the most recent registerClient call; each invocation overwrites it.
	 */
	public static Call<ResponseBody> callRegisterClient;

	public static final String TAG = "ServerModeRepository";
	public static final int REGISTER_CLIENT_RETRY_MAX_CNT = 3;

	/**
	 * Counts non-2xx responses. Reaching REGISTER_CLIENT_RETRY_MAX_CNT ends the attempts with
	 * REGISTER_FAILURE.
	 */
	public static int registerClientCnt = 0;

	public interface IRegisterClientComplete {
		void complete(RegisterClientResult.Builder result);
	}

	/**
	 * Sends an empty JSON body. A success is reported only for HTTP 200 together with resultCode
	 * "0000". Any other 2xx response, also one with no parsable body, reports REGISTER_FAILURE.
	 */
	public static void registerClient(final Context context, final String accessToken, final String userNo, final IRegisterClientComplete runnable) {
		registerClientCnt = 0;
		JsonObject paramData = new JsonObject();
		callRegisterClient = NetworkModule
				.getInstance(context)
				.communicateThinq2(accessToken, userNo)
				.registerClient(paramData);

		// On a retry the anonymous callback passes itself to clone().enqueue(this), so the resent
		// call comes back to these same branches.
		callRegisterClient.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> responseApiResult) {
				if (responseApiResult.isSuccessful()) { // 성공
					PostRegisterClientResult result = ResponseParser.of(PostRegisterClientResult.class).parse(responseApiResult);
					// a 2xx whose result code is not "0000" is a failure too
					if (result != null && responseApiResult.code() == 200 && "0000".equals(result.getResultCode())) {
						Log.d(TAG, "RegisterClient Successful.");
						runnable.complete(new RegisterClientResult.Builder(true)
								.errorType(ResultType.SUCCESS)
						);
					} else {
						runnable.complete(new RegisterClientResult.Builder(false)
								.errorType(ResultType.REGISTER_FAILURE)
						);
					}
				} else {
					// A retry happens only when the error body exists but does not parse to a
					// result. With the limit of 3, the first and second such responses resend the
					// call and the third completes with REGISTER_FAILURE, so at most three
					// requests go out.
					registerClientCnt++;
					if (registerClientCnt >= REGISTER_CLIENT_RETRY_MAX_CNT) {
						Logger2.getInstance().log("Register Client fail. %d", registerClientCnt);
						runnable.complete(new RegisterClientResult.Builder(false)
								.errorType(ResultType.REGISTER_FAILURE)
						);
					} else {
						if (responseApiResult.errorBody() != null) {
							try {
								Gson gson = new Gson();
								// string() consumes the error body, so it can be read only once.
								// An empty body makes Gson return null, which leads to the retry
								// below.
								PostRegisterClientResult result = gson.fromJson(responseApiResult.errorBody().string(), PostRegisterClientResult.class);
								if (result != null) {
									Logger2.getInstance().log("RegisterClient fail, resultCode : %s", result.getResultCode());
									// This result carries only the server's result code and no
									// error type, unlike the other failure branches.
									runnable.complete(new RegisterClientResult.Builder(false)
											.errorCode(result.getResultCode())
									);
									return;
								}
							} catch (JsonParseException | IOException e) {
								e.printStackTrace();
							}
							call.clone().enqueue(this);
						} else {
							// A non-2xx response without an error body ends at once with
							// REGISTER_FAILURE and is not retried.
							Logger2.getInstance().log("response errorBody null");
							runnable.complete(new RegisterClientResult.Builder(false)
									.errorType(ResultType.REGISTER_FAILURE)
							);
						}
					}
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Logger2.getInstance().log( "RegisterClient onFailure, error ");

				// Connection or conversion failures arrive here and are never retried. Only the
				// expired-refresh-token exception gets its own type; everything else is UNKNOWN.
				if (t instanceof LGAccountRefreshTokenExpiredException) {
					runnable.complete(new RegisterClientResult.Builder(false)
							.errorType(ResultType.LGACCOUNT_REFRESH_TOKEN_EXPIRED)
					);
				} else {
					runnable.complete(new RegisterClientResult.Builder(false)
							.errorType(ResultType.UNKNOWN)
					);
				}
			}
		});
	}

	/**
	 * Follows the same flow as registerClient, with three differences: it sends userNo in the body
	 * for the given clientId, does not keep the Call in callRegisterClient, and reports both
	 * REGISTER_FAILURE and the server's code when the error body parses.
	 */
	public static void deleteProduct(final Context context, final String accessToken, final String userNo, final String clientId, final IRegisterClientComplete runnable) {
		registerClientCnt = 0;
		JsonObject paramData = new JsonObject();
		paramData.addProperty("userNo", userNo);
		NetworkModule
				.getInstance(context)
				.communicateThinq2(accessToken, userNo)
				.deleteProduct(clientId, paramData)
				.enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> responseApiResult) {
				if (responseApiResult.isSuccessful()) { // 성공
					PostRegisterClientResult result = ResponseParser.of(PostRegisterClientResult.class).parse(responseApiResult);
					// a 2xx whose result code is not "0000" is a failure too
					if (result != null && responseApiResult.code() == 200 && "0000".equals(result.getResultCode())) {
						Log.d(TAG, "RegisterClient Successful.");
						runnable.complete(new RegisterClientResult.Builder(true)
								.errorType(ResultType.SUCCESS)
						);
					} else {
						runnable.complete(new RegisterClientResult.Builder(false)
								.errorType(ResultType.REGISTER_FAILURE)
						);
					}
				} else {
					registerClientCnt++;
					if (registerClientCnt >= REGISTER_CLIENT_RETRY_MAX_CNT) {
						Logger2.getInstance().log("Register Client fail. %d", registerClientCnt);
						runnable.complete(new RegisterClientResult.Builder(false)
								.errorType(ResultType.REGISTER_FAILURE)
						);
					} else {
						if (responseApiResult.errorBody() != null) {
							try {
								Gson gson = new Gson();
								PostRegisterClientResult result = gson.fromJson(responseApiResult.errorBody().string(), PostRegisterClientResult.class);
								if (result != null) {
									Logger2.getInstance().log("RegisterClient fail, resultCode : %s", result.getResultCode());
									runnable.complete(new RegisterClientResult.Builder(false)
											.errorType(ResultType.REGISTER_FAILURE)
											.errorCode(result.getResultCode())
									);
									return;
								}
							} catch (JsonParseException | IOException e) {
								e.printStackTrace();
							}
							call.clone().enqueue(this);
						} else {
							Logger2.getInstance().log("response errorBody null");
							runnable.complete(new RegisterClientResult.Builder(false)
									.errorType(ResultType.REGISTER_FAILURE)
							);
						}
					}
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Logger2.getInstance().log( "RegisterClient onFailure, error ");

				if (t instanceof LGAccountRefreshTokenExpiredException) {
					runnable.complete(new RegisterClientResult.Builder(false)
							.errorType(ResultType.LGACCOUNT_REFRESH_TOKEN_EXPIRED)
					);
				} else {
					runnable.complete(new RegisterClientResult.Builder(false)
							.errorType(ResultType.UNKNOWN)
					);
				}
			}
		});
	}

	/**
	 * Serializes the item with Gson and parses it back into a JsonObject, so by Gson's default
	 * only non-null fields are sent.
	 */
	public static void registerDevice(final Context context, final String accessToken, final String userNo, RegisterDeviceItem item, final IRegisterClientComplete runnable) {
		Log.d(TAG, "#604 registerDevice");
		registerClientCnt = 0;

		String reqData = new Gson().toJson(item);
		JsonObject paramData = JsonParser.parseString(reqData).getAsJsonObject();

		NetworkModule
				.getInstance(context)
				.communicateThinq2(accessToken, userNo)
				.registerDevice(paramData).enqueue(new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> responseApiResult) {
				// ResponseParser runs on every response, successful or not, and the error branch
				// below reuses this same result for the server's code.
				PostRegisterDeviceResult result = ResponseParser.of(PostRegisterDeviceResult.class).parse(responseApiResult);
				if (responseApiResult.isSuccessful()) {
					// a 2xx whose result code is not "0000" is a failure too
					if (result != null && responseApiResult.code() == 200 && "0000".equals(result.getResultCode())) {
						runnable.complete(new RegisterClientResult.Builder(true)
								.errorType(ResultType.SUCCESS)
						);
					} else {
						runnable.complete(new RegisterClientResult.Builder(false)
								.errorType(ResultType.REGISTER_FAILURE)
						);
					}
				} else {
					// The counter is reset on entry, so only this call's error responses count.
					registerClientCnt++;
					if (registerClientCnt >= REGISTER_CLIENT_RETRY_MAX_CNT) {
						Logger2.getInstance().log("Register Client fail. %d", registerClientCnt);
						runnable.complete(new RegisterClientResult.Builder(false)
								.errorType(ResultType.REGISTER_FAILURE)
						);
					} else {
						if (responseApiResult.errorBody() != null) {
							try {
								// The builder starts as a plain failure and gains the server's
								// code only when the parsed result has one. It is completed in
								// both cases, so a retry comes only from the catch below.
								RegisterClientResult.Builder resBuilder = new RegisterClientResult.Builder(false);
								if (result != null && result.getResultCode() != null) {
									Logger2.getInstance().log("RegisterClient fail, resultCode : %s", result.getResultCode());
									resBuilder = resBuilder.errorCode(result.getResultCode());
								}
								runnable.complete(resBuilder);
							} catch (JsonParseException e) {
								e.printStackTrace();
								call.clone().enqueue(this);
							}
						} else {
							Logger2.getInstance().log("response errorBody null");
							runnable.complete(new RegisterClientResult.Builder(false)
									.errorType(ResultType.REGISTER_FAILURE)
							);
						}
					}
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				Logger2.getInstance().log( "RegisterClient onFailure, error ");

				if (t instanceof LGAccountRefreshTokenExpiredException) {
					runnable.complete(new RegisterClientResult.Builder(false)
							.errorType(ResultType.LGACCOUNT_REFRESH_TOKEN_EXPIRED)
					);
				} else {
					runnable.complete(new RegisterClientResult.Builder(false)
							.errorType(ResultType.UNKNOWN)
					);
				}
			}
		});
	}
}
