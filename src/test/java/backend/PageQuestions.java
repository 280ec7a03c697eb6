package backend;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The web view as the tests' page: every question that the app asks it is kept until the test answers it, where
 * Robolectric's own web view keeps only the last one.
 */
@Implements(WebView.class)
public class PageQuestions extends ShadowWebView {
    private static final List<Object[]> open = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (callback != null) open.add(new Object[] {script, callback});
    }

    /** A new page has no questions: one left open by an earlier test is gone (RunningApp.start calls this). */
    public static void reset() {
        open.clear();
    }

    /** A page that has not loaded yet answers each open question with null. */
    @SuppressWarnings("unchecked")
    public static void answerUnloaded() {
        for (Object[] q : new ArrayList<>(open)) {
            open.remove(q);
            ((ValueCallback<String>) q[1]).onReceiveValue("null");
        }
    }

    /** Whether the app has asked the question ("main.getThermoInfoZones") and had no answer yet. */
    public static boolean asked(String question) {
        return open.stream().anyMatch(q -> ((String) q[0]).endsWith("('" + question + "')"));
    }

    /** Answers the newest open question of that name with the value that the page hands back. */
    @SuppressWarnings("unchecked")
    public static void answer(String question, String value) {
        Object[] q = open.stream().filter(o -> ((String) o[0]).endsWith("('" + question + "')")).reduce((first, last) -> last).orElseThrow();
        open.remove(q);
        ((ValueCallback<String>) q[1]).onReceiveValue(value);
    }
}
