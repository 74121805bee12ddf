/*
 * Turns one-finger tray gestures into either a piece drag or a tray scroll. On DOWN it asks the
 * callbacks for the piece under the finger and records the start. Moves then decide: a move mainly
 * towards the board and past the touch slop starts the piece's drag, and any other move past the
 * slop turns on scrolling for the rest of the gesture. Once the drag runs, moves go to the piece;
 * on UP the piece is offered to the board, and one that is not taken, or any on CANCEL, goes to
 * onPieceReleased. The fields are per-gesture state reset at each DOWN.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.app.Activity;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import util.AppLog;

/**
 * The tray's touch handling. A finger that goes down on a piece and moves towards the board picks
 * the piece up; it then follows the finger (the gesture stays with the tray, in screen
 * coordinates) and is dropped on the board on release, or goes back to the tray when released
 * elsewhere. A move along the strip scrolls the tray instead.
 */
public class GameTouchListener implements View.OnTouchListener {

    /**
     * The tray edge facing the board: LEFT for a tray on the right, RIGHT for a tray on the left,
     * TOP for a tray at the bottom.
     */
    public enum TouchSide {
        TOP, RIGHT, LEFT
    }

    public interface TouchCallbacks {
        DraggablePiece pickPieceAt(MotionEvent event);

        void onPieceReleased(DraggablePiece piece, int touchId);

        /**
         * The board's position on the screen.
         */
        RectF getBoardBounds();
    }

    private final TouchSide touchSide;
    private final TouchCallbacks callbacks;
    /**
     * Distance in pixels a finger must travel before a move counts as a drag or a scroll.
     */
    private final int touchSlop;
    private DraggablePiece picked;
    /**
     * down* is the gesture's start, used for the direction test; last* is the previous event, used
     * for scroll deltas.
     */
    private float downX, downY, lastX, lastY;
    private boolean scrolling = false;
    /**
     * Pointer id of the first finger at DOWN, passed on with a released piece.
     */
    private int touchId = 0;

    public GameTouchListener(Activity activity, TouchSide touchSide, TouchCallbacks callbacks) {
        // A null side falls back to LEFT, the edge of a tray on the right with the board to its
        // left.
        this.touchSide = touchSide != null ? touchSide : TouchSide.LEFT;
        this.callbacks = callbacks;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            float rawX = event.getRawX();
            float rawY = event.getRawY();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // May be null, and the gesture can then only scroll.
                    picked = callbacks != null ? callbacks.pickPieceAt(event) : null;
                    downX = lastX = rawX;
                    downY = lastY = rawY;
                    scrolling = false;
                    touchId = event.getPointerId(0);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Once the drag has started, every move just follows the finger and the scroll
                    // test is skipped.
                    if (picked != null && picked.isDragging()) {
                        picked.moveTo(rawX, rawY);
                    } else if (!scrolling) {
                        float dx = rawX - downX;
                        float dy = rawY - downY;
                        // The board test comes before the scroll test, so a diagonal move that
                        // passes both picks the piece up. If startDrag fails, the piece is not
                        // dragging and the next move tests again.
                        if (picked != null && isTowardsBoard(dx, dy)) {
                            picked.startDrag(rawX, rawY);
                        } else if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                            scrolling = true;
                        }
                    }
                    // Content moves against the finger: a finger moving 10 px left gives lastX -
                    // rawX = 10 and scrolls the view 10 px right. A bottom tray (TOP) scrolls
                    // horizontally, side trays vertically.
                    if (scrolling) {
                        if (touchSide == TouchSide.TOP) {
                            view.scrollBy(Math.round(lastX - rawX), 0);
                        } else {
                            view.scrollBy(0, Math.round(lastY - rawY));
                        }
                    }
                    lastX = rawX;
                    lastY = rawY;
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // picked is cleared before the callbacks run, so nothing of this gesture
                    // carries over to the next.
                    DraggablePiece piece = picked;
                    picked = null;
                    if (piece != null && piece.isDragging()) {
                        // A CANCEL never drops on the board, so such a piece always goes through
                        // onPieceReleased.
                        boolean dropped = event.getActionMasked() == MotionEvent.ACTION_UP
                                && piece.dropAt(rawX, rawY, callbacks.getBoardBounds());
                        if (!dropped) {
                            callbacks.onPieceReleased(piece, touchId);
                        }
                    }
                    return true;
                default:
                    return true;
            }
        } catch (Exception ex) {
            // The exception is logged and the event is reported as not consumed.
            AppLog.logException(ex);
        }
        return false;
    }

    /**
     * True when the move since DOWN goes towards the board by more than the slop, and more along
     * that axis than across it. Example with LEFT and a slop of 8: dx = -20, dy = 5 passes (20 > 8
     * and 20 > 5), while dx = -20, dy = 25 fails. TOP needs an upward move, that is a negative dy.
     */
    private boolean isTowardsBoard(float dx, float dy) {
        if (touchSide == TouchSide.LEFT) {
            return -dx > touchSlop && -dx > Math.abs(dy);
        } else if (touchSide == TouchSide.RIGHT) {
            return dx > touchSlop && dx > Math.abs(dy);
        }
        return -dy > touchSlop && -dy > Math.abs(dx);
    }
}
