/*
 * Opens no screen of its own and ends as soon as it has routed its intent. A "url" extra is opened
 * with ACTION_VIEW in whichever app handles it. A vivaapp-scheme data URI has its "data" query
 * parameter handed to the shared WebViewController as an activity result. Any other intent just
 * closes the activity.
 */
package com.nordelia.viva.web;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.web.bridge.WebViewController;
import app.util.AppUtils;

public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            String url = intent.getStringExtra("url");
            if (url != null) {
                Uri uri = Uri.parse(url);
                // FLAG_ACTIVITY_NO_HISTORY keeps the opened activity out of the back stack once
                // the user leaves it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
                startActivity(browserIntent);
                finish();
            } else {
                if (intent.getData() != null && "vivaapp".equals(intent.getData().getScheme())) {
                    // getQueryParameter returns null when the URI has no "data" parameter, and
                    // that null is forwarded unchanged.
                    String data = getIntent().getData().getQueryParameter("data");
                    // finish only schedules the close, so the code below still runs and delivers
                    // the result.
                    finish();

                    WebViewController webViewController = WebViewController.getInstance();
                    if (webViewController != null) {
                        Intent activityResultIntent = new Intent();
                        activityResultIntent.putExtra("activityResult", data);

                        // The parameter value reaches the controller in the "activityResult"
                        // extra; when there is no controller instance the value is dropped.
                        webViewController.handleActivityResult(2, 0, activityResultIntent);
                    }
                } else {
                    AppUtils.logDebug("activity not finished");
                    finish();
                }
            }
        } else {
            // This branch does not call finish, so the activity stays open with no content view.
            AppUtils.logDebug("activity intent is NULL!");
        }
    }
}
