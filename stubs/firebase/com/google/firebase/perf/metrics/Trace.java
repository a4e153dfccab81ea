package com.google.firebase.perf.metrics;

/**
 * Stand-in for a Firebase Performance trace: stopping it records nothing.
 */
public class Trace {

    public void stop() {
    }
}
