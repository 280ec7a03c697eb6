package analytics.breadcrumbs;

import android.os.Bundle;

/**
 * Listener interface for analytics events.
 */
public interface AnalyticsEventListener {

  /**
   * Called when an analytics event is logged.
   *
   * @param eventName The name of the event being logged
   * @param eventParams The parameters associated with the event
   */
  public void onEvent(String eventName, Bundle eventParams);
}
