/*
 * Posts named actions to the main thread's queue, each after an optional delay, and hands them to
 * AppLog as analytics events with empty parameters; a failure there is logged, not thrown. One
 * shared instance is kept per application context, and callers reach it through getInstance.
 */
package tracking;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import util.AppLog;

/**
 * Records named user actions ("button_click", ...) as analytics events.
 */
public class ActionTracker {
    private static ActionTracker instance;

    private final Context appContext;
    /**
     * Bound to the main looper, so events run on the UI thread whichever thread calls track.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ActionTracker(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * One instance per application; a new application gets a new one.
     */
    public static synchronized ActionTracker getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.appContext != appContext) {
            instance = new ActionTracker(appContext);
        }
        return instance;
    }

    /**
     * Logs the action as an analytics event of that name after delayMs, on the main thread.
     */
    public void track(final String id, long delayMs) {
        // A negative delay is clamped to zero, so the event is queued to run right away.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    AppLog.logFirebaseEvent(appContext, id, new Bundle());
                } catch (Exception ex) {
                    AppLog.logException(ex);
                }
            }
        }, Math.max(delayMs, 0L));
    }
}
