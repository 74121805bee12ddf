/*
 * Shows a full-screen results overlay for a finished puzzle after a delay and lets the player
 * dismiss or leave it. show() fills the card's image and texts, stores the callback, id and cut,
 * and posts a delayed Runnable on a main-looper Handler. That Runnable calls reveal(), which makes
 * the overlay visible (fading in for an opening board), logs an analytics event and calls onShown.
 * The board button swaps the card for the finished image, and animateOut fades the whole overlay
 * away and resets it. pendingShow and fade hold at most one waiting reveal and one running
 * animation, and each new show or animateOut cancels the earlier ones first.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import util.AppLog;

/**
 * The completion screen: a card with the finished image, the coins and stars won, the time and the
 * piece count over a dimmed board. "View puzzle" dismisses the card and the dim and shows the
 * finished image over the board (CompletionCallback.onClosed); "Continue", which stays on screen,
 * asks to go on (onContinue).
 */
public class PuzzleCompletionFullScreenView extends FrameLayout {
    private static final String TAG = "PuzzleCompletionView";
    private static final long FADE_IN_MS = 400L;
    /**
     * Upper bound, in pixels, on the longer side of an image decoded from a file; loadImage
     * doubles the sample size until the longer side divided by it is no more than this.
     */
    private static final int MAX_IMAGE_SIZE = 1024;

    /**
     * onShown is called from reveal once the overlay is visible, onClosed from the board button
     * after the card is hidden, and onContinue from the Continue button; all of them run on the
     * main thread.
     */
    public interface CompletionCallback {
        void onClosed();

        void onContinue();

        void onShown();
    }

    /**
     * Bound to the main looper, so the delayed reveal always runs on the UI thread whatever thread
     * calls show.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View card;
    private final ImageView imageView;
    private final ImageView finishedView;
    private final TextView coinsView;
    private final TextView starsView;
    private final TextView timeView;
    private final TextView piecesView;
    private final TextView messageView;
    /**
     * The reveal waiting in handler; it is non-null only between show and the moment it runs, so
     * cancelPending can withdraw it.
     */
    private Runnable pendingShow;
    /**
     * Either the fade-in from reveal or the fade-out from animateOut; cancelFade stops it before a
     * new one starts, so two animators never drive alpha at once.
     */
    private ObjectAnimator fade;
    private CompletionCallback callback;
    /**
     * Holds only bitmaps decoded by loadImage; a pieceBitmap passed to show is never stored here,
     * so release recycles only images this view made.
     */
    private Bitmap loadedBitmap;
    /**
     * Set in show before the delay has passed, and cleared only when an animateOut finishes
     * without being cancelled.
     */
    private boolean showing;
    private String puzzleId = "";
    private String puzzleCut = "";

