/*
 * Wraps an android.app.Dialog for the game's dialogs. The constructor builds a titleless dialog on
 * the given layout with a transparent window. Subclasses then size it with sizeTo, may place it
 * with placeAwayFrom, and reach their views through find. show and dismiss log any window error
 * instead of throwing, and show refuses once the activity is finishing or the dialog was dropped.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.content.ContextCompat;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;

import util.AppLog;

/**
 * What every game dialog shares: an android.app.Dialog without a title showing one layout on its
 * own panel, sized from the display metrics and, where a tray position is given, placed on the
 * side away from the tray.
 */
abstract class GameDialog {
    /**
     * ChoiceListDialog.release sets both to null, and show checks both.
     */
    protected Activity activity;
    protected Dialog dialog;

    GameDialog(Activity activity, int layoutRes) {
        this.activity = activity;
        dialog = new Dialog(activity);
        // Must come before setContentView, or Android rejects the feature request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        Window window = dialog.getWindow();
        if (window != null) {
            // Clears the window's default frame so only the layout's own panel is drawn.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Width: the given share of the display's width, at most dialog_max_width.
     */
    protected void sizeTo(DisplayMetrics metrics, float share) {
        Window window = dialog.getWindow();
        if (window != null && metrics != null) {
            int maxWidth = activity.getResources().getDimensionPixelSize(R.dimen.dialog_max_width);
            // Example: a display 1080 px wide at share 0.5 gives 540, unless dialog_max_width is
            // smaller; the height follows the content.
            int width = Math.min((int) (metrics.widthPixels * share), maxWidth);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * The tray on the right puts the dialog on the left, and the other way round; a bottom tray
     * puts it at the top.
     */
    protected void placeAwayFrom(TrayPosition trayPosition) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        // Any other position, including null, leaves the window's default gravity.
        if (trayPosition == TrayPosition.RIGHT) {
            window.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else if (trayPosition == TrayPosition.LEFT) {
            window.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else if (trayPosition == TrayPosition.BOTTOM) {
            window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * A drawable resource at dialog_icon_size, for a row's or a button's icon.
     */
    protected Drawable iconOfSize(int iconRes) {
        Drawable icon = ContextCompat.getDrawable(activity, iconRes);
        int size = activity.getResources().getDimensionPixelSize(R.dimen.dialog_icon_size);
        if (icon != null) {
            // Bounds are set because setCompoundDrawables draws nothing without them; a missing
            // drawable comes back as null.
            icon.setBounds(0, 0, size, size);
        }
        return icon;
    }

    protected <T extends View> T find(int id) {
        // Searches the dialog's content; an id that is not in the layout gives null.
        return dialog.findViewById(id);
    }

    /**
     * Does nothing while the dialog is showing, after release, or once the activity is finishing.
     */
    public void show() {
        try {
            if (dialog != null && activity != null && !activity.isFinishing() && !dialog.isShowing()) {
                dialog.show();
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public void dismiss() {
        try {
            // Only a showing dialog is dismissed, so a second call does nothing.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }
}
