// Plain stand-in for the unavailable Firebase Analytics library (com.google.firebase:firebase-analytics).
// Only the members the app calls; nothing is collected or sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    public enum ConsentType { AD_STORAGE, ANALYTICS_STORAGE }

    public enum ConsentStatus { GRANTED, DENIED }

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Ignored here; Firebase stores this flag and keeps it across app restarts.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    public void logEvent(String name, Bundle params) {
    }
}