    public PuzzleCompletionFullScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the layout's views become children of this FrameLayout, which
        // the findViewById calls below depend on.
        LayoutInflater.from(context).inflate(R.layout.view_completion, this, true);
        card = findViewById(R.id.completionCard);
        imageView = findViewById(R.id.completionImage);
        finishedView = findViewById(R.id.completionFinishedImage);
        coinsView = findViewById(R.id.completionCoins);
        starsView = findViewById(R.id.completionStars);
        timeView = findViewById(R.id.completionTime);
        piecesView = findViewById(R.id.completionPieces);
        messageView = findViewById(R.id.completionMessage);
        findViewById(R.id.completionViewBoard).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeContent();
            }
        });
        findViewById(R.id.completionContinue).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onContinue();
                }
            }
        });
        // Starts hidden; only reveal makes it visible.
        setVisibility(GONE);
    }

    /**
     * Fills the screen and shows it after delayMs, then calls cb.onShown(). The image is
     * pieceBitmap (the finished board's one piece) or, when that is null, the image file at
     * imagePath (absolute, or relative to the app's files dir). An opening board (the player just
     * finished) fades the screen in; otherwise it appears at once.
     */
    public void show(final boolean isOpeningBoard, long delayMs, String puzzleId, String puzzleCut, String imagePath,
                     Bitmap pieceBitmap, int coinAward, int starAward, long durationSec, int pieceCount,
                     boolean rotating, CompletionCallback cb) {
        try {
            // Withdraws a reveal still waiting from an earlier show, so a second call never
            // reveals twice or with stale settings.
            cancelPending();
            this.callback = cb;
            this.puzzleId = puzzleId;
            this.puzzleCut = puzzleCut;
            // Decoding runs synchronously on the calling thread; a null or empty path makes
            // loadImage return null, which leaves the image view empty.
            Bitmap image = pieceBitmap != null ? pieceBitmap : loadImage(imagePath);
            imageView.setImageBitmap(image);
            coinsView.setText(getResources().getString(R.string.completion_coins, coinAward));
            starsView.setText(getResources().getString(R.string.completion_stars, starAward));
            timeView.setText(getResources().getString(R.string.completion_time, formatDuration(durationSec)));
            piecesView.setText(getResources().getString(rotating ? R.string.completion_pieces_rotating : R.string.completion_pieces, pieceCount));

            showing = true;
            pendingShow = new Runnable() {
                @Override
                public void run() {
                    pendingShow = null;
                    reveal(isOpeningBoard);
                }
            };
            // A negative delay is clamped to zero, but the reveal still goes through the handler,
            // so it always runs after this call returns.
            handler.postDelayed(pendingShow, Math.max(delayMs, 0L));
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void reveal(boolean animate) {
        try {
            card.setVisibility(VISIBLE);
            // Hides a finished image left by an earlier closeContent, so a repeat reveal shows the
            // card again.
            finishedView.setVisibility(GONE);
            setBackgroundResource(R.color.completion_dim);
            // A clickable overlay consumes touches, so the board underneath can't be played while
            // the results are up.
            setClickable(true);
            cancelFade();
            // The running fade is cancelled first so it can't overwrite this value; alpha is
            // forced to 1 when not animating, so an interrupted fade can't leave the view partly
            // transparent.
            setAlpha(animate ? 0f : 1f);
            setVisibility(VISIBLE);
            if (animate) {
                fade = ObjectAnimator.ofFloat(this, View.ALPHA, 0f, 1f);
                fade.setDuration(FADE_IN_MS);
                fade.start();
            }
            Bundle params = new Bundle();
            params.putString("puzzle_id", puzzleId);
            params.putString("cut", puzzleCut);
            AppLog.logFirebaseEvent(getContext(), "completion_shown", params);
            if (callback != null) {
                callback.onShown();
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Dismisses the card and the dim and shows the finished image in their place (the game has
     * already cleared the board); touches reach the board again.
     */
    private void closeContent() {
        card.setVisibility(GONE);
        // Reuses the drawable already on the card instead of decoding again; both views then share
        // one bitmap, which release clears from both before recycling it.
        finishedView.setImageDrawable(imageView.getDrawable());
        finishedView.setVisibility(VISIBLE);
        setBackground(null);
        // The overlay stays VISIBLE and showing stays true; only its background and touch blocking
        // go away, so the board gets touches again.
        setClickable(false);
        if (callback != null) {
            callback.onClosed();
        }
    }

    /** Fades the whole screen out over durationMs, hides it, then calls cb with Boolean.TRUE. */
    public void animateOut(long durationMs, boolean wasOpeningBoard, final ResultCallback cb) {
        AppLog.logDebug(TAG, "animateOut " + durationMs + " " + wasOpeningBoard);
        cancelPending();
        cancelFade();
        // Starts from the current alpha, so interrupting a fade-in continues down smoothly instead
        // of jumping to full opacity.
        fade = ObjectAnimator.ofFloat(this, View.ALPHA, getAlpha(), 0f);
        fade.setDuration(Math.max(durationMs, 0L));
        fade.addListener(new AnimatorListenerAdapter() {
            // Cancelling an ObjectAnimator also calls onAnimationEnd, so this flag keeps a
            // superseded fade-out from hiding the view or calling cb.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                fade = null;
                showing = false;
                setVisibility(GONE);
                // Alpha goes back to 1 while the view is GONE, so it is opaque again for the next
                // show.
                setAlpha(1f);
                if (cb != null) {
                    try {
                        cb.onResult(Boolean.TRUE);
                    } catch (Exception ex) {
                        AppLog.logException(ex);
                    }
                }
            }
        });
        fade.start();
    }

    private void cancelFade() {
        if (fade != null) {
            // The field is cleared before cancel() so that, by the time the listener runs during
            // the cancel, fade no longer points at the dead animator.
            ObjectAnimator running = fade;
            fade = null;
            running.cancel();
        }
    }

    /** True from show() (the screen is waiting to appear or up) until animateOut ends. */
    public boolean isShowing() {
        return showing;
    }

    /** A line of text under the results; empty or null hides it. */
    public void setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(message != null && message.length() > 0 ? VISIBLE : GONE);
    }

    /**
     * Logs a close event with the given reason, the stored id and cut, and whether the overlay
     * still counts as showing.
     */
    public void logClose(String reason) {
        Bundle params = new Bundle();
        params.putString("reason", reason);
        params.putString("puzzle_id", puzzleId);
        params.putString("cut", puzzleCut);
        params.putBoolean("showing", showing);
        AppLog.logFirebaseEvent(getContext(), "completion_close", params);
    }

    /** Stops pending work and frees the image this view decoded itself. */
    public void release() {
        cancelPending();
        cancelFade();
        callback = null;
        // Both views drop the drawable before the recycle below, so neither can draw a recycled
        // bitmap.
        imageView.setImageDrawable(null);
        finishedView.setImageDrawable(null);
        if (loadedBitmap != null && !loadedBitmap.isRecycled()) {
            loadedBitmap.recycle();
        }
        loadedBitmap = null;
    }

    private void cancelPending() {
        if (pendingShow != null) {
            handler.removeCallbacks(pendingShow);
            pendingShow = null;
        }
    }

    private Bitmap loadImage(String imagePath) {
        if (imagePath == null || imagePath.length() == 0) {
            return null;
        }
        File file = AppLog.resolveFile(getContext(), imagePath);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the dimensions, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = 1;
        // Example: a 3000x2000 file gives 3000/1 and 3000/2 still above 1024, then 3000/4 = 750,
        // so inSampleSize is 4 and the decode is about 750x500.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_IMAGE_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        // Keeps one decoded image at a time by recycling the previous one before the next decode.
        if (loadedBitmap != null && !loadedBitmap.isRecycled()) {
            loadedBitmap.recycle();
        }
        loadedBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return loadedBitmap;
    }

    /** 75 -> "1:15", 3725 -> "1:02:05". */
    static String formatDuration(long seconds) {
        // A negative duration is shown as "0:00".
        long s = Math.max(seconds, 0L);
        if (s >= 3600L) {
            // Locale.ROOT keeps ASCII digits on any device; under an hour the minutes are not
            // padded, so 59 seconds gives "0:59".
            return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600L, (s / 60L) % 60L, s % 60L);
        }
        return String.format(Locale.ROOT, "%d:%02d", s / 60L, s % 60L);
    }
}
