/*
 * Holds the one Volley RequestQueue that every RestCommand queues through. The queue is built on
 * first use from the application context of the first context passed to getInstance.
 */
package rest;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestManager {

    public static final String TAG = "n";

    private static RequestManager instance;
    private RequestQueue requestQueue;
    private static Context appContext;

    private RequestManager(final Context context) {
        RequestManager.appContext = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Once the instance exists, later contexts are ignored; synchronized so concurrent first calls
     * build only one instance.
     */
    public static synchronized RequestManager getInstance(final Context context) {
        if(instance == null) {
            instance = new RequestManager(context);
        }
        return instance;
    }

    <T> void addToQueue(Request<T> request) {
        // Replaces any tag the caller set, so every queued request is tagged TAG.
        request.setTag(TAG);
        getRequestQueue().add(request);
    }

    public void cancelAll(Object tag) {
        if(requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

    public RequestQueue getRequestQueue() {
        if(requestQueue == null) {
            requestQueue = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }
}
