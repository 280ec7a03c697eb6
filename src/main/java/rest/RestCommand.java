/*
 * Base of every REST call. A subclass sets command, method and params, then execute joins a stored
 * endpoint preference with command, merges params over a base parameter map, builds currentRequest
 * with this command's retry policy and priority, and queues it through RequestManager. Replies
 * arrive through Volley listeners or, when synchronous, through a future the calling thread waits
 * on. Both paths end in deliverResponse or deliverError, which fan out to the registered
 * listeners.
 */
package rest;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import app.util.AppUtils;
import logging.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * RestCommands are sent asynchronously by default, call setSynchronous(true) to block until the response arrives.
 *  Implement onSuccess and onError on the Callback interface and register it with addListener.
 *  Network errors and 5xx server errors are retried through the retry policy.
 */
public abstract class RestCommand {
    protected String command = "";
    protected int method = Request.Method.GET;
    Map<String, String> params = new HashMap<>();
    private Context context;
    /**
     * A raw Callback list: a listener added twice is called twice, and with none registered,
     * results go nowhere.
     */
    private ArrayList<Callback> listeners = new ArrayList<>();
    private Request.Priority priority = Request.Priority.NORMAL;
    private RetryPolicy retryPolicy;
    private boolean synchronous = false;
    private Class<?> responseClass;
    /**
     * Replaced on each execute; the cancel calls after a success act on whichever request it holds
     * at that moment.
     */
    VivaRequest currentRequest;

    public RestCommand(final Context context, final Class<?> responseClass) {
        this.context = context;
        this.responseClass = responseClass;
        // The third argument is the retry count that setRetryCount replaces; the other numbers
        // stay the same there.
        this.retryPolicy = new RestRetryPolicy(this, 5000, 1, 1f);
    }

    private void deliverError(VolleyError error) {
        if (Logger2.isLoggable(Log.INFO))
            Logger2.getInstance().logFormatted("VivaRest deliverFailedError: command: %s, with error: %s, message %s", command, error.toString(), error.getMessage());

        boolean retry = false;

        // Only network failures and 5xx server responses are retried. Any other VolleyError goes
        // straight to the listeners, including those execute builds for a missing endpoint, a
        // missing token or a timeout.
        if (error instanceof NetworkError) {
            // Retry
            retry = true;
        }
        else if (error instanceof ServerError) {
            ServerError serverError = (ServerError) error;
            retry = isRetryableStatus(serverError.networkResponse.statusCode);

            if (Logger2.isLoggable(Log.INFO)) {
                Logger2.getInstance().logFormatted("VivaRest ServerError status code: %d", serverError.networkResponse.statusCode);
            }
        }

        if (retry) {
            try {
                if (Logger2.isLoggable(Log.INFO)) {
                    Logger2.getInstance().logFormatted("VivaRest deliverFailedError attempting retry number: %d", retryPolicy.getCurrentRetryCount() + 1);
                }
                // Volley's RetryPolicy.retry throws once no attempts remain, and only then do
                // listeners see the original error; while it returns normally, they are not told.
                retryPolicy.retry(new RetryVolleyError(error));
            } catch (VolleyError vivaRequestError) {
                for (Callback listener : this.listeners) {
                    listener.onError(error);
                }
            }
        } else {
            for (Callback listener : this.listeners) {
                listener.onError(error);
            }
        }
    }

    private void deliverResponse(Object response) {
        if (Logger2.isLoggable(Log.INFO))
            Logger2.getInstance().logFormatted("VivaRest deliverSuccessResponse: command: %s", command);

        // Runs onSuccess for each listener. After each one, it cancels queued requests tagged with
        // this command, those tagged with the shared string tag, and currentRequest; with no
        // listeners, nothing is cancelled.
        for (Callback listener : this.listeners) {
            listener.onSuccess(response);
            RequestManager.getInstance(this.context).getRequestQueue().cancelAll(this);
            RequestManager.getInstance(this.context).cancelAll("VivaRest");
            currentRequest.cancel();
        }
    }

