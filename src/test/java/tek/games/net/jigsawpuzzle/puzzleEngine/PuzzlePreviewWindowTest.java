/*
 * Robolectric test for PuzzlePreviewWindow: its size follows the target area and zoom scale, the
 * zoom box is mapped from board pixels onto the framed image and clipped at its edge, the close
 * button calls the listener once, and only release drops the preview bitmap. setup must come
 * before setPreviewImage and show, since the sizes are worked out from the area it passes in.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tek.games.net.jigsawpuzzle.TestViews.layout;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class PuzzlePreviewWindowTest {

    @Test
    public void sizesToTheZoomAndBoxesTheVisibleAreaAndCloses() {
        final int[] closed = new int[1];
        PuzzlePreviewWindow window = new PuzzlePreviewWindow(RuntimeEnvironment.getApplication(), null);
        assertEquals(View.GONE, window.getVisibility());
        window.setup(new Rect(100, 100, 600, 400), new PuzzlePreviewWindow.OnPreviewCloseListener() {
            @Override
            public void onClose() {
                closed[0]++;
            }
        });
        // Scale 5 and factor 2 set the size; 10 becomes the window's x translation.
        window.setPreviewImage(Bitmap.createBitmap(50, 30, Bitmap.Config.ARGB_8888), 5f, 2f, 10, 20);
        window.show();
        window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // the 500 x 300 target area at 1/5 times 2
        assertEquals(200, window.getMeasuredWidth());
        assertEquals(120, window.getMeasuredHeight());
        assertEquals(10f, window.getTranslationX(), 0f);

        layout(window, 200, 120);
        // image inside a 3 px frame: 194 x 114 for 500 x 300 board px; a box past the right edge is cut
        window.setZoomBoundingBox(new Rect(350, 250, 700, 550));
        RectF box = window.boxOnImage();
        // The box's left at board x 350 is 250 px into the 500 px area: 3 + 250 × 194 / 500 = 100.
        assertEquals(3 + 250 * 194 / 500f, box.left, 0.01f);
        // Board y 250 is 150 px into the 300 px area: 3 + 150 × 114 / 300 = 60.
        assertEquals(3 + 150 * 114 / 300f, box.top, 0.01f);
        // Board x 700 lies past the area's right edge, so the box stops at the image edge, 3 + 194
        // = 197.
        assertEquals(197f, box.right, 0.01f);

        // Factor 1 instead of 2 gives 500 / 5 × 1 = 100 px wide.
        window.setZoomScale(5f, 1f);
        window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(100, window.getMeasuredWidth());

        window.findViewById(R.id.previewClose).performClick();
        assertEquals(1, closed[0]);
        // Closing keeps the bitmap; only release drops it.
        assertTrue(window.hasPreviewBitmap());
        window.release();
        assertFalse(window.hasPreviewBitmap());
    }
}
