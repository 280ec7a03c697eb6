package rest;

import com.android.volley.VolleyError;

/** A failure that RestCommand hands to its retry policy to send the command again. */
public class RetryVolleyError extends VolleyError {
    public RetryVolleyError(VolleyError cause) {
        super(cause);
    }
}
