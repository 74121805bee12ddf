/*
 * Tracks one tray piece through a drag, with all positions in raw screen coordinates. startDrag
 * removes the piece from the owning inventory and hands it to that inventory's drag container.
 * moveTo and dropAt pass finger positions on to the container, and finishDrag or returnToTray end
 * the drag. The dragging flag is the shared state that gates every step, so a piece is taken once
 * and returned once. The container is fetched from the owner on each call rather than kept here.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.graphics.RectF;

import puzzle.PuzzlePiece;

import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;

import util.AppLog;

/**
 * A tray piece under the finger: its position in the tray's shown list and the piece. It leaves
 * the tray when the drag starts and either lands on the board or comes back with returnToTray.
 */
public class DraggablePiece {
    /**
     * Position in the tray's shown list; it is not final, and returnToTray uses its own index
     * argument instead of reading this field.
     */
    public int index;
    public final PuzzlePiece piece;
    private final PuzzlePieceInventory owner;
    /**
     * Set only after takeItem succeeded, and cleared only by finishDrag.
     */
    private boolean dragging = false;

    public DraggablePiece(int index, PuzzlePiece piece, PuzzlePieceInventory owner) {
        this.index = index;
        this.piece = piece;
        this.owner = owner;
    }

    /**
     * Takes the piece out of the tray and lets the drag container draw it under the finger
     * (screen coordinates).
     */
    public boolean startDrag(float rawX, float rawY) {
        // A second startDrag during the same drag returns false, so the piece is never taken from
        // the tray twice.
        if (dragging || owner == null || owner.getDragContainer() == null) {
            return false;
        }
        // The tray removal comes first; if it fails, dragging stays false and the container is
        // never told.
        if (!owner.takeItem(index, piece)) {
            return false;
        }
        dragging = true;
        owner.getDragContainer().startDrag(this, rawX, rawY);
        return true;
    }

    /**
     * Follows the finger (screen coordinates) while dragged.
     */
    public void moveTo(float rawX, float rawY) {
        if (dragging && owner != null && owner.getDragContainer() != null) {
            owner.getDragContainer().moveDrag(rawX, rawY);
        }
    }

    /**
     * Drops the dragged piece on the board when the finger is over it; false when it is not.
     */
    public boolean dropAt(float rawX, float rawY, RectF boardBounds) {
        // Short-circuits to false when not dragging; the dragging flag is left unchanged either
        // way.
        return dragging && owner != null && owner.getDragContainer() != null
                && owner.getDragContainer().dropDrag(rawX, rawY, boardBounds);
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Ends the drag with the piece dropped elsewhere (board or nowhere) and returns whether it was
     * still dragged.
     */
    public boolean finishDrag() {
        // Returning the old value lets callers act only on the first end of a drag; later calls
        // return false.
        boolean wasDragging = dragging;
        dragging = false;
        return wasDragging;
    }

    /**
     * Puts a piece that was released over no target back into the tray at index, through the
     * tray's OnItemDragEndListener. The drag container shows it flying back to the tray side.
     */
    public void returnToTray(int index, TrayPosition trayPosition, int touchId) {
        AppLog.logDebug("DraggablePiece", "returnToTray " + piece.getIds() + " at " + index + " touch " + touchId);
        // Stops here for a piece that is not being dragged, so a second release does nothing
        // beyond the log line.
        if (!finishDrag() || owner == null) {
            return;
        }
        DragContainer container = owner.getDragContainer();
        if (container != null) {
            // The container is told first; then the tray gets the piece back at the given index,
            // which may differ from the index field.
            container.endDrag(this, trayPosition);
        }
        owner.onItemDragEnd(index, piece);
    }
}
