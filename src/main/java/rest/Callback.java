/*
 * Receives a RestCommand's parsed response, or the failure it finally delivers without a retry.
 */
package rest;

import com.android.volley.VolleyError;

public interface Callback<T>{
    void onSuccess(T response);
    void onError(VolleyError error);
}
