/*
 * Exercises the background theme and background music radio list dialogs. Clicking a row stores
 * the choice in Prefs, closes the dialog and reports the choice to the listener. The stored value
 * then decides which row is checked the next time a dialog is shown. The tests reach rows by index
 * through the dialog's RadioGroup, read Prefs directly, and use calls to record what the listeners
 * received, in order.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundTheme;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;

import util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class ChoiceListDialogTest extends DialogTestBase {

    /**
     * The row index follows the child order of dialogChoiceGroup.
     */
    private static RadioButton row(ChoiceListDialog d, int index) {
        return (RadioButton) ((RadioGroup) d.dialog.findViewById(R.id.dialogChoiceGroup)).getChildAt(index);
    }

    /**
     * Each call builds a separate dialog, so calling getSelectedTheme on a new one shows what was
     * persisted.
     */
    private BackgroundThemeDialog themeDialog() {
        return new BackgroundThemeDialog(activity, TrayPosition.RIGHT, new BackgroundThemeDialog.BackgroundThemeListener() {
            @Override
            public void onThemeSelected(BackgroundTheme theme) {
                calls.add(theme.getName());
            }
        });
    }

    @Test
    public void themeChoiceIsStoredAndReturnedByANewDialog() {
        // A stored name that matches no theme leaves the default selected, which shows as row 0.
        Prefs.getInstance(activity).putString("inGameBackgroundTheme", "gone");
        BackgroundThemeDialog dialog = themeDialog();
        String defaultName = dialog.getSelectedTheme().getName();
        dialog.show();
        assertTrue(row(dialog, 0).isChecked());

        row(dialog, 1).performClick();
        assertFalse(dialog.dialog.isShowing());
        String chosen = themeDialog().getSelectedTheme().getName();
        assertFalse(chosen.equals(defaultName));
        // The listener fired exactly once, with the same name a new dialog reads back.
        assertEquals(Arrays.asList(chosen), calls);

        dialog.show();
        assertTrue(row(dialog, 1).isChecked());
        // After release, showing the dialog again must not report to the listener.
        dialog.release();
        dialog.show();
        assertEquals(Arrays.asList(chosen), calls);
    }

    @Test
    public void musicTrackAndOffAreStoredAndReported() {
        BackgroundMusicDialog dialog = new BackgroundMusicDialog(activity, new BackgroundMusicDialog.MusicDialogListener() {
            @Override
            public void onMusicSelected(String musicName) {
                calls.add(musicName);
            }

            @Override
            public void onMusicOff() {
                calls.add("off");
            }
        });
        Prefs prefs = Prefs.getInstance(activity);
        dialog.show();
        // Row 1 stores music_bright under inGameBackgroundMusicName.
        row(dialog, 1).performClick();
        assertFalse(dialog.dialog.isShowing());
        assertEquals("music_bright", prefs.getString("inGameBackgroundMusicName", ""));

        dialog.show();
        assertTrue(row(dialog, 1).isChecked());
        // Row 2 turns music off through the isInGameBackgroundMusicOn flag rather than a track
        // name, and a later show checks that row.
        row(dialog, 2).performClick();
        assertFalse(prefs.getBoolean("isInGameBackgroundMusicOn", true));
        dialog.show();
        assertTrue(row(dialog, 2).isChecked());
        assertEquals(Arrays.asList("music_bright", "off"), calls);
    }
}
