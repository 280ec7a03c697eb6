package com.nordelia.viva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import app.util.AppUtils;
import app.web.bridge.WebViewController;

/** The start, and the bridge's rules as the page calls them through vivaNative. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String NOTHING = "no script";
    private MainActivity activity;
    private ShadowWebView web;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    /** Hands a line to the bridge as the page would and returns the script sent back, or null. */
    private String bridge(String line) {
        ((WebView) activity.findViewById(R.id.webview)).evaluateJavascript(NOTHING, null);
        WebViewController.getInstance().shouldStartLoadWithRequest(line);
        shadowOf(Looper.getMainLooper()).idle();
        String script = web.getLastEvaluatedJavascript();
        return NOTHING.equals(script) ? null : script;
    }

    @Test
    public void comesUpInVivaAppAndLoadsItsPage() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof VivaApp);
        assertSame(activity, MainActivity.getInstance());
        assertEquals("file:///android_asset/web/index.html", web.getLastLoadedUrl());
        bridge("viva://loaded('')");
        assertTrue(activity.isWebviewLoaded());
    }

    /** A tablet's screen turns freely from the start (a phone's is held in portrait). */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp")
    public void aTabletsScreenIsLeftFree() {
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
    }

    @Test
    public void putThenGetReturnsTheValue() {
        bridge("viva://put('done','theme','dark')");
        assertEquals("javascript:window.cb('dark')", bridge("viva://get('cb','theme')"));
    }

    @Test
    public void setEndpointsIsReadBackByTheEndpointGetters() {
        bridge("viva://setEndpoints('cb','https://display.test','https://api.test','https://lambda.test','https://lambda-dev.test')");
        assertEquals("https://api.test", activity.getApiEndpoint());
        assertEquals("https://lambda.test", activity.getLambdaApiEndpoint());
        bridge("viva://put('cb','dev','1')");
        assertEquals("https://lambda-dev.test", activity.getLambdaApiEndpoint());
    }

    @Test
    public void logoutClearsTheTokenAndReloadsThePage() {
        activity.saveToken("t-123");
        assertEquals("javascript:window.cb('t-123')", bridge("viva://getToken('cb')"));
        bridge("viva://logout('cb')");
        assertNull(AppUtils.getAppToken(activity));
        assertEquals("file:///android_asset/web/index.html", web.getLastLoadedUrl());
    }

    @Test
    public void unknownCommandAnswersEmptyAndMalformedLineNothing() {
        assertEquals("javascript:window.cb('')", bridge("viva://noSuchCommand('cb','x')"));
        assertNull(bridge("viva://get 'cb'"));
        assertNull(bridge("https://example.test/"));
    }

    @Test
    public void scanQrCodeAnswersThePageWithTheScannedCode() {
        bridge("viva://scanQrCode('gw')");
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        com.nordelia.viva.barcode.BarcodeCaptureActivity scanner = Robolectric.buildActivity(
                com.nordelia.viva.barcode.BarcodeCaptureActivity.class, scan.intent.putExtra("ScannedValue", "GW-7")).setup().get();
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.gw('GW-7')", web.getLastEvaluatedJavascript());
    }

    /** The screen that the manifest gives for an intent, as Android would resolve it. */
    private String resolved(android.content.Intent intent) {
        android.content.pm.ResolveInfo found = activity.getPackageManager().resolveActivity(intent, 0);
        return found == null ? null : found.activityInfo.name;
    }

    @Test
    public void openWebViewAndTheOAuthRedirectComeBackToThePage() {
        bridge("viva://openWebView('back','https://pay.example/')");
        assertEquals(com.nordelia.viva.web.WebViewActivity.class.getName(), resolved(shadowOf(activity).getNextStartedActivityForResult().intent));
        // the page that it opened returns through a vivaapp:// link, its data in Base64
        android.content.Intent back = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("vivaapp://return?data=ZG9uZQ==")).addCategory(android.content.Intent.CATEGORY_BROWSABLE);
        assertEquals(com.nordelia.viva.web.WebViewActivity.class.getName(), resolved(back));
        Robolectric.buildActivity(com.nordelia.viva.web.WebViewActivity.class, back).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.back('done')", web.getLastEvaluatedJavascript());

        bridge("viva://oAuth('auth','https://auth.example/authorize?state=s-1&redirect_uri=com.nordelia.viva://oauth')");
        android.content.Intent redirect = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("com.nordelia.viva://oauth?code=c-9&state=s-1")).addCategory(android.content.Intent.CATEGORY_BROWSABLE);
        assertEquals(com.nordelia.viva.login.oauth.OAuthReceiverActivity.class.getName(), resolved(redirect));
        Robolectric.buildActivity(com.nordelia.viva.login.oauth.OAuthReceiverActivity.class, redirect).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:window.auth('c-9')", web.getLastEvaluatedJavascript());
    }
}
