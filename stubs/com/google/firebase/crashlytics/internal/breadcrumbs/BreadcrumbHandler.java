// Stand-in for Firebase Crashlytics' BreadcrumbHandler (firebase-crashlytics is not served here):
// only the member that the app calls.
package com.google.firebase.crashlytics.internal.breadcrumbs;

public interface BreadcrumbHandler {
    void handleBreadcrumb(String breadcrumb);
}
