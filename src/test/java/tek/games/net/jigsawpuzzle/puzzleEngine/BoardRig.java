/*
 * Builds one complete board-and-tray setup per instance and drives it the way a finger would. The
 * constructor wires views, listeners and callbacks in a fixed order and idles the main looper, so
 * a test can start touching right away. Callbacks append short strings to events, which tests then
 * search or count. Helpers map board coordinates to screen points through the board's current
 * location and scale, so drags stay correct when the board is zoomed or moved. Every touch enters
 * through the window's decor view, so the container and tray intercept it as they would in the
 * game.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import puzzle.PuzzlePiece;
import tek.games.net.jigsawpuzzle.ui.components.DragContainer;
import tek.games.net.jigsawpuzzle.ui.components.DraggablePiece;
import tek.games.net.jigsawpuzzle.ui.components.GameTouchListener;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;
import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;
import tek.games.net.jigsawpuzzle.ui.components.zoomable.ZoomLayout;
import util.PuzzleAssets;

/**
 * Test helper: the game screen's board part wired as the game does it (drag container, zoom
 * layout with the board 1000 x 700, a tray 100 px wide at x 1100, or at x 0 with the zoom layout
 * at x 100, or 100 px high at y 700), the small puzzle's 12 pieces, and touch events sent through
 * the window.
 */
class BoardRig {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final DragContainer container = new DragContainer(activity, null);
    final ZoomLayout zoom = new ZoomLayout(activity, null);
    final PuzzleBoardView board = new PuzzleBoardView(activity, null);
    final PuzzlePieceInventory tray = new PuzzlePieceInventory(activity, null);
    final ArrayList<PuzzlePiece> pieces;
    /**
     * Log of callback calls as text such as "save", "hint 0 1 12 false" or "count 11 of 11", in
     * the order they happened.
     */
    final List<String> events = new ArrayList<>();
    final TrayPosition side;
    /**
     * The answer the board receives from shouldShowHint; tests may flip it before placing pieces.
     */
    boolean showHint = false;

    BoardRig(boolean rotating) throws Exception {
        this(rotating, TrayPosition.RIGHT);
    }

    /**
     * side picks one of three layouts: the tray to the right of the board, to the left with the
     * board shifted 100 px, or below it at y 700.
     */
    BoardRig(boolean rotating, TrayPosition side) throws Exception {
        this.side = side;
        pieces = PuzzleAssets.meadow(activity, rotating);
        zoom.addView(board);
        boolean bottom = side == TrayPosition.BOTTOM, left = side == TrayPosition.LEFT;
        FrameLayout.LayoutParams zoomParams = new FrameLayout.LayoutParams(1000, 700);
        zoomParams.leftMargin = left ? 100 : 0;
        container.addView(zoom, zoomParams);
        // A bottom tray is 1000 x 100 spanning the board's width; a side tray is 100 x 700
        // matching its height.
        FrameLayout.LayoutParams trayParams = new FrameLayout.LayoutParams(bottom ? 1000 : 100, bottom ? 100 : 700);
        trayParams.leftMargin = bottom || left ? 0 : 1100;
        trayParams.topMargin = bottom ? 700 : 0;
        container.addView(tray, trayParams);
        activity.setContentView(container);
        // The container is told the tray side only after both children are added and the content
        // view is set.
        container.setTrayPosition(side);
        String image = PuzzleAssets.copy(activity, "puzzles/meadow.png");
        // The board callbacks only log, except shouldShowHint, which returns the showHint field.
        board.setup(container, "cut", image, "meadow", PuzzleAssets.BOARD, PuzzleAssets.TARGET, rotating, new PuzzleBoardView.BoardCallbacks() {
            @Override
            public void onRotationHint(int counter) {
                events.add("rotationHint " + counter);
            }

            @Override
            public boolean shouldShowHint(PuzzlePiece piece, int hintCounter, int totalPieces, boolean idleHint) {
                events.add("hint " + piece.getIds() + " " + hintCounter + " " + totalPieces + " " + idleHint);
                return showHint;
            }
        });
        // The tray reports how many pieces it shows out of all it holds, logged as "count shown of
        // all".
        tray.setupTray(container, "cut", image, "meadow", rotating, side, (shown, all) -> events.add("count " + shown + " of " + all));
        // initBoard runs only after both views are set up; centring and zoom attachment follow.
        board.initBoard();
        board.animateCentered(1000);
        board.attachZoom(zoom, true);
        board.setOnPuzzleBoardCompleteListener(() -> events.add("complete"));
        board.setOnPuzzleBoardSaveRequestListener(() -> events.add("save"));
        zoom.setOnScaleChangedListener(new ZoomableLayout.OnScaleChangedListener() {
            @Override
            public void onScaleChanged(float scale, int x, int y, boolean fromUser) {
                container.updateZoom(scale, x, y);
            }

            @Override
            public void onTouched() {
            }
        });
        // A tray piece let go over no owner goes back into the tray unless the board already holds
        // it, so a piece is never in both places.
        tray.setOnItemDragEndWithNoOwnerListener((position, piece, save, count) -> {
            if (!board.containsPiece(piece)) {
                tray.addItem(position, piece, save, count);
            }
        });
        // The touch side is the tray edge that faces the board: top for a bottom tray, right for a
        // left tray, left for a right tray.
        GameTouchListener.TouchSide touchSide = bottom ? GameTouchListener.TouchSide.TOP : (left ? GameTouchListener.TouchSide.RIGHT : GameTouchListener.TouchSide.LEFT);
        tray.setOnTouchListener(new GameTouchListener(activity, touchSide, new GameTouchListener.TouchCallbacks() {
            @Override
            public DraggablePiece pickPieceAt(MotionEvent event) {
                return tray.findPieceAt(event.getX(), event.getY());
            }

            @Override
            public void onPieceReleased(DraggablePiece piece, int touchId) {
                // A released piece goes back to its own index in the tray, animated towards the
                // tray's side.
                piece.returnToTray(piece.index, side, touchId);
            }

            @Override
            public android.graphics.RectF getBoardBounds() {
                int[] at = new int[2];
                board.getLocationOnScreen(at);
                // Bounds start at the board's on-screen corner but use its unscaled width and
                // height.
                return new android.graphics.RectF(at[0], at[1], at[0] + board.getWidth(), at[1] + board.getHeight());
            }
        }));
        // Runs layout and queued setup work so the rig is ready once constructed.
        idle();
    }

