/*
 * Lets the player set the ghost image's alpha with a slider that closes on its own. The
 * constructor seeds the slider from the stored value through getPreviewColor. Each move of the
 * thumb stores the new value, then passes it to the listener, so the ghost image can be redrawn
 * while the slider is still open.
 */
package dialogs;

import android.app.Activity;
import android.content.Context;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;

import util.Prefs;

/**
 * A short-lived slider for the ghost image's alpha (1..255), stored under
 * "inGameBackgroundPreviewAlpha" as it moves.
 */
public class PreviewCountdownDialog extends SliderDialog {

    /**
     * Receives each new alpha, 1..255, right after it has been stored.
     */
    public interface OnAlphaChangedListener {
        void onAlphaChanged(int alpha);
    }

    static final String PREF_ALPHA = "inGameBackgroundPreviewAlpha";
    static final int DEFAULT_ALPHA = 96;

    private final OnAlphaChangedListener listener;

    public PreviewCountdownDialog(Activity activity, long durationMs, TrayPosition trayPosition, OnAlphaChangedListener listener) {
        // The range starts at 1, so the slider never offers an alpha of 0.
        super(activity, durationMs, trayPosition, R.string.dialog_ghost_alpha_title, 1, 255, getPreviewColor(activity, false));
        this.listener = listener;
    }

    /**
     * The stored ghost-image alpha, 1..255 (DEFAULT_ALPHA when none is stored). forFadeIn tells
     * the use: true for the start-up fade-in's target, false for showing it at once; both get the
     * same value, so the ghost image looks the same either way.
     */
    public static int getPreviewColor(Context ctx, boolean forFadeIn) {
        int alpha = Prefs.getInstance(ctx).getInt(PREF_ALPHA, DEFAULT_ALPHA);
        // Clamps whatever is stored, e.g. 300 gives 255 and 0 gives 1, so neither the slider nor
        // the ghost image gets an out-of-range alpha.
        return Math.max(1, Math.min(255, alpha));
    }

    @Override
    void valueChanged(int alpha) {
        if (activity != null) {
            Prefs.getInstance(activity).putString(PREF_ALPHA, String.valueOf(alpha));
        }
        if (listener != null) {
            listener.onAlphaChanged(alpha);
        }
    }
}
