/*
 * Receives an OAuth redirect URI and compares its "state" query parameter with the state saved in
 * preferences. When they match and both the main activity and the web view controller exist, it
 * forwards the authorization code, or the error value when no code is present, through the
 * controller's activity-result handler and finishes.
 */
package com.nordelia.viva.login.oauth;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.nordelia.viva.MainActivity;
import com.nordelia.viva.R;

import app.util.AppUtils;

import app.web.bridge.WebViewController;

import java.util.LinkedHashMap;
import java.util.Map;

public final class OAuthReceiverActivity extends AppCompatActivity {
    public Map<Integer, View> views = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_oauth_receiver);

        if (this.getIntent() != null) {
            Intent intent = this.getIntent();
            Uri uri = intent != null ? intent.getData() : null;
            if (uri != null) {
                String state = uri.getQueryParameter("state");
                String error = uri.getQueryParameter("error");
                String requestState = AppUtils.getPref(this.getApplicationContext(), "Netatmo Request State");
                // A missing or differing state ends the activity without forwarding anything. Only
                // a redirect whose state equals the stored "Netatmo Request State" preference gets
                // further.
                if (state == null || requestState == null || !state.equals(requestState)) {
                    String message = "state is not the one expected";
                    AppUtils.logDebug(message);
                    this.finish();
                } else if (MainActivity.getInstance2null() != null && WebViewController.getInstance() != null) {
//                  retrieve authorizeCode from activity intent
                    this.getIntent().putExtra("activityResult", uri.getQueryParameter("code") != null?uri.getQueryParameter("code") : error);
                    // Passes this same intent, now carrying the "activityResult" extra, with
                    // request code 3 and result code 0. If either instance checked above is null,
                    // nothing is forwarded and the activity stays open.
                    WebViewController.getInstance().handleActivityResult(3, 0, this.getIntent());
                    this.finish();
                }
            } else {
                AppUtils.logDebug("activity not finished");
            }
        } else {
            AppUtils.logDebug("activity intent is NULL!");
        }

    }
}
