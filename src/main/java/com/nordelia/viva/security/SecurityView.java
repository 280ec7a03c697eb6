/*
 * Screen contract combining event callbacks with methods that show or hide content, toggle the
 * alarm and loading state, and show messages or dialogs.
 */
package com.nordelia.viva.security;

public interface SecurityView {
    void onInit();
    void onRefresh();
    void onLoading();
    void onPurchase();
    void onActivate();
    void onRetry();
    void onBack();

    void showContent();
    void hideContent();
    void setAlarmEnabled(boolean enabled);
    void setLoadingVisible(boolean visible);
    void showMessage(String message);
    void showDialog(String message, boolean showButton);

    void onDismiss();
}
