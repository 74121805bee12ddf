/*
 * Coordinates a drag from the tray onto the board in screen coordinates. startDrag records the
 * DraggablePiece and moveDrag the finger's raw position, and dispatchDraw paints the piece there
 * at the board's zoom scale, over the children. dropDrag turns the raw point into board
 * coordinates and hands the piece to the board. endDrag instead starts a short fly-back toward the
 * tray's edge. setBoard, setTray and updateZoom must come first for drops to work, and release
 * clears every reference.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import puzzle.PuzzlePiece;

import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;

import util.AppLog;

/**
 * The game's root layout. It links the board and the tray, and while a tray piece is dragged it
 * draws that piece under the finger at the board's zoom, then drops it on the board or lets it
 * fly back to the tray.
 */
public class DragContainer extends FrameLayout {
    /**
     * dispatchDraw moves the flying piece linearly over this many milliseconds.
     */
    private static final long FLY_BACK_MS = 250L;

    /**
     * Set once a count mismatch at completion has been logged.
     */
    public boolean mismatchLogged = false;

    private TrayPosition trayPosition = TrayPosition.RIGHT;
    /**
     * Board-to-screen zoom scale, kept positive by updateZoom; 1 until the first update.
     */
    private float scale = 1.0f;
    /**
     * The board coordinates of the visible area's top-left corner.
     */
    private int zoomLeft = 0, zoomTop = 0;
    private PuzzleBoardView board;
    private PuzzlePieceInventory tray;
    private DraggablePiece dragItem;
    private float dragX, dragY;
    /**
     * Non-null only while the fly-back animation runs; dispatchDraw clears it when the time is up.
     */
    private PuzzlePiece flyPiece;
    private float flyFromX, flyFromY, flyToX, flyToY;
    private long flyStart;

    public DragContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public void setTrayPosition(TrayPosition position) {
        if (position != null) {
            trayPosition = position;
        }
    }

    public void setBoard(PuzzleBoardView board) {
        this.board = board;
    }

    public void setTray(PuzzlePieceInventory tray) {
        this.tray = tray;
    }

    public PuzzlePieceInventory getTray() {
        return tray;
    }

    /**
     * The board's zoom: scale and the board point at the visible area's top-left.
     */
    public void updateZoom(float scale, int left, int top) {
        // A non-positive scale is ignored, so dropDrag never divides by zero.
        if (scale > 0) {
            this.scale = scale;
        }
        zoomLeft = left;
        zoomTop = top;
    }

    /**
     * True while a piece is dragged, from the tray or on the board.
     */
    public boolean isDragging() {
        // A drag on the board counts as well as a drag from the tray.
        return dragItem != null || (board != null && board.isDraggingPiece());
    }

    public boolean isDraggingFromTray() {
        return dragItem != null;
    }

    void startDrag(DraggablePiece item, float rawX, float rawY) {
        dragItem = item;
        // The tray side sets the piece's drag offset before the first draw, which drawPiece reads.
        item.piece.setTrayDragOffset(trayPosition);
        moveDrag(rawX, rawY);
    }

    public void moveDrag(float rawX, float rawY) {
        dragX = rawX;
        dragY = rawY;
        invalidate();
    }

    /**
     * Drops the dragged piece on the board when the finger (screen coordinates) is over it.
     * boardBounds is the board's on-screen position (when empty, the zoom's left and top are used);
     * the point becomes board coordinates by the zoom scale. Returns false, keeping the drag, when the point is not over the board.
     */
    public boolean dropDrag(float rawX, float rawY, RectF boardBounds) {
        // On every false return dragItem stays set, so the caller can keep dragging or call
        // endDrag.
        if (dragItem == null || board == null || !isOverBoard(rawX, rawY)) {
            return false;
        }
        float originX, originY;
        if (boardBounds != null && !boardBounds.isEmpty()) {
            originX = boardBounds.left;
            originY = boardBounds.top;
        } else {
            // The visible area's top-left board point sits at the zoom layout's top-left
            RectF clip = screenRect(clipView());
            // Example: clip left 100, zoomLeft 50 and scale 2 give an origin of 0, so a finger at
            // raw x 300 maps to board x (300 - 0) / 2 = 150.
            originX = clip.left - zoomLeft * scale;
            originY = clip.top - zoomTop * scale;
        }
        int boardX = Math.round((rawX - originX) / scale);
        int boardY = Math.round((rawY - originY) / scale);
        // A point off the board's own area does not drop, and the drag stays.
        if (boardX < 0 || boardY < 0 || boardX >= board.getWidth() || boardY >= board.getHeight()) {
            return false;
        }
        DraggablePiece item = dragItem;
        item.finishDrag();
        // Clearing dragItem and invalidating stops the floating copy before the board takes the
        // piece.
        dragItem = null;
        invalidate();
        board.dropFromTray(item.piece, boardX, boardY);
        return true;
    }

