package tek.games.net.jigsawpuzzle.ui.components;

/**
 * Callbacks of the zoomable board container.
 */
public class ZoomableLayout {
    private ZoomableLayout() {
    }

    /**
     * x and y are the board coordinates of the visible area's top-left corner. fromUser is true
     * for gestures and for the final state of an animated move.
     */
    public interface OnScaleChangedListener {
        void onScaleChanged(float scale, int x, int y, boolean fromUser);

        void onTouched();
    }
}
