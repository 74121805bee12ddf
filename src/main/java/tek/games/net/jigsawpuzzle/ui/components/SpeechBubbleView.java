/*
 * Shows timed hint bubbles over the board. showBubble schedules a show runnable on a main-thread
 * handler, plus a hide runnable when the hide time is later than the show delay. The show step
 * sizes, styles and positions the single TextView beside the anchor, then fades it in. hideBubble
 * and every new showBubble first cancel both pending runnables, so at most one bubble is scheduled
 * at a time. place converts every dp value to pixels and works in this view's own coordinates.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import tek.games.net.jigsawpuzzle.R;
import util.AppLog;

/**
 * An overlay over the board that shows one hint bubble at a time next to a button. It takes no
 * touches, so the board below stays playable.
 */
public class SpeechBubbleView extends FrameLayout {
    /**
     * Length of both the fade in and the fade out.
     */
    private static final long FADE_MS = 200L;
    /**
     * Extra padding on the tail side of the bubble, so the text stays clear of the drawable's
     * tail.
     */
    private static final int TAIL_DP = 10;
    private static final int PADDING_DP = 6;

    private final TextView bubble;
    /**
     * Main-looper handler, so the delayed steps run on the UI thread whatever thread calls
     * showBubble.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept so cancelPending can remove them; each runnable clears its own field when it runs.
     */
    private Runnable pendingShow;
    private Runnable pendingHide;