    PuzzlePiece piece(int id) {
        return pieces.get(id);
    }

    /**
     * Fills the tray with the given pieces (in that order).
     */
    void tray(int... ids) {
        ArrayList<PuzzlePiece> list = new ArrayList<>();
        for (int id : ids) {
            list.add(piece(id));
        }
        // The tray then holds exactly these pieces; idling lets it lay them out before any touch.
        tray.initPieces(list, activity);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Dispatching to the decor view rather than to a child lets parents intercept the event as
        // real input would.
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        // The event is recycled once dispatch has returned, so views must not keep hold of it.
        event.recycle();
    }

    float[] onScreen(int boardX, int boardY) {
        int[] at = new int[2];
        board.getLocationOnScreen(at);
        // Board point to screen point: the board's on-screen corner plus the point times the
        // scale. With the board at screen (-400, -200) and scale 2, board point (500, 350) maps to
        // (600, 500).
        return new float[] { at[0] + boardX * board.getScaleX(), at[1] + boardY * board.getScaleY() };
    }

    /**
     * Drags the first tray piece towards the board and releases it at screen point (x, y).
     */
    void dragFirst(float x, float y) {
        int[] at = new int[2];
        tray.getLocationOnScreen(at);
        // Touch down 50 px inside the tray's corner, which is where the tray's first piece lies.
        touch(MotionEvent.ACTION_DOWN, at[0] + 50, at[1] + 50);
        boolean bottom = side == TrayPosition.BOTTOM;
        // A short first step towards the board (right tray to x 10, left tray to x 90, bottom tray
        // to y 10) picks the piece up; a move along the strip would scroll it instead.
        touch(MotionEvent.ACTION_MOVE, at[0] + (bottom ? 50 : side == TrayPosition.LEFT ? 90 : 10), at[1] + (bottom ? 10 : 50));
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /**
     * Drags the first tray piece (which must be the given one) so that it lands at its place
     * moved by (dx, dy).
     */
    void place(PuzzlePiece piece, int dx, int dy) {
        // The drag offset depends on the tray side, so it is computed for this rig's side before
        // it is read.
        piece.setTrayDragOffset(side);
        Rect place = piece.getUnionRect();
        // Adding the drag offset to the finger point makes the piece's top-left land at its
        // correct place plus (dx, dy); place(p, 0, 0) drops it exactly where it belongs.
        float[] at = onScreen(place.left + dx + piece.getDragOffsetX(), place.top + dy + piece.getDragOffsetY());
        dragFirst(at[0], at[1]);
    }

    /**
     * Drags a board piece by its centre by (dx, dy) board pixels.
     */
    void dragOnBoard(PuzzlePiece piece, int dx, int dy) {
        // Copied because the piece's bounds change as it moves.
        Rect bounds = new Rect(piece.getBounds());
        float[] from = onScreen(bounds.centerX(), bounds.centerY());
        float[] to = onScreen(bounds.centerX() + dx, bounds.centerY() + dy);
        touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        // The midpoint move passes the drag threshold before the final position is reached.
        touch(MotionEvent.ACTION_MOVE, (from[0] + to[0]) / 2, (from[1] + to[1]) / 2);
        touch(MotionEvent.ACTION_MOVE, to[0], to[1]);
        touch(MotionEvent.ACTION_UP, to[0], to[1]);
        idle();
    }

    int count(String event) {
        int n = 0;
        for (String e : events) {
            // Counts only exact matches, so "save" does not count "saved" or other longer entries.
            n += e.equals(event) ? 1 : 0;
        }
        return n;
    }
}
