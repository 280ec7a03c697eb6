package com.ralmerel.rmodule.thinqModule.share.network;

import java.io.IOException;
import logging.Logger2;

import java.util.List;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor which logs the request method, the response code and the request path
 * with purely numeric path segments masked.
 */
public class HttpLoggingInterceptorRelease implements Interceptor {

    public enum Level {
        /**
         * No logs.
         */
        NONE,
        /**
         * Logs request method, response code and the request path with numeric segments replaced by "*".
         */
        BASIC,
    }

    public volatile HttpLoggingInterceptorRelease.Level level = HttpLoggingInterceptorRelease.Level.NONE;

    private String convertNumericValue(List<String> urlParams) {
        StringBuilder stringBuilder = new StringBuilder();

        for (String urlParam : urlParams) {
            String regex = "^[0-9]{1,}$";
            String replacement = "*";
            String result = urlParam.replaceAll(regex, replacement);

            stringBuilder.append("/").append(result);
        }
        return stringBuilder.toString();
    }

    /**
     * Set the level of logging detail.
     */
    public HttpLoggingInterceptorRelease setLevel(HttpLoggingInterceptorRelease.Level level) {
        if (level == null) {
            throw new NullPointerException("level == null. Use Level.NONE instead.");
        }
        this.level = level;
        return this;
    }

    @Override public Response intercept(Chain chain) throws IOException {

        // Reads the volatile field once, so one call logs both lines or neither even if setLevel
        // runs in between.
        HttpLoggingInterceptorRelease.Level level = this.level;
        boolean logBody = level == HttpLoggingInterceptorRelease.Level.BASIC;

        Request request = chain.request();

        String url = convertNumericValue(request.url().pathSegments());

        if (logBody) {
            Logger2.getInstance().log("--> METHOD : %s, URL : %s", request.method(), url);
        }

        // The request line and the response line print the same masked path, so the two can be
        // matched up.
        Response response = chain.proceed(request);

        if (logBody) {
            Logger2.getInstance().log("<-- CODE : %d, URL : %s", response.code(), url);
        }

        return response;
    }


}
