package rest;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils;

/**
 * A request to the app's REST endpoint: the given map travels as form fields (as headers on a GET,
 * which has no body), the app token as a header, and the JSON answer is read into the response class (Void: no body is read).
 */
public class VivaRequest extends Request<Object> {
    private final Context context;
    private final Class<?> responseClass;
    private final Map<String, String> headers;
    private final Response.Listener<Object> listener;
    private Priority priority = Priority.NORMAL;

    @SuppressWarnings("unchecked")
    public VivaRequest(Context context, int method, String url, Class<?> responseClass, Map<String, String> headers,
                       Response.Listener listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.context = context;
        this.responseClass = responseClass;
        this.headers = headers;
        this.listener = listener;
    }

    public void setPriority(Priority priority) {
        this.priority = priority;
    }

    @Override
    public Priority getPriority() {
        return priority;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> all = getMethod() == Method.GET ? new HashMap<>(headers) : new HashMap<>();
        all.put("Authorization", "Bearer " + AppUtils.getToken(context));
        all.put("User-Agent", AppUtils.getAuthHeader(context, "background"));
        return all;
    }

    @Override
    protected Map<String, String> getParams() {
        return headers;
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        if (responseClass == null || responseClass == Void.class || response.data == null || response.data.length == 0) {
            return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
        }
        try {
            String json = new String(response.data, StandardCharsets.UTF_8);
            return Response.success(new Gson().fromJson(json, responseClass), HttpHeaderParser.parseCacheHeaders(response));
        } catch (JsonParseException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(Object response) {
        listener.onResponse(response);
    }
}
