/*
 * Keeps one view state, the scale plus the board point shown at the top-left corner (left, top),
 * and writes it only through apply. apply clamps the state, pushes it to every child as scale and
 * translation, and reports changes to the OnScaleChangedListener. Gestures, double taps, focus
 * mode and the default and fit moves all compute a target state and pass it to moveTo, animated or
 * not, or straight to apply. setLayout fixes the board and target sizes, each layout recomputes
 * minScale and defaultScale, and checkReady runs once, after both enableZoom and a non-zero size,
 * to set the default state and fire onZoomReady.
 */
package tek.games.net.jigsawpuzzle.ui.components.zoomable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import tek.games.net.jigsawpuzzle.ui.components.ZoomableLayout;
import util.AppLog;

/**
 * The container that holds the board. The board view is this layout's child, sized to the full
 * board rect, so board coordinates are the board view's own pixels. The child is drawn at
 * `scale` (pivot 0,0) and translated so that board point (left, top) of the visible area sits at
 * this layout's (0, 0); Android's own touch dispatch then hands the child board coordinates.
 * getArea() is the visible area in board coordinates; onScaleChanged gets (scale, left, top).
 *
 * Gestures (after enableZoom): two fingers pinch-zoom around their focus point and move with it;
 * one finger on a spot the child did not take pans (while the pan lock is on it does not, and
 * OnScaleChangedListener.onTouched() tells of the attempt instead); a double tap
 * there asks the OnDoubleTapListener first and otherwise toggles between the default scale and
 * twice the default scale at the tap point.
 */
public class ZoomLayout extends FrameLayout {
    private static final String TAG = "ZoomLayout";
    /**
     * Length of the animated moves: double tap, focus mode, and animated default or fit.
     */
    private static final long ANIMATION_MS = 300L;
    /** The largest scale, as a multiple of the default scale. */
    private static final float MAX_ZOOM = 5f;
    /** Double tap zooms in to this multiple of the default scale. */
    private static final float DOUBLE_TAP_ZOOM = 2f;
    /** Focus mode shows the target area at least this multiple of the default scale. */
    private static final float MIN_FOCUS_ZOOM = 1.2f;

