package rest;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * Volley's timeout and retry count for a RestCommand. A RetryVolleyError, which RestCommand
 * raises for network and 5xx failures, sends the command again while retries are left; once they
 * are used up the error is thrown back.
 */
public class RestRetryPolicy implements RetryPolicy {
    private final RestCommand command;
    private final int maxRetries;
    private final float backoffMultiplier;
    private int currentTimeoutMs;
    private int currentRetryCount;

    public RestRetryPolicy(RestCommand command, int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
        this.command = command;
        this.currentTimeoutMs = initialTimeoutMs;
        this.maxRetries = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    @Override
    public int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    @Override
    public int getCurrentRetryCount() {
        return currentRetryCount;
    }

    @Override
    public void retry(VolleyError error) throws VolleyError {
        if (currentRetryCount >= maxRetries) {
            throw error;
        }
        currentRetryCount++;
        currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
        if (error instanceof RetryVolleyError) {
            command.execute();
        }
    }
}
