// Stand-in for Firebase Analytics (com.google.firebase.analytics, only served AndroidX-based).
// Keeps the collection switch; nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;
    private boolean mCollectionEnabled = true;

    private FirebaseAnalytics() {}

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) sInstance = new FirebaseAnalytics();
        return sInstance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        mCollectionEnabled = enabled;
    }

    public boolean isAnalyticsCollectionEnabled() {
        return mCollectionEnabled;
    }
}
