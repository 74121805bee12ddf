/*
 * Gives view tests a shared time base and simple touch input. Time only advances when idle runs
 * the main looper for a given span. Touch events are stamped with SystemClock.uptimeMillis, which
 * follows that same virtual clock. As a result, tap and drag produce event times that gestures
 * measuring elapsed time will see.
 */
package tek.games.net.jigsawpuzzle;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import java.time.Duration;

/** Small helpers for view tests: layout, touches, time. */
public final class TestViews {
    private TestViews() {
    }

    /**
     * EXACTLY specs force the view to the given size whatever it asks for, and layout then places
     * it at the origin.
     */
    public static void layout(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
    }

    public static void idle(long ms) {
        // Advances the main looper's virtual clock by ms and runs every task that falls due in
        // that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** One pointer; time goes on with the main looper's clock. */
    public static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment, and meta state is 0, so no modifier keys
        // are pressed.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** A tap (down and up 50 ms apart) dispatched to view. */
    public static void tap(View view, float x, float y) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // The 50 ms gap is real on the looper clock, so the up event is stamped 50 ms after the
        // down.
        idle(50);
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
    }

    /** A one-finger drag from (x, y) by (dx, dy), in two moves. */
    public static void drag(View view, float x, float y, float dx, float dy) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        // The halfway move gives gesture code an intermediate point before the final position; no
        // time passes between these events.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + dx, y + dy));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + dx, y + dy));
    }
}
