// Stand-in for Firebase Crashlytics' BreadcrumbSource (firebase-crashlytics is not served here):
// only the member that the app calls.
package com.google.firebase.crashlytics.internal.breadcrumbs;

public interface BreadcrumbSource {
    void register(BreadcrumbHandler handler);
}
