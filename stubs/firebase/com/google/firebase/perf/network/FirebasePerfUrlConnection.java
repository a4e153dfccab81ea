package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance's network monitoring: it hands the connection back as it is.
 */
public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
