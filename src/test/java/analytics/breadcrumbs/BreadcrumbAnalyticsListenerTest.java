package analytics.breadcrumbs;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BreadcrumbAnalyticsListenerTest {
    @Test
    public void eventsBecomeBreadcrumbsOnceRegistered() throws Exception {
        BreadcrumbAnalyticsListener listener = new BreadcrumbAnalyticsListener();
        List<String> breadcrumbs = new ArrayList<>();
        Bundle params = new Bundle();
        params.putString("screen", "control");
        listener.onEvent("dropped", params);
        listener.register(breadcrumbs::add);
        listener.onEvent("screen_view", params);

        assertEquals(1, breadcrumbs.size());
        String breadcrumb = breadcrumbs.get(0);
        assertEquals("$A$:", breadcrumb.substring(0, 4));
        JSONObject json = new JSONObject(breadcrumb.substring(4));
        assertEquals("screen_view", json.getString("name"));
        assertEquals("control", json.getJSONObject("parameters").getString("screen"));
    }
}
