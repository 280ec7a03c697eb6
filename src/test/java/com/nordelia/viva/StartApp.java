package com.nordelia.viva;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;

import app.web.bridge.WebViewController;

/**
 * The start command (see the README): VivaApp and the launcher activity as Android starts them,
 * the page's load reported as its script does, what the screen shows and a PNG of it, then each bridge line of -Dbridge (lines split by "||")
 * handed to vivaNative as the page would, with the script sent back and any activity started: resolved through the
 * manifest and opened as Android would, with its texts and a PNG beside the first (start-1.png, start-2.png, …).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webview));
        System.out.println("Activity: " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());
        System.out.println("Page: " + web.getLastLoadedUrl());
        // WebView runs no script here, so the page's load handler is played as the page would.
        WebViewController.getInstance().shouldStartLoadWithRequest("viva://loaded('')");
        shadowOf(Looper.getMainLooper()).idle();
        printTexts(activity.getWindow().getDecorView());

        File png = new File(System.getProperty("screenshot", "target/start.png"));
        save(activity, png);

        int screen = 0;
        for (String line : System.getProperty("bridge", "").split("\\|\\|")) {
            if (line.trim().isEmpty()) continue;
            ((WebView) activity.findViewById(R.id.webview)).evaluateJavascript("", null);
            WebViewController.getInstance().shouldStartLoadWithRequest(line.trim());
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("> " + line.trim());
            String script = web.getLastEvaluatedJavascript();
            System.out.println("  script: " + (script.isEmpty() ? "(none)" : script));
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started == null) continue;
            System.out.println("  started: " + started);
            // the screen as Android would open it: only through the manifest
            ResolveInfo found = activity.getPackageManager().resolveActivity(started, 0);
            if (found == null || !activity.getPackageName().equals(found.activityInfo.packageName)) {
                System.out.println("  not registered in the manifest: not shown");
                continue;
            }
            Activity opened;
            try {
                opened = Robolectric.buildActivity(Class.forName(found.activityInfo.name).asSubclass(Activity.class), started).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                System.out.println("  fails to open: " + e);
                e.printStackTrace(System.out);
                continue;
            }
            System.out.println("  shows " + opened.getClass().getName() + (opened.isFinishing() ? " (finished)" : ""));
            printTexts(opened.getWindow().getDecorView());
            save(opened, new File(png.getParentFile(), png.getName().replace(".png", "-" + (++screen) + ".png")));
        }
    }

    private static void save(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
