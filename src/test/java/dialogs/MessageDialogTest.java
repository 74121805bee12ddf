/*
 * Checks MessageDialog's buttons and each way it can be dismissed. It covers which buttons
 * configureButtons leaves visible and the name passed to onButtonClick. It also checks that back,
 * the close button or a dismiss from the listener each report onDismissed exactly once. Listener
 * calls land in calls, so each assertion compares the full order of events.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.Button;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest extends DialogTestBase {

    private MessageDialog okDialog() {
        // The listener must reach its own dialog, which does not exist until the constructor
        // returns. The reference therefore goes through a one-element array that the anonymous
        // class can capture.
        final MessageDialog[] holder = new MessageDialog[1];
        holder[0] = new MessageDialog(activity, activity.getResources().getDisplayMetrics(), new MessageDialog.MessageDialogListener() {
            @Override
            public void onDismissed() {
                calls.add("dismissed");
            }

            @Override
            public void onButtonClick(String button) {
                calls.add(button);
                holder[0].dismiss();
            }
        });
        // Only the neutral slot gets a label and icon, and the slots given -1 are expected to be
        // hidden. The test trims the spaces around the label before comparing it.
        holder[0].configureButtons(-1, -1, -1, R.string.ok_with_space, R.drawable.ic_check_gold_48dp, -1, -1, -1, -1);
        holder[0].setHeaderText("Title");
        holder[0].hideCloseButton();
        holder[0].show();
        return holder[0];
    }

    @Test
    public void okButtonReportsItsNameAndDismissesOnce() {
        MessageDialog dialog = okDialog();
        assertEquals(View.GONE, dialog.dialog.findViewById(R.id.dialogButtonNegative).getVisibility());
        assertEquals(View.GONE, dialog.dialog.findViewById(R.id.dialogButtonPositive).getVisibility());
        assertEquals(View.GONE, dialog.dialog.findViewById(R.id.dialogCloseButton).getVisibility());
        Button ok = dialog.dialog.findViewById(R.id.dialogButtonNeutral);
        assertEquals(View.VISIBLE, ok.getVisibility());
        assertEquals("OK", ok.getText().toString().trim());

        // The listener already dismisses on the click, so the second dismiss here must not report
        // onDismissed again.
        click(dialog, R.id.dialogButtonNeutral);
        dialog.dismiss();
        idle();
        assertFalse(dialog.dialog.isShowing());
        assertEquals(Arrays.asList("Neutral", "dismissed"), calls);
    }

    @Test
    public void backAndCloseButtonFireOnDismissed() {
        MessageDialog dialog = okDialog();
        dialog.dialog.onBackPressed();
        idle();
        assertEquals(Arrays.asList("dismissed"), calls);

        // This dialog gets null display metrics and keeps its close button visible.
        MessageDialog closable = new MessageDialog(activity, null, new MessageDialog.MessageDialogListener() {
            @Override
            public void onDismissed() {
                calls.add("closed");
            }

            @Override
            public void onButtonClick(String button) {
                calls.add(button);
            }
        });
        closable.show();
        click(closable, R.id.dialogCloseButton);
        assertFalse(closable.dialog.isShowing());
        // Clicking close reports only onDismissed, never onButtonClick.
        assertEquals(Arrays.asList("dismissed", "closed"), calls);
    }
}
