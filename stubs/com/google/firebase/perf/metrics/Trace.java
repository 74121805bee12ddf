// STAND-IN for Firebase Performance Monitoring's Trace, which cannot be had here: it times a named
// piece of work between start() and stop() and writes the elapsed time to the Android log.
package com.google.firebase.perf.metrics;

import util.AppLog;

public class Trace {
    private final String name;
    private long startTime = -1L;

    /**
     * This constructor is public only in this stub; real traces come from
     * FirebasePerformance.newTrace.
     */
    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Logs the time since start(); a trace that was not started, or is already stopped, logs
     * nothing.
     */
    public void stop() {
        if (startTime >= 0L) {
            AppLog.logInfo("Trace", name + " took " + (System.currentTimeMillis() - startTime) + " ms");
            startTime = -1L;
        }
    }
}