    /**
     * Current view state; only apply changes it.
     */
    private float scale = 1f;
    private float left;
    private float top;
    /**
     * minScale shows the whole board, and defaultScale is minScale times extraSpaceRatio; both are
     * recomputed whenever the layout has a size.
     */
    private float minScale = 1f;
    private float defaultScale = 1f;
    private float extraSpaceRatio = 1f;
    /**
     * Null until setLayout; until then the board size comes from the first child or, failing that,
     * from this layout.
     */
    private Rect insetRect;
    private int boardWidth;
    private int boardHeight;
    private boolean zoomEnabled;
    /**
     * Set once by checkReady, so onZoomReady never fires again.
     */
    private boolean ready;
    /** True while the view rests at the default zoom (a new size then keeps it there). */
    private boolean atDefault;
    private boolean panLocked;
    /**
     * True between onScaleBegin and onScaleEnd; one-finger panning is ignored meanwhile.
     */
    private boolean scaling;
    private float lastX;
    private float lastY;
    /**
     * Last focus of the pinch in layout pixels; the next pinch step keeps the board point under it
     * there.
     */
    private float lastFocusX;
    private float lastFocusY;
    /**
     * The running move animation, or null. Clearing it before cancel lets onAnimationEnd tell a
     * cancelled animation from a finished one.
     */
    private ValueAnimator animator;
    private ZoomableLayout.OnScaleChangedListener scaleListener;
    private OnZoomReadyListener zoomReadyListener;
    private OnDoubleTapListener doubleTapListener;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ZoomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This detector is fed from dispatchTouchEvent, and the gesture detector below from
        // onTouchEvent with single-finger events only.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // A pinch takes over from any running animated move.
                cancelAnimation();
                scaling = true;
                lastFocusX = detector.getFocusX();
                lastFocusY = detector.getFocusY();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                onPinch(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
            }
        });
        // A double tap followed by a drag does not zoom; double taps are left to the gesture
        // detector.
        scaleDetector.setQuickScaleEnabled(false);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onDoubleTapAt(e.getX(), e.getY());
                return true;
            }
        });
    }

    public interface OnZoomReadyListener {
        void onZoomReady(ZoomLayout view, ZoomState defaultState);
    }

    public interface OnDoubleTapListener {
        /** Returns true when it handled the double tap; false lets the layout toggle the zoom. */
        boolean onDoubleTap(ZoomLayout view, ZoomState defaultState);
    }

    /**
     * A zoom position: the scale and the board point shown at the layout's top-left corner.
     */
    public static class ZoomState {
        public final float scale;
        public final float left;
        public final float top;

        public ZoomState(float scale, float left, float top) {
            this.scale = scale;
            this.left = left;
            this.top = top;
        }
    }

    /**
     * insetRect is the puzzle target area in board coordinates. The board is
     * (0, 0, insetRect.width() + extraWidth, insetRect.height() + extraHeight) (the extras are
     * the full rect's size less the target's). extraSpaceRatio (1.0 without extra board space)
     * multiplies the minimum scale, which shows the whole board, into the default scale. From now
     * on the children (the board view) are measured at exactly the board's size.
     */
    public void setLayout(float extraSpaceRatio, Rect insetRect, int extraHeight, int extraWidth) {
        try {
            AppLog.logDebug(TAG, "setLayout " + extraSpaceRatio + " " + insetRect + " " + extraHeight + " " + extraWidth);
            // Ratios below 1 are raised to 1, so the default scale is never below the minimum
            // scale.
            this.extraSpaceRatio = extraSpaceRatio >= 1f ? extraSpaceRatio : 1f;
            // Copies the rect, so later changes to the caller's rect do not move the target.
            this.insetRect = new Rect(insetRect);
            this.boardWidth = insetRect.width() + extraWidth;
            this.boardHeight = insetRect.height() + extraHeight;
            // The new board size takes effect at the next measure and layout, where the scales are
            // recomputed.
            requestLayout();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public void setOnScaleChangedListener(ZoomableLayout.OnScaleChangedListener listener) {
        this.scaleListener = listener;
    }

    /** Called once, when zoom is enabled and the layout has its size, with the default state. */
    public void setOnZoomReadyListener(OnZoomReadyListener listener) {
        this.zoomReadyListener = listener;
    }

    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        this.doubleTapListener = listener;
    }

    /** Turns the gestures on; the layout is then ready (default zoom) as soon as it has a size. */
    public void enableZoom() {
        // If the layout already has a size it becomes ready at once; otherwise onLayout calls
        // checkReady later.
        zoomEnabled = true;
        checkReady();
    }

    /** Centres the target area at the default scale. */
    public void zoomToDefault(boolean animate) {
        ZoomState state = getDefaultState();
        moveTo(state.scale, state.left, state.top, animate, false);
        // Set after moveTo, which clears it, so a later resize keeps the view at the default
        // state.
        atDefault = true;
    }

    /** Shows the whole board, centred, at the minimum scale. */
    public void fitCenter(boolean animate) {
        // Example: a board 2000 wide and a layout 1000 wide give minScale 0.5, which spans all
        // 2000 board pixels, so left = 1000 - 1000 = 0.
        moveTo(minScale, boardWidth() / 2f - getWidth() / minScale / 2f,
                boardHeight() / 2f - getHeight() / minScale / 2f, animate, false);
    }

    /** The visible area in board coordinates. */
    public Rect getArea() {
        // Right and bottom convert the layout's size into board units: at scale 2 a layout 1000
        // wide shows 500 board pixels from left.
        return new Rect(Math.round(left), Math.round(top), Math.round(left + getWidth() / scale),
                Math.round(top + getHeight() / scale));
    }

    /** The target area, in this layout's own coordinates, as the default zoom shows it. */
    public Rect getDefaultVisiblePuzzleTargetAreaRect() {
        ZoomState state = getDefaultState();
        Rect target = targetRect();
        // Board to layout coordinates: subtract the state's top-left corner and multiply by its
        // scale, so target left 300, state left 100 and scale 0.5 give 100.
        return new Rect(Math.round((target.left - state.left) * state.scale),
                Math.round((target.top - state.top) * state.scale),
                Math.round((target.right - state.left) * state.scale),
                Math.round((target.bottom - state.top) * state.scale));
    }

    public float getDefaultScale() {
        return defaultScale;
    }

    public float getScale() {
        return scale;
    }

    /** The scale that shows the whole board. */
    public float getMinScale() {
        return minScale;
    }

    /** True while the scale is above the default scale. */
    public boolean isZoomed() {
        // The margin is 1 percent: with a default of 0.8 the scale must pass 0.808.
        return scale > defaultScale * 1.01f;
    }

    /**
     * true: the target area's centre fills the layout (the target as large as fits, and at least
     * 1.2 times the default scale), so isZoomed() becomes true. false: back to the default zoom.
     */
    public void setFocusMode(boolean focus) {
        if (!focus) {
            zoomToDefault(true);
            return;
        }
        Rect target = targetRect();
        // fit is the scale at which the target just fits, and the max with 1 keeps the division
        // defined. A layout 1000 x 800 with a target 2000 x 1000 gives min(0.5, 0.8) = 0.5; the
        // max with 1.2 times the default then sets the floor.
        float fit = Math.min(getWidth() / (float) Math.max(target.width(), 1),
                getHeight() / (float) Math.max(target.height(), 1));
        float focusScale = clampScale(Math.max(fit, defaultScale * MIN_FOCUS_ZOOM));
        // left and top put the target's centre at the layout's centre; moveTo then clamps them to
        // the board.
        moveTo(focusScale, target.exactCenterX() - getWidth() / focusScale / 2f,
                target.exactCenterY() - getHeight() / focusScale / 2f, true, false);
    }

    /** While locked, one-finger drags do not pan (pinch still zooms). */
    public void setPanLockState(boolean locked) {
        this.panLocked = locked;
    }

    public boolean getPanLockState() {
        return panLocked;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // FrameLayout measures this view and its children first; the children are then measured
        // again at the board size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (insetRect != null) {
            // the children are the board: exactly the full board rect
            int widthSpec = MeasureSpec.makeMeasureSpec(boardWidth, MeasureSpec.EXACTLY);
            int heightSpec = MeasureSpec.makeMeasureSpec(boardHeight, MeasureSpec.EXACTLY);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(widthSpec, heightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Each child is laid out at its full board size at (0, 0); its place on screen comes
            // only from scale and translation, and the pivot at its top-left makes scaling start
            // from there.
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            child.setPivotX(0f);
            child.setPivotY(0f);
        }
        // A new layout size changes minScale and defaultScale, so the state is applied again and
        // clamped to the new limits.
        updateScales();
        // While an animation runs, its next frame applies the state anyway.
        if (animator == null) {
            // At default, the new default state is used so the target stays centred after a
            // resize; otherwise the current state is kept and only clamped.
            ZoomState state = atDefault ? getDefaultState() : new ZoomState(scale, left, top);
            apply(state.scale, state.left, state.top, false);
        }
        // The first layout with a size completes an earlier enableZoom.
        checkReady();
    }

    /** Pinches go to the scale detector wherever they start; a second finger takes the gesture. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event goes to the scale detector, including ones the child handles, so a pinch
        // that starts on a piece is still seen.
        if (zoomEnabled) {
            try {
                scaleDetector.onTouchEvent(ev);
            } catch (Exception ex) {
                AppLog.logException(ex);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A second finger makes the layout take the gesture from the child, which then receives
        // ACTION_CANCEL.
        return zoomEnabled && ev.getPointerCount() > 1;
    }

    /** Gets the touches the child did not take (one finger) and pinches (after intercepting). */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false on DOWN while zoom is off means this layout gets no further events of
        // that gesture.
        if (!zoomEnabled) {
            return false;
        }
        try {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    cancelAnimation();
                    scaling = false;
                    lastX = ev.getX();
                    lastY = ev.getY();
                    // Under the pan lock, a touch on a spot the child did not take is reported but
                    // not acted on.
                    if (panLocked && scaleListener != null) {
                        scaleListener.onTouched();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Pan in board units: a finger moving 50 px right at scale 2 lowers left by
                    // 25, so the board follows the finger.
                    if (!scaling && ev.getPointerCount() == 1 && !panLocked) {
                        float dx = ev.getX() - lastX;
                        float dy = ev.getY() - lastY;
                        if (dx != 0 || dy != 0) {
                            atDefault = false;
                            apply(scale, left - dx / scale, top - dy / scale, true);
                        }
                    }
                    lastX = ev.getX();
                    lastY = ev.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // the finger left behind continues from where it is
                    int stay = ev.getActionIndex() == 0 ? 1 : 0;
                    // Without this, the next MOVE would measure from the lifted finger's position
                    // and the board would jump.
                    lastX = ev.getX(stay);
                    lastY = ev.getY(stay);
                    break;
                default:
                    break;
            }
            // after the DOWN handling above, which stops a running zoom and not the double tap's
            if (ev.getPointerCount() == 1) {
                gestureDetector.onTouchEvent(ev);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        // Every event is consumed while zoom is on, so the layout keeps receiving the rest of the
        // gesture.
        return true;
    }

    /**
     * Zooms by factor around the pinch focus: the board point under the previous focus is placed
     * under the new focus at the new scale. At scale 1 and left 0, with the focus moving from 100
     * to 120 and factor 2, boardX = 100 and left = 100 - 120 / 2 = 40. Under the pan lock the old
     * focus is used, so the pinch only zooms in place.
     */
    private void onPinch(float factor, float focusX, float focusY) {
        // The factor scales the current scale and is then clamped, so a pinch stops at minScale
        // and at the upper limit.
        float newScale = clampScale(scale * factor);
        // the board point under the focus stays under it, and follows the focus when unlocked
        float boardX = left + lastFocusX / scale;
        float boardY = top + lastFocusY / scale;
        float screenX = panLocked ? lastFocusX : focusX;
        float screenY = panLocked ? lastFocusY : focusY;
        lastFocusX = screenX;
        lastFocusY = screenY;
        atDefault = false;
        apply(newScale, boardX - screenX / newScale, boardY - screenY / newScale, true);
    }

    /**
     * The listener goes first; if it declines, the zoom toggles. Zooming in keeps the tapped board
     * point under the finger: at scale 1 and left 0, a tap at x 300 with new scale 2 gives left =
     * 300 - 150 = 150.
     */
    private void onDoubleTapAt(float x, float y) {
        try {
            if (doubleTapListener != null && doubleTapListener.onDoubleTap(this, getDefaultState())) {
                return;
            }
            if (isZoomed()) {
                ZoomState state = getDefaultState();
                moveTo(state.scale, state.left, state.top, true, true);
                // Set after moveTo clears it, so a later resize keeps the view at the default
                // state.
                atDefault = true;
            } else {
                float newScale = clampScale(defaultScale * DOUBLE_TAP_ZOOM);
                float boardX = left + x / scale;
                float boardY = top + y / scale;
                moveTo(newScale, boardX - x / newScale, boardY - y / newScale, true, true);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Runs once, when zoom is enabled and both sizes are positive, from whichever of enableZoom
     * and onLayout comes last.
     */
    private void checkReady() {
        if (ready || !zoomEnabled || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        ready = true;
        atDefault = true;
        // The scales are recomputed before the default state is built, since both depend on the
        // size.
        updateScales();
        ZoomState state = getDefaultState();
        apply(state.scale, state.left, state.top, false);
        if (zoomReadyListener != null) {
            try {
                zoomReadyListener.onZoomReady(this, state);
            } catch (Exception ex) {
                AppLog.logException(ex);
            }
        }
    }

    /**
     * Keeps the previous scales while there is no size. A layout 1000 x 800 and a board 2000 x
     * 1000 give min(0.5, 0.8) = 0.5; with extraSpaceRatio 1.5 the default becomes 0.75.
     */
    private void updateScales() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        minScale = Math.min(getWidth() / (float) boardWidth(), getHeight() / (float) boardHeight());
        defaultScale = minScale * extraSpaceRatio;
    }

    private ZoomState getDefaultState() {
        Rect target = targetRect();
        // Centres the target in the layout at the default scale; the clamps then keep that view on
        // the board.
        float x = target.exactCenterX() - getWidth() / defaultScale / 2f;
        float y = target.exactCenterY() - getHeight() / defaultScale / 2f;
        return new ZoomState(defaultScale, clampLeft(x, defaultScale), clampTop(y, defaultScale));
    }

    private Rect targetRect() {
        // Without setLayout the whole board is the target.
        return insetRect != null ? insetRect : new Rect(0, 0, boardWidth(), boardHeight());
    }

    /**
     * After setLayout the stored size is used; otherwise the first child's laid-out width, or this
     * layout's own width before that. The result is never below 1, so the divisions by it stay
     * finite.
     */
    private int boardWidth() {
        if (insetRect != null) {
            return Math.max(boardWidth, 1);
        }
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return Math.max(child != null && child.getWidth() > 0 ? child.getWidth() : getWidth(), 1);
    }

    private int boardHeight() {
        if (insetRect != null) {
            return Math.max(boardHeight, 1);
        }
        View child = getChildCount() > 0 ? getChildAt(0) : null;
        return Math.max(child != null && child.getHeight() > 0 ? child.getHeight() : getHeight(), 1);
    }

    private float clampScale(float value) {
        // Both bounds follow the layout size, since updateScales recomputes minScale and
        // defaultScale.
        return Math.max(minScale, Math.min(value, defaultScale * MAX_ZOOM));
    }

    /** Keeps the view inside the board; a board narrower than the view is centred. */
    private float clampLeft(float value, float atScale) {
        // visible is how many board pixels the layout spans at atScale. A board 2000 wide in a
        // layout 1000 wide spans 2500 at scale 0.4, so left becomes -250 and the board is centred
        // with 250 board pixels of margin on each side; at scale 1 it spans 1000 and left is held
        // to 0..1000.
        float visible = getWidth() / atScale;
        if (visible >= boardWidth()) {
            return (boardWidth() - visible) / 2f;
        }
        return Math.max(0f, Math.min(value, boardWidth() - visible));
    }

    /**
     * Same rule as clampLeft, along the height.
     */
    private float clampTop(float value, float atScale) {
        float visible = getHeight() / atScale;
        if (visible >= boardHeight()) {
            return (boardHeight() - visible) / 2f;
        }
        return Math.max(0f, Math.min(value, boardHeight() - visible));
    }

    /** Without a size yet there is nothing to move; zoomToDefault then applies at the first layout. */
    private void moveTo(float toScale, float toLeft, float toTop, boolean animate, final boolean fromUser) {
        // Any running move is dropped first; its end listener then does nothing, because the field
        // was cleared.
        cancelAnimation();
        // Callers that want the default flag set it after this call.
        atDefault = false;
        if (getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        // Start values are captured once, so every frame blends from where the view was at the
        // call, not from the previous frame.
        final float fromScale = scale;
        final float fromLeft = left;
        final float fromTop = top;
        // The end state is clamped here, so the animation aims at the state it will actually
        // reach; apply clamps each frame again as well.
        final float endScale = clampScale(toScale);
        final float endLeft = clampLeft(toLeft, endScale);
        final float endTop = clampTop(toTop, endScale);
        // An immediate move reports only through apply; there is no separate final report.
        if (!animate) {
            apply(endScale, endLeft, endTop, fromUser);
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(ANIMATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                // Straight blend between start and end; the DecelerateInterpolator shapes the
                // fraction, not this formula.
                apply(fromScale + (endScale - fromScale) * fraction, fromLeft + (endLeft - fromLeft) * fraction,
                        fromTop + (endTop - fromTop) * fraction, fromUser);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            /** An animation that ran to its end (not a cancelled one) reports its final state once as final. */
            @Override
            public void onAnimationEnd(Animator animation) {
                // cancelAnimation clears the field before cancelling, so this identity check is
                // what skips a cancelled animation.
                if (animator != animation) {
                    return;
                }
                animator = null;
                if (scaleListener != null) {
                    try {
                        scaleListener.onScaleChanged(scale, Math.round(left), Math.round(top), true);
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
                }
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            // The field is cleared before cancel because cancel also calls onAnimationEnd.
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    /** Sets the state (kept inside the board), moves the children and tells the listener. */
    private void apply(float newScale, float newLeft, float newTop, boolean fromUser) {
        // Clamping every state here keeps the view inside the board whatever the caller computed.
        float clampedScale = clampScale(newScale);
        float clampedLeft = clampLeft(newLeft, clampedScale);
        float clampedTop = clampTop(newTop, clampedScale);
        // Listeners hear only of real changes, so a pan held against the board edge reports
        // nothing.
        boolean changed = clampedScale != scale || clampedLeft != left || clampedTop != top;
        scale = clampedScale;
        left = clampedLeft;
        top = clampedTop;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setScaleX(scale);
            child.setScaleY(scale);
            // The child's top-left moves to -left * scale in layout pixels, which puts board point
            // (left, top) at (0, 0); left 100 at scale 2 shifts the child by -200.
            child.setTranslationX(-left * scale);
            child.setTranslationY(-top * scale);
        }
        if (changed && scaleListener != null) {
            try {
                // Board coordinates are rounded to whole pixels for the listener.
                scaleListener.onScaleChanged(scale, Math.round(left), Math.round(top), fromUser);
            } catch (Exception ex) {
                AppLog.logException(ex);
            }
        }
    }
}
