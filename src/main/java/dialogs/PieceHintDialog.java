/*
 * A hint offer built on QuestionDialog: setHintCount fills the count line before showing, chosen
 * and cancelled forward to the listener, and requestHint closes the dialog and reports true to its
 * caller.
 */
package dialogs;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * Offers to show where a piece goes, with the number of hints left. A "Negative" choice is closed
 * by the caller; a "Positive" one goes through requestHint, which closes the dialog first so the
 * hint is not drawn under it.
 */
public class PieceHintDialog extends QuestionDialog {

    public interface PieceHintDialogListener {
        void onCancel();

        void onChoice(String choice, boolean doNotShowAgain);
    }

    private final PieceHintDialogListener listener;

    public PieceHintDialog(Activity activity, DisplayMetrics metrics, PieceHintDialogListener listener) {
        super(activity, metrics, R.string.dialog_piece_hint_title, R.string.dialog_piece_hint_question,
                R.string.dialog_piece_hint_negative, R.string.dialog_piece_hint_positive);
        this.listener = listener;
    }

    public void setHintCount(int hintsLeft) {
        TextView label = find(R.id.dialogHintCount);
        // The count picks the plural form and is also filled into the text: 1 gives the singular
        // wording, and 3 gives the plural wording with 3.
        label.setText(activity.getResources().getQuantityString(R.plurals.dialog_hints_left, hintsLeft, hintsLeft));
        // The count line shows only once a count has been set.
        label.setVisibility(View.VISIBLE);
    }

    /**
     * Dismisses the dialog, then calls back with true.
     */
    public void requestHint(ResultCallback callback) {
        dismiss();
        if (callback != null) {
            // Always true; nothing here can report a refusal.
            callback.onResult(Boolean.TRUE);
        }
    }

    @Override
    void chosen(String choice, boolean doNotShowAgain) {
        if (listener != null) {
            // Forwards the choice and the do-not-show-again flag unchanged to the listener.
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
