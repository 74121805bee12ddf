/*
 * Covers two question dialogs that share the same choice-and-cancel listener shape. In the pan
 * lock dialog, each button reports its name with the do-not-show-again box state and leaves the
 * dialog open; only back cancels and closes it. In the piece hint dialog, the count set before
 * show appears in the hint text. requestHint's callback runs only after the dialog has gone.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class QuestionDialogTest extends DialogTestBase {

    @Test
    public void panLockReportsChoicesWithTheBoxAndCancel() {
        PanLockDialog dialog = new PanLockDialog(activity, activity.getResources().getDisplayMetrics(), new PanLockDialog.PanLockDialogListener() {
            @Override
            public void onCancel() {
                calls.add("cancel");
            }

            @Override
            public void onChoice(String choice, boolean doNotShowAgain) {
                calls.add(choice + " " + doNotShowAgain);
            }
        });
        dialog.show();
        click(dialog, R.id.dialogButtonNegative);
        ((CheckBox) dialog.dialog.findViewById(R.id.dialogDoNotShowAgain)).setChecked(true);
        click(dialog, R.id.dialogButtonPositive);
        // A choice does not close the dialog; it stays up until back is pressed.
        assertTrue(dialog.dialog.isShowing());
        dialog.dialog.onBackPressed();
        idle();
        assertFalse(dialog.dialog.isShowing());
        assertEquals(Arrays.asList("Negative false", "Positive true", "cancel"), calls);
    }

    @Test
    public void pieceHintShowsCountAndDismissesBeforeCallingBack() {
        final PieceHintDialog dialog = new PieceHintDialog(activity, activity.getResources().getDisplayMetrics(), new PieceHintDialog.PieceHintDialogListener() {
            @Override
            public void onCancel() {
                calls.add("cancel");
            }

            @Override
            public void onChoice(String choice, boolean doNotShowAgain) {
                calls.add(choice + " " + doNotShowAgain);
            }
        });
        // The count is set before show, so the text is in place when the dialog appears.
        dialog.setHintCount(3);
        dialog.show();
        assertEquals("3 hints left", ((TextView) dialog.dialog.findViewById(R.id.dialogHintCount)).getText().toString());
        click(dialog, R.id.dialogButtonPositive);
        // The callback must run before requestHint returns, since calls is checked straight
        // afterwards, with no idle in between.
        dialog.requestHint(new ResultCallback() {
            @Override
            public void onResult(Object result) {
                calls.add("hint " + result + " showing " + dialog.dialog.isShowing());
            }
        });
        assertEquals(Arrays.asList("Positive false", "hint true showing false"), calls);
    }
}
