/*
 * A pan-lock confirmation built on QuestionDialog with its title, question and two answer texts;
 * chosen and cancelled pass the outcome straight to the listener.
 */
package dialogs;

import android.app.Activity;
import android.util.DisplayMetrics;

import tek.games.net.jigsawpuzzle.R;

/**
 * Asks before the board is locked against panning and zooming. The caller closes it after a
 * choice and may show it again later.
 */
public class PanLockDialog extends QuestionDialog {

    public interface PanLockDialogListener {
        void onCancel();

        void onChoice(String choice, boolean doNotShowAgain);
    }

    private final PanLockDialogListener listener;

    public PanLockDialog(Activity activity, DisplayMetrics metrics, PanLockDialogListener listener) {
        super(activity, metrics, R.string.dialog_pan_lock_title, R.string.dialog_pan_lock_question,
                R.string.dialog_pan_lock_negative, R.string.dialog_pan_lock_positive);
        this.listener = listener;
    }

    @Override
    void chosen(String choice, boolean doNotShowAgain) {
        if (listener != null) {
            listener.onChoice(choice, doNotShowAgain);
        }
    }

    @Override
    void cancelled() {
        if (listener != null) {
            listener.onCancel();
        }
    }
}
