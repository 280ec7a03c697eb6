/*
 * Runs a token refresh as a state machine with four states. A start command calls refreshToken,
 * which moves from idle to refreshing. The network result moves it to web updating, and a
 * successful web push moves it to invalidating before it returns to idle. State and a transaction
 * timestamp live in preferences, so they survive process restarts. Each of the three result
 * handlers checks both before acting, so a callback from an older transaction is ignored, and
 * every transition is synchronized on the service instance.
 */
package com.nordelia.viva.main

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.google.gson.Gson
import com.nordelia.viva.MainActivity
import com.nordelia.viva.main.network.responses.RefreshTokenResponse
import logging.Logger2 as Logger
import java.util.Locale
import repositories.AuthRepository
import app.api.ApiException
import app.util.AppCoroutines
import app.util.AppUtils as Util
import app.web.bridge.WebViewController

// This simple service manages the flow of refreshing token and updating web UI.
class TokenManager: Service() {
    /**
     * Binding is not supported; the service only runs when started.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    // "idle state" -> TokenManager is in idle state, accepting refresh request
    // "refreshing state" -> TokenManager is doing a refreshing, rejecting more requests
    // "web updating state" -> TokenManager is doing web updates, rejecting more requests
    // "invalidating state" -> TokenManager is doing token invalidating, rejecting more requests
    private var state: String
        get() {
            // A missing preference reads as idle, so a first run starts in stateIdle.
            val _state = Util.getPref(this, "tokenManagerState")
            return if (_state.isEmpty()) {
                "stateIdle"
            } else {
                _state
            }
        }
        set(value) {
            Util.setStringPref(this, "tokenManagerState", value)
        }

    // the transaction timestamp of the current state
    private val stateTimestamp: String
        get() {
            // A missing timestamp reads as "0", so any checkElapsed interval counts as elapsed.
            val _timestamp = Util.getPref(this, "tokenManagerStateTimestamp")
            return if (_timestamp.isEmpty()) {
                "0"
            } else {
                _timestamp
            }
        }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // False means nothing started and nothing is running, so the service stops at once;
        // START_NOT_STICKY keeps the system from recreating it afterwards.
        if (!refreshToken()) {
            stopSelf()
        }
        return START_NOT_STICKY
    }

    // synchronize all interaction APIs
    override fun onDestroy() {
        synchronized(this){
            // Because state is persisted, destroying the service mid-transaction would otherwise
            // leave it non-idle until the stale check; stopSelf is skipped since destruction is
            // already under way.
            if (state != "stateIdle") {
                resetState(false)
            }
            Logger.getInstance().log("TokenManager:: onDestroy");
            super.onDestroy()
        }
    }

    private fun resetState(stopSelf: Boolean) {
        // Removing the timestamp makes the next checkElapsed(240.0) true, so the next request
        // refreshes at once instead of waiting four hours.
        Util.removePref(this, "tokenManagerStateTimestamp")
        state = "stateIdle"

        if (stopSelf) {
            stopSelf()
        }
    }

    private fun formatTimestamp(timeMilliseconds: Long): String {
        return timeMilliseconds.toString()
    }

    private fun checkElapsed(minutes: Double): Boolean {
        // Example: timestamp 1000000 with minutes 0.35 gives 1000000 + 21000, so this turns true
        // once the clock passes 1021000.
        return System.currentTimeMillis() > stateTimestamp.toDouble() + minutes * 60.0 * 1000.0
    }

    private fun checkLocaleChanged(): Boolean {
        val sharedPreferences = getSharedPreferences("cachedLocale", Context.MODE_PRIVATE)
        // With nothing cached the comparison is against null, so the first call returns true and
        // stores the current language.
        val cachedLocale = sharedPreferences.getString("cachedLocale", null)
        val currentLocale = Locale.getDefault().language

        if (cachedLocale != currentLocale) {
            sharedPreferences.edit().putString("cachedLocale", currentLocale).apply()
            return true
        }

        return false
    }

    // Note: final decision happens if true is returned or not
    @Synchronized
    fun refreshToken(): Boolean {
        Logger.getInstance().log("TokenManager:: refresh token starting");
        // additional safety, in case an issue happens previously so that state is not
        // moved to idle at the end
        if (state != "stateIdle" && checkElapsed(0.35)) {
            // Reached when a non-idle state is older than 0.35 minutes (21 seconds); that
            // transaction is treated as abandoned.
            resetState(false)
        }

        // check lock on already refreshing
        if (state == "stateIdle") {
            // The || short-circuits, so the locale is compared and cached only when 240 minutes
            // have not yet elapsed since the stored timestamp.
            if (checkElapsed(240.0) || checkLocaleChanged()) {
                val transactionTimestamp = formatTimestamp(System.currentTimeMillis())

                var reason = "elapsed transaction"
                if (!checkElapsed(240.0)) {
                    reason = "language changed"
                }
                Logger.getInstance().log("TokenManager:: start refreshing token (due to $reason)");
                // onRefreshResult is synchronized on this instance, so the coroutine's call waits
                // until this method returns, by which point the timestamp and stateRefreshing
                // below are stored.
                AppCoroutines.launch {
                    try {
                        val lambdaEndpoint =
                            Util.getPref(this@TokenManager, "lambda.endpoint.api")

                        if (lambdaEndpoint.isEmpty()) {
                            // With no configured endpoint, the transaction ends through the
                            // failure path.
                            onRefreshResult(null, transactionTimestamp)
                        } else {
                            val authRepository = AuthRepository()
                            val refreshTokenResponse = authRepository.refreshToken(
                                this@TokenManager,
                                lambdaEndpoint
                            )

                            if (refreshTokenResponse.token.isNotEmpty()) {
                                Logger.getInstance().log("TokenManager:: end refreshing token and token is received!");
                                onRefreshResult(refreshTokenResponse, transactionTimestamp)
                            } else {
                                Logger.getInstance().log("TokenManager:: refreshing token error, received token is null or empty");
                                onRefreshResult(null, transactionTimestamp)
                            }

                        }
                    } catch (e: ApiException) {
                        e.printStackTrace()
                        Logger.getInstance().log("TokenManager:: refreshToken error: $e");
                        onRefreshResult(null, transactionTimestamp)
                    }

                }
                Util.setStringPref(this, "tokenManagerStateTimestamp", transactionTimestamp)
                state = "stateRefreshing"
            } else {
                Logger.getInstance().log("TokenManager:: skip token refresh");
                return false
            }
        }

        // Also true when a transaction is already in progress, so the service keeps running.
        return true
    }

    @Synchronized
    fun onRefreshResult(refreshTokenResponse: RefreshTokenResponse?, transactionTimestamp: String) {
        // check transaction state
        if (state != "stateRefreshing" || stateTimestamp != transactionTimestamp) {
            // A callback from an older or reset transaction has a different timestamp or meets
            // another state, and is dropped.
            return
        }

        // if token refreshing has issues or results in empty token, bypass. verify token is retrievable
        if (refreshTokenResponse == null || refreshTokenResponse.token.isEmpty()) {
            Logger.getInstance().log("TokenManager:: refreshing token error, received token is null or empty");
            resetState(true)
            return
        }

        // save token through MainActivity if available, otherwise through Util
        state = "stateUpdatingWeb"
        // Without a MainActivity instance, the token is stored through Util and the web push falls
        // to the delayed path.
        val activity = MainActivity.getInstance2()
        if (activity != null) {
            Logger.getInstance().log("TokenManager:: save token with MainActivity");
            activity.saveToken(refreshTokenResponse.token)
        } else {
            Logger.getInstance().log("TokenManager:: save token with Util");
            Util.setAppToken(this, refreshTokenResponse.token)
        }

        Util.setStringPref(this, "userRole", refreshTokenResponse.user.role)

        if (activity != null && activity.isWebviewLoaded()) {
            Logger.getInstance().log("TokenManager:: webViewController is loaded, send the info to web now!");
            sendTokenToWeb(refreshTokenResponse, transactionTimestamp)
        } else {
            Logger.getInstance().log("TokenManager:: web code is NOT Loaded, wait for 4 seconds");
            val handler = Handler(Looper.getMainLooper());
            // After 4000 ms the push runs whether or not the web view has loaded; sendTokenToWeb
            // fails the transaction only when no WebViewController instance exists.
            handler.postDelayed({ sendTokenToWeb(refreshTokenResponse, transactionTimestamp) }, 4000)
        }
    }

    private fun sendTokenToWeb(refreshTokenResponse: RefreshTokenResponse, transactionTimestamp: String) {
        val webView = WebViewController.getInstance()
        if (webView == null) {
            onWebUpdateResult(false, transactionTimestamp)
            return
        }

        // update webviewController to refresh token
        var webCommandString:String = String.format("('app.setToken', '%s')", refreshTokenResponse.token)
        // Each command is a string such as ('app.setToken', 'abc'), with the token, or the user's
        // Gson JSON, placed between single quotes.
        webView.evaluateScript(webCommandString)
        webCommandString = String.format("('app.setUser', '%s')", Gson().toJson(refreshTokenResponse.user))
        webView.evaluateScript(webCommandString)
        // Success is reported once both scripts are handed to evaluateScript, without waiting for
        // any reply from the web.
        onWebUpdateResult(true, transactionTimestamp)
    }

    @Synchronized
    fun onWebUpdateResult(success: Boolean, transactionTimestamp: String) {
        // check transaction state
        if (state != "stateUpdatingWeb" || stateTimestamp != transactionTimestamp) {
            return
        }

        if (!success) {
            resetState(true)
        } else {
            val handler = Handler(Looper.getMainLooper());
            // Invalidation runs 1000 ms later; the state switch below happens within the same
            // lock, so completeInvalidation will find stateInvalidating.
            handler.postDelayed({ invalidateToken(transactionTimestamp) }, 1000)
            state = "stateInvalidating"
        }
    }

    private fun invalidateToken(transactionTimestamp: String) {
        AppCoroutines.launch {
            try {
                val lambdaEndpoint =
                    Util.getPref(this@TokenManager, "lambda.endpoint.api")
                val authRepository = AuthRepository()
                authRepository.invalidateToken(lambdaEndpoint)
                Logger.getInstance().log("TokenManager:: tokens invalidation worked");
            } catch (e: ApiException) {
                e.printStackTrace()
                Logger.getInstance().log("TokenManager:: invalidateToken error: $e");
            } finally {
                // The finally block reports success whether or not the call threw, so a
                // still-current transaction always ends in idle.
                completeInvalidation(true, transactionTimestamp)
            }
        }
    }

    fun completeInvalidation(success: Boolean, transactionTimestamp: String) {
        synchronized(this) {
            // check transaction state
            if (state != "stateInvalidating" || stateTimestamp != transactionTimestamp) {
                return
            }

            if (!success) {
                resetState(true)
            } else {
                // The timestamp is kept here, so it marks the last completed refresh, and the next
                // 240-minute check counts from this transaction's start.
                state = "stateIdle"
                stopSelf()
            }
        }
    }

    companion object
}
