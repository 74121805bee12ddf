/*
 * Holds only the tray's count callback interface; the private constructor keeps the holder class
 * from being instantiated.
 */
package tek.games.net.jigsawpuzzle.ui.components;

/**
 * Callbacks of the piece tray while pieces are dragged out of it or come back.
 */
public class InventoryDragListener {
    private InventoryDragListener() {
    }

    /**
     * Told after each change of the tray's content or filters, with the number of pieces shown
     * after it and the number of all pieces in the tray (0 and 0 when the tray is empty).
     */
    public interface InventoryDragCallback {
        void onDragCountChanged(int visibleCount, int allCount);
    }
}