    public SpeechBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bubble = new TextView(context);
        bubble.setGravity(Gravity.CENTER);
        bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        bubble.setTextColor(getResources().getColor(R.color.speech_bubble_text, null));
        // The bubble starts hidden inside this always-present container.
        bubble.setVisibility(GONE);
        addView(bubble, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START));
    }

    /**
     * After showDelayMs, shows the text stringRes in a widthDp x heightDp bubble (bubbleDrawableRes)
     * beside the anchor, and hides it hideAtMs after this call. The drawable tells where its tail
     * is, and so where the bubble sits: speech_bubble_left to the anchor's right,
     * speech_bubble_right to its left (both centred on it vertically), speech_bubble_up_left below
     * it from its left edge, speech_bubble_up_right below it up to its right edge. offsetXDp and
     * offsetYDp push the bubble that far away from the anchor (left/right, and down). It fades in
     * and out; both game screens pass (true, true) as e and f, which are not used. A new call
     * replaces the bubble and its pending steps.
     */
    public void showBubble(final int stringRes, final int widthDp, final int heightDp, final View anchor,
                           final int offsetXDp, final int offsetYDp, long showDelayMs, long hideAtMs,
                           boolean e, boolean f, final int bubbleDrawableRes) {
        // Drops a bubble still waiting and any hide from the last call, so an old hide cannot cut
        // the new bubble short.
        cancelPending();
        pendingShow = new Runnable() {
            @Override
            public void run() {
                pendingShow = null;
                try {
                    place(stringRes, widthDp, heightDp, anchor, offsetXDp, offsetYDp, bubbleDrawableRes);
                    setVisibility(VISIBLE);
                    // Any running fade is cancelled before alpha is reset to 0, so a fade-out
                    // still in progress cannot end by hiding the new bubble.
                    bubble.animate().cancel();
                    bubble.setVisibility(VISIBLE);
                    bubble.setAlpha(0f);
                    bubble.animate().alpha(1f).setDuration(FADE_MS).start();
                } catch (Exception ex) {
                    AppLog.logException(ex);
                }
            }
        };
        // A negative delay counts as 0.
        handler.postDelayed(pendingShow, Math.max(showDelayMs, 0L));
        // Both delays count from this call: with showDelayMs 500 and hideAtMs 3000 the bubble
        // shows for 2.5 s. A hideAtMs not greater than showDelayMs schedules no hide, and the
        // bubble stays until hideBubble or the next call.
        if (hideAtMs > showDelayMs) {
            pendingHide = new Runnable() {
                @Override
                public void run() {
                    pendingHide = null;
                    // Fades out, but only when the bubble is visible.
                    hideNow(true);
                }
            };
            handler.postDelayed(pendingHide, hideAtMs);
        }
    }

    /**
     * Hides the bubble at once and drops a bubble still waiting for its delay. Both game screens
     * pass (false, false), which is not used.
     */
    public void hideBubble(boolean a, boolean b) {
        cancelPending();
        // No fade here: the bubble disappears at once.
        hideNow(false);
    }

    private void hideNow(boolean animate) {
        try {
            bubble.animate().cancel();
            // A bubble that is already hidden is set to GONE directly, without an animation.
            if (animate && bubble.getVisibility() == VISIBLE) {
                // The bubble is hidden only when the fade completes; a later show cancels the
                // fade, and with it this end action.
                bubble.animate().alpha(0f).setDuration(FADE_MS).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        bubble.setVisibility(GONE);
                    }
                }).start();
            } else {
                bubble.setVisibility(GONE);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void cancelPending() {
        if (pendingShow != null) {
            handler.removeCallbacks(pendingShow);
            pendingShow = null;
        }
        if (pendingHide != null) {
            handler.removeCallbacks(pendingHide);
            pendingHide = null;
        }
    }

    /**
     * Sizes the bubble, picks its side from the drawable and keeps it inside this view. The anchor
     * must already be laid out, since its size and position are read here.
     */
    private void place(int stringRes, int widthDp, int heightDp, View anchor, int offsetXDp, int offsetYDp, int bubbleDrawableRes) {
        Context ctx = getContext();
        int width = AppLog.dpToPx(ctx, widthDp);
        int height = AppLog.dpToPx(ctx, heightDp);
        int offsetX = AppLog.dpToPx(ctx, offsetXDp);
        int offsetY = AppLog.dpToPx(ctx, offsetYDp);
        int pad = AppLog.dpToPx(ctx, PADDING_DP);
        int tail = AppLog.dpToPx(ctx, TAIL_DP);

        bubble.setText(stringRes);
        bubble.setBackgroundResource(bubbleDrawableRes);
        // The LayoutParams added in the constructor are reused, and only their size changes.
        LayoutParams params = (LayoutParams) bubble.getLayoutParams();
        params.width = width;
        params.height = height;
        bubble.setLayoutParams(params);

        // both in the coordinates of the view tree's root, then relative to this view
        View root = getRootView();
        // Starts at the anchor's own origin, and offsetDescendantRectToMyCoords shifts it into
        // root coordinates. selfRect starts empty and is shifted the same way, which gives this
        // view's origin.
        Rect anchorRect = new Rect(0, 0, anchor.getWidth(), anchor.getHeight());
        Rect selfRect = new Rect();
        // When this view is the root, or the root is not a ViewGroup, both rects stay at 0 and the
        // anchor is placed as if at (0, 0).
        if (root instanceof ViewGroup && root != this) {
            ((ViewGroup) root).offsetDescendantRectToMyCoords(anchor, anchorRect);
            ((ViewGroup) root).offsetDescendantRectToMyCoords(this, selfRect);
        }
        // Subtracting this view's origin gives the anchor's rect in this view's coordinates, the
        // ones that setX and setY use.
        anchorRect.offset(-selfRect.left, -selfRect.top);
        int anchorLeft = anchorRect.left;
        int anchorTop = anchorRect.top;
        int anchorRight = anchorRect.right;
        int anchorBottom = anchorRect.bottom;
        // Top of a bubble centred on the anchor: an anchor at top 100 with height 48, a bubble 40
        // high and offsetY 0 give 100 + 24 - 20 = 104.
        int centreY = anchorTop + anchor.getHeight() / 2 - height / 2 + offsetY;

        int x;
        int y;
        // Each branch puts the bubble on the side facing away from its tail and pads the tail side
        // by the tail size, so the text sits on the body. offsetX is subtracted for bubbles
        // aligned by their right edge and added for those aligned by their left edge.
        if (bubbleDrawableRes == R.drawable.speech_bubble_right) {
            x = anchorLeft - width - offsetX;
            y = centreY;
            bubble.setPadding(pad, pad, pad + tail, pad);
        } else if (bubbleDrawableRes == R.drawable.speech_bubble_up_left) {
            x = anchorLeft + offsetX;
            y = anchorBottom + offsetY;
            bubble.setPadding(pad, pad + tail, pad, pad);
        } else if (bubbleDrawableRes == R.drawable.speech_bubble_up_right) {
            x = anchorRight - width - offsetX;
            y = anchorBottom + offsetY;
            bubble.setPadding(pad, pad + tail, pad, pad);
        } else {
            // Any other drawable, speech_bubble_left included, lands here: right of the anchor.
            x = anchorRight + offsetX;
            y = centreY;
            bubble.setPadding(pad + tail, pad, pad, pad);
        }
        // stay inside this view
        if (getWidth() > 0) {
            x = Math.max(0, Math.min(x, getWidth() - width));
        }
        if (getHeight() > 0) {
            y = Math.max(0, Math.min(y, getHeight() - height));
        }
        bubble.setX(x);
        bubble.setY(y);
    }
}
