/*
 * Creates a performance trace under the given name and starts it before returning it, so the
 * caller only has to stop it once the measured step ends.
 */
package perf;

import com.google.firebase.perf.metrics.Trace;

/**
 * Performance traces of the game's slow steps.
 */
public class TraceFactory {

    /**
     * A new trace, already started.
     */
    public static Trace startTrace(String name) {
        Trace trace = new Trace(name);
        trace.start();
        return trace;
    }
}
