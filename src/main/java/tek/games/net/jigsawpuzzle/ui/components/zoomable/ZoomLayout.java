package tek.games.net.jigsawpuzzle.ui.components.zoomable;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;

// SKELETON (issue C fills every body). Contract: the board view is this layout's child, sized to
// the full board rect, so board coordinates are the board view's own pixels. The child is drawn at
// `scale` (pivot 0,0) and translated so that board point (left, top) of the visible area sits at
// this layout's (0, 0); Android's own touch dispatch then hands the child board coordinates.
// getArea() is the visible area in board coordinates; onScaleChanged gets (scale, left, top).
public class ZoomLayout extends FrameLayout {

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnZoomReadyListener {
        void onZoomReady(ZoomLayout view, ZoomState defaultState);
    }

    public interface OnDoubleTapListener {
        boolean onDoubleTap(ZoomLayout view, ZoomState defaultState);
    }

    public static class ZoomState {
    }

    public void setLayout(float extraSpaceRatio, Rect insetRect, int sidePadding, int bottomPadding) {
    }

    public void setOnScaleChangedListener(ZoomableLayout.OnScaleChangedListener listener) {
    }

    public void setOnZoomReadyListener(OnZoomReadyListener listener) {
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
    }

    public void enableZoom() {
    }

    public void zoomToDefault(boolean animate) {
    }

    public void fitCenter(boolean animate) {
    }

    public Rect getArea() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    public Rect getDefaultVisiblePuzzleTargetAreaRect() {
        return new Rect(0, 0, getWidth(), getHeight());
    }

    public float getDefaultScale() {
        return 1f;
    }

    public float getScale() {
        return 1f;
    }

    public float getMinScale() {
        return 1f;
    }

    public boolean isZoomed() {
        return false;
    }

    public void setFocusMode(boolean focus) {
    }

    public void setPanLockState(boolean locked) {
    }

    public boolean getPanLockState() {
        return false;
    }
}
