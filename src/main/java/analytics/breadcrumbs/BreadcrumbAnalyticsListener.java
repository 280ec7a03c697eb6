/*
 * Turns each analytics event into a JSON breadcrumb string prefixed with "$A$:" and hands it to
 * the Crashlytics breadcrumb handler. register must run first, because onEvent drops events while
 * no handler is stored.
 */
package analytics.breadcrumbs;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbHandler;
import com.google.firebase.crashlytics.internal.breadcrumbs.BreadcrumbSource;
import logging.Logger2;

/**
 * Uses the $A$ prefix to log a breadcrumb when an analytics event gets dispatched through the
 * onEvent method.
 */
public class BreadcrumbAnalyticsListener implements AnalyticsEventListener, BreadcrumbSource {
  private BreadcrumbHandler breadcrumbLogger;

  /**
   * Copies every Bundle entry into a nested "parameters" object beside "name". For event "login"
   * with method "email", the handler receives "$A$:" followed by that JSON. A value JSONObject
   * rejects, such as a non-finite number, raises JSONException.
   */
  private static String serializeEvent(String name, Bundle params) throws JSONException {
    JSONObject crashlyticsBreadcrumb = new JSONObject();
    JSONObject crashlyticsBreadcrumbParams = new JSONObject();

    for (String key : params.keySet()) {
      crashlyticsBreadcrumbParams.put(key, params.get(key));
    }

    crashlyticsBreadcrumb.put("name", name);
    crashlyticsBreadcrumb.put("parameters", crashlyticsBreadcrumbParams);

    return crashlyticsBreadcrumb.toString();
  }

  @Override
  public void register(BreadcrumbHandler breadcrumbLogger) {
    this.breadcrumbLogger = breadcrumbLogger;
    Logger2.getLogger().debug("Registered Firebase Analytics event receiver for breadcrumbs");
  }

  @Override
  public void onEvent(String name, Bundle params) {
    // Reading the field once means the null check and the call use the same handler.
    BreadcrumbHandler handler = breadcrumbLogger;
    if (handler != null) {
      try {
        handler.handleBreadcrumb("$A$:" + serializeEvent(name, params));
      } catch (JSONException ex) {
        Logger2.getLogger().warn("Unable to serialize Firebase Analytics event to breadcrumb.");
      }
    }
  }
}
