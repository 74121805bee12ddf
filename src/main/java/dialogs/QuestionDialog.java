/*
 * Base for yes/no questions on the shared question layout. The constructor fills the texts and
 * wires both buttons, and a subclass supplies chosen and cancelled to act on the answer. The check
 * box is read at the moment a button is pressed, so its state is whatever the player left it at.
 */
package dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import tek.games.net.jigsawpuzzle.R;

/**
 * A question with a negative and a positive button and a "do not show again" box. A button
 * reports "Negative" or "Positive" with the box's state and leaves closing to the caller; back or
 * a tap outside cancels.
 */
abstract class QuestionDialog extends GameDialog {

    QuestionDialog(Activity activity, DisplayMetrics metrics, int headerRes, int questionRes, int negativeRes, int positiveRes) {
        super(activity, R.layout.dialog_question);
        sizeTo(metrics, 0.7f);
        ((TextView) find(R.id.dialogHeaderText)).setText(headerRes);
        ((TextView) find(R.id.dialogBodyText)).setText(questionRes);
        bindButton(R.id.dialogButtonNegative, negativeRes, "Negative");
        bindButton(R.id.dialogButtonPositive, positiveRes, "Positive");
        // Back and outside taps both end in cancelled(), never in chosen(), so a subclass must
        // handle them as a third outcome.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                cancelled();
            }
        });
    }

    private void bindButton(int id, int textRes, final String choice) {
        TextView button = find(id);
        button.setText(textRes);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looked up on each click rather than once, so the value read is the box's state
                // at the moment of the press.
                CheckBox doNotShowAgain = find(R.id.dialogDoNotShowAgain);
                chosen(choice, doNotShowAgain.isChecked());
            }
        });
    }

    /**
     * choice is "Negative" or "Positive". The dialog stays open until the subclass or caller
     * dismisses it.
     */
    abstract void chosen(String choice, boolean doNotShowAgain);

    abstract void cancelled();
}
