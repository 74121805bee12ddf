package tek.games.net.jigsawpuzzle.ui.components;

/**
 * Callbacks of the piece tray while pieces are dragged out of it or come back.
 */
public class InventoryDragListener {
    private InventoryDragListener() {
    }

    /**
     * Told after each change of the tray's content or filters, with the number of pieces shown
     * before and after it (equal numbers are passed too, e.g. 0 and 0 when nothing is left to
     * show).
     */
    public interface InventoryDragCallback {
        void onDragCountChanged(int fromCount, int toCount);
    }
}
