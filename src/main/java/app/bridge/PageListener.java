/*
 * Callback contract for page events: messages with an HTML flag, dismissal and reset.
 */
package app.bridge;

public interface PageListener {
	void onMessage(String message, boolean isHtml);
	void onDismiss();
	void onReset();

}
