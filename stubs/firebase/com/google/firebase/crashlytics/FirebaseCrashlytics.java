package com.google.firebase.crashlytics;

/**
 * Stand-in for Firebase Crashlytics, which Maven Central does not serve: it takes the app's logs
 * and exceptions and sends nothing anywhere.
 */
public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
    }

    public void recordException(Throwable throwable) {
    }
}
