// Plain stand-in for the unavailable Firebase Crashlytics library (com.google.firebase:firebase-crashlytics).
// Only the members the app calls; nothing is recorded or sent.
package com.google.firebase.crashlytics;

public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    /**
     * Needs no initialized FirebaseApp, unlike Firebase's getInstance, which then throws
     * IllegalStateException.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
    }

    public void recordException(Throwable throwable) {
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
    }

    public void setCustomKey(String key, boolean value) {
    }

    public void setCustomKey(String key, double value) {
    }

    public void setCustomKey(String key, float value) {
    }

    public void setCustomKey(String key, int value) {
    }

    public void setCustomKey(String key, long value) {
    }

    public void setCustomKey(String key, String value) {
    }
}