    @SuppressWarnings("unchecked")
    protected void execute() {
        String endpoint = AppUtils.getPref(this.context, "endpoint.api");
        if (endpoint == null || endpoint.isEmpty()) {
            deliverError(new VolleyError("VivaRest error: Cannot retrieve endpoint"));
            return;
        }
        // Endpoint and command are joined with no separator: endpoint E/ with command app/log
        // gives E/app/log, so the slash must come from one of them.
        String uri = String.format("%s%s", endpoint, command);

        if (Logger2.isLoggable(Log.INFO))
            Logger2.getInstance().logFormatted("VivaRest request: url: %s, synchronous: %b", uri, synchronous);


        // Handler for Success callbacks.
        Response.Listener successListener = new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                deliverResponse(response);
                RequestManager.getInstance(context).cancelAll("VivaRest");
                // Cancels only this command's own request in the queue.
                RequestManager.getInstance(context).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return request == currentRequest;
                    }
                });
            }
        };

        // Handler for errors.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                deliverError(error);
            }
        };

        // Base parameters go in first so command params win on duplicate keys; the combined map is
        // passed to the request as its headers argument.
        HashMap<String, String> headers = AppUtils.buildParamMap(context, "background");
        headers.putAll(this.params);
        String token = AppUtils.getAppToken(context);

        // Checked before anything is queued, so a missing token reaches listeners as an error that
        // is not retried.
        if (token == null || token.isEmpty()) {
            deliverError(new VolleyError("VivaRest error: Missing token"));
            return;
        }

        RequestFuture<Object> future = null;

        if (this.synchronous) {
            // Synchronous call, block if needed.
            future = RequestFuture.newFuture();

            // One future serves as both the success and the error listener, so the reply arrives
            // only through future.get below.
            currentRequest = new VivaRequest(
                    context,
                    method,
                    uri,
                    responseClass,
                    headers,
                    future,
                    future);
            currentRequest.setTag("VivaReq");
        } else {
            currentRequest = new VivaRequest(
                    context,
                    method,
                    uri,
                    responseClass,
                    headers,
                    successListener,
                    errorListener
            );
            currentRequest.setTag("VivaReq");
        }

        if (Logger2.isLoggable(Log.INFO))
            Logger2.getInstance().log("VivaRest request: Request created");

        currentRequest.setRetryPolicy(this.retryPolicy);
        currentRequest.setPriority(this.priority);
        currentRequest.setShouldCache(false);

        // addToQueue replaces the tag set above with RequestManager.TAG.
        RequestManager.getInstance(this.context).addToQueue(currentRequest);

        if (Logger2.isLoggable(Log.INFO))
            Logger2.getInstance().log("VivaRest request: Request added to queue");


        if (this.synchronous) {
            try {
                // Blocks the calling thread for up to 10 seconds. Volley delivers the future's
                // result on its response thread, the main thread by default, so a synchronous
                // command must not run there.
                Object response = future.get(10, TimeUnit.SECONDS);
                currentRequest.cancel();
                deliverResponse(response);
            } catch (InterruptedException e) {
                deliverError(new VolleyError(e));
            } catch (ExecutionException e) {
                // The future wraps the VolleyError that Volley reported, so its cause is unwrapped
                // and goes through the usual retry decision.
                deliverError((VolleyError) e.getCause());
            } catch (TimeoutException e) {
                deliverError(new VolleyError(e));
            }
        }
    }

    private boolean isRetryableStatus(int errorStatusCode) {
        // The range is 500 to 599 inclusive: 503 is retryable, while 499 and 600 are not.
        return errorStatusCode >= 500 && errorStatusCode < 600;
    }

    public void addListener(Callback listener) {
        this.listeners.add(listener);
    }

    public Context getContext() {
        return context;
    }

    public void setPriority(Request.Priority priority) {
        this.priority = priority;
    }

    void setRetryCount(int retryCount) {
        // Replaces the whole policy with a new one. execute copies the policy onto the request, so
        // call this before execute.
        this.retryPolicy = new RestRetryPolicy(this, 5000, retryCount, 1f);
    }

    public void setSynchronous(boolean synchronous) {
        this.synchronous = synchronous;
    }

}