    /**
     * Stops drawing the dragged piece; it flies back towards the tray for a moment.
     */
    void endDrag(DraggablePiece item, TrayPosition position) {
        // A call for an item that is not the current drag does nothing, including one already
        // dropped by dropDrag, so it gets no fly-back.
        if (dragItem != item) {
            return;
        }
        dragItem = null;
        try {
            int[] loc = new int[2];
            getLocationOnScreen(loc);
            flyPiece = item.piece;
            // The last finger position is converted from screen to container coordinates.
            flyFromX = dragX - loc[0];
            flyFromY = dragY - loc[1];
            flyToX = flyFromX;
            flyToY = flyFromY;
            // Moves straight to the tray's edge: BOTTOM sets y to the height, LEFT sets x to 0,
            // and any other value uses the right edge.
            if (position == TrayPosition.BOTTOM) {
                flyToY = getHeight();
            } else if (position == TrayPosition.LEFT) {
                flyToX = 0;
            } else {
                flyToX = getWidth();
            }
            flyStart = SystemClock.uptimeMillis();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        invalidate();
    }

    private boolean isOverBoard(float rawX, float rawY) {
        // A visible tray that overlaps the board wins: a point over the tray is never a drop.
        if (tray != null && tray.getVisibility() == View.VISIBLE && screenRect(tray).contains(rawX, rawY)) {
            return false;
        }
        return screenRect(clipView()).contains(rawX, rawY);
    }

    private View clipView() {
        // The board's parent is used as the visible area when there is one; otherwise the board
        // itself is.
        return board.getParent() instanceof View ? (View) board.getParent() : board;
    }

    private static RectF screenRect(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return new RectF(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        try {
            if (dragItem != null) {
                int[] loc = new int[2];
                getLocationOnScreen(loc);
                drawPiece(canvas, dragItem.piece, dragX - loc[0], dragY - loc[1], true);
            } else if (flyPiece != null) {
                // t is the elapsed fraction; for example, 125 ms in gives 0.5, halfway.
                // postInvalidateOnAnimation keeps frames coming until t reaches 1 and flyPiece is
                // cleared.
                float t = (SystemClock.uptimeMillis() - flyStart) / (float) FLY_BACK_MS;
                if (t >= 1f) {
                    flyPiece = null;
                } else {
                    drawPiece(canvas, flyPiece, flyFromX + (flyToX - flyFromX) * t, flyFromY + (flyToY - flyFromY) * t, false);
                    postInvalidateOnAnimation();
                }
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void drawPiece(Canvas canvas, PuzzlePiece piece, float x, float y, boolean shadow) {
        // Negative drag offsets are clamped to 0.
        int offsetX = Math.max(piece.getDragOffsetX(), 0);
        int offsetY = Math.max(piece.getDragOffsetY(), 0);
        canvas.save();
        // The canvas moves to the finger, then scales, then shifts back by the offset in piece
        // units, so the piece's offset point lies under the finger at the board's zoom.
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        canvas.translate(-offsetX, -offsetY);
        if (shadow) {
            piece.drawShadow(canvas, 0, 0);
        }
        piece.draw(canvas, 0, 0);
        canvas.restore();
    }

    public void release() {
        // After release isDragging is false and dropDrag always returns false, because board is
        // null.
        dragItem = null;
        flyPiece = null;
        board = null;
        tray = null;
    }
}
