/*
 * Lets the player set the preview window's zoom with a slider that closes on its own. The
 * constructor seeds it from getPreviewScale. Each move stores the percent and tells the listener,
 * which can rescale the preview at once.
 */
package dialogs;

import android.app.Activity;
import android.content.Context;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;

import util.Prefs;

/**
 * A short-lived slider for the preview window's zoom, in percent (20..100), stored under
 * "inGamePreviewZoomScale" as it moves. The preview draws the image at 100 / percent.
 */
public class ZoomPreviewDialog extends SliderDialog {

    public interface ZoomPreviewListener {
        void onZoomChanged(int value);
    }

    static final String PREF_ZOOM = "inGamePreviewZoomScale";
    static final int MIN_ZOOM = 20;
    static final int MAX_ZOOM = 100;
    static final int DEFAULT_ZOOM = 50;

    private final ZoomPreviewListener listener;

    public ZoomPreviewDialog(Activity activity, long durationMs, TrayPosition trayPosition, ZoomPreviewListener listener) {
        // The slider's range is MIN_ZOOM..MAX_ZOOM, so moves always report 20..100.
        super(activity, durationMs, trayPosition, R.string.dialog_preview_zoom_title, MIN_ZOOM, MAX_ZOOM, getPreviewScale(activity));
        this.listener = listener;
    }

    /**
     * The stored zoom percent, MIN_ZOOM..MAX_ZOOM (DEFAULT_ZOOM when none is stored); never 0.
     */
    public static int getPreviewScale(Context ctx) {
        int zoom = Prefs.getInstance(ctx).getInt(PREF_ZOOM, DEFAULT_ZOOM);
        // Clamped, so a stored 0 or 500 reads as 20 or 100. With the image drawn at 100 / percent,
        // 20 gives a factor of 5 and 100 gives 1, and the division never sees 0.
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    @Override
    void valueChanged(int value) {
        if (activity != null) {
            Prefs.getInstance(activity).putString(PREF_ZOOM, String.valueOf(value));
        }
        if (listener != null) {
            listener.onZoomChanged(value);
        }
    }
}
