/*
 * Tests the two preview slider dialogs, which persist the slider value through static getters and
 * report each move to a listener. The alpha dialog also closes itself a fixed time after the last
 * move, not after being shown. The test therefore idles past the first period before moving the
 * slider, then times the close from the move.
 */
package dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.TestViews;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;

@RunWith(RobolectricTestRunner.class)
public class SliderDialogTest extends DialogTestBase {

    private static SeekBar seekBar(SliderDialog d) {
        return d.dialog.findViewById(R.id.dialogSeekBar);
    }

    @Test
    public void alphaSliderStoresReportsAndClosesAfterLastMove() {
        // With nothing stored, the preview alpha is 96 and the slider shows progress 95, so
        // progress is one less than the value. Moving to 0 reports and stores alpha 1.
        assertEquals(96, PreviewCountdownDialog.getPreviewColor(activity, true));
        PreviewCountdownDialog dialog = new PreviewCountdownDialog(activity, 2500L, TrayPosition.RIGHT, new PreviewCountdownDialog.OnAlphaChangedListener() {
            @Override
            public void onAlphaChanged(int alpha) {
                calls.add("alpha " + alpha);
            }
        });
        dialog.show();
        assertEquals(95, seekBar(dialog).getProgress());
        TestViews.idle(2000);
        seekBar(dialog).setProgress(0);
        // The dialog is still up 2000 ms after the move. After 600 ms more, the move is past the
        // 2500 ms given to the constructor and the dialog closes.
        TestViews.idle(2000);
        assertTrue(dialog.dialog.isShowing());
        TestViews.idle(600);
        assertFalse(dialog.dialog.isShowing());
        assertEquals(Arrays.asList("alpha 1"), calls);
        assertEquals(1, PreviewCountdownDialog.getPreviewColor(activity, false));
    }

    @Test
    public void zoomSliderStoresAndReports() {
        assertEquals(50, ZoomPreviewDialog.getPreviewScale(activity));
        ZoomPreviewDialog dialog = new ZoomPreviewDialog(activity, 2500L, TrayPosition.BOTTOM, new ZoomPreviewDialog.ZoomPreviewListener() {
            @Override
            public void onZoomChanged(int value) {
                calls.add("zoom " + value);
            }
        });
        dialog.show();
        // Moving to the maximum reports 100 and stores it for getPreviewScale, up from the default
        // 50.
        seekBar(dialog).setProgress(seekBar(dialog).getMax());
        assertEquals(Arrays.asList("zoom 100"), calls);
        assertEquals(100, ZoomPreviewDialog.getPreviewScale(activity));
    }
}
