package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

/**
 * Stand-in for Firebase Performance Monitoring, which Maven Central does not serve: its traces
 * measure nothing and send nothing anywhere.
 */
public class FirebasePerformance {

    public static Trace startTrace(String name) {
        return new Trace();
    }
}
