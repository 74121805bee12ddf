/*
 * Robolectric tests for PuzzleCompletionFullScreenView: the delayed show, the coin, star, time and
 * piece texts, the view-board and continue buttons, the animated exit, and loading the picture
 * from a file when no bitmap is given. The shared callback writes one word per call into calls, so
 * the order of onShown, onClosed and onContinue is checked as a single string. Time passes only
 * through TestViews.idle, which advances the main looper.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static tek.games.net.jigsawpuzzle.TestViews.idle;
import static tek.games.net.jigsawpuzzle.TestViews.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class PuzzleCompletionFullScreenViewTest {
    /**
     * Gets a word and a space for each callback, in call order.
     */
    private final StringBuilder calls = new StringBuilder();
    private final PuzzleCompletionFullScreenView.CompletionCallback callback = new PuzzleCompletionFullScreenView.CompletionCallback() {
        @Override
        public void onClosed() {
            calls.append("closed ");
        }

        @Override
        public void onContinue() {
            calls.append("continue ");
        }

        @Override
        public void onShown() {
            calls.append("shown ");
        }
    };

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAfterTheDelayThenClosesContinuesAndAnimatesOut() {
        PuzzleCompletionFullScreenView view = new PuzzleCompletionFullScreenView(RuntimeEnvironment.getApplication(), null);
        Bitmap piece = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
        // Shows after a 500 ms delay with 5 coins, 2 stars, 75 seconds (shown as 1:15), 24 pieces
        // and rotation on.
        view.show(true, 500L, "p1", "cut", "", piece, 5, 2, 75L, 24, true, callback);
        // At 400 ms, before the delay ends, the view counts as showing but is still gone and
        // onShown has not run.
        idle(400);
        assertEquals("", calls.toString());
        assertTrue("showing while it waits to appear", view.isShowing());
        assertEquals(View.GONE, view.getVisibility());
        // 600 ms in total, past the 500 ms delay.
        idle(200);
        assertEquals("shown ", calls.toString());
        assertTrue(view.isShowing());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals("+5 coins", text(view, R.id.completionCoins));
        assertEquals("+2 stars", text(view, R.id.completionStars));
        assertEquals("Time 1:15", text(view, R.id.completionTime));
        assertEquals("24 pieces, rotating", text(view, R.id.completionPieces));
        view.setMessage("Well done");
        assertEquals(View.VISIBLE, view.findViewById(R.id.completionMessage).getVisibility());

        // Viewing the board hides the card, makes the view unclickable and shows the very bitmap
        // passed to show.
        view.findViewById(R.id.completionViewBoard).performClick();
        assertEquals("shown closed ", calls.toString());
        assertEquals(View.GONE, view.findViewById(R.id.completionCard).getVisibility());
        assertFalse(view.isClickable());
        ImageView finished = view.findViewById(R.id.completionFinishedImage);
        assertEquals(View.VISIBLE, finished.getVisibility());
        assertSame(piece, ((BitmapDrawable) finished.getDrawable()).getBitmap());
        view.findViewById(R.id.completionContinue).performClick();
        assertEquals("shown closed continue ", calls.toString());

        final Object[] result = new Object[1];
        // The result arrives only after the looper has run past the 200 ms animation.
        view.animateOut(200L, true, new ResultCallback() {
            @Override
            public void onResult(Object r) {
                result[0] = r;
            }
        });
        assertEquals(null, result[0]);
        idle(300);
        assertEquals(Boolean.TRUE, result[0]);
        assertFalse(view.isShowing());
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void withoutAPieceBitmapItShowsTheImageFile() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Writes a 30 by 20 PNG into the files directory for show to load by name.
        try (FileOutputStream out = new FileOutputStream(new java.io.File(ctx.getFilesDir(), "img.png"))) {
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PuzzleCompletionFullScreenView view = new PuzzleCompletionFullScreenView(ctx, null);
        // No bitmap and no delay; 3725 seconds makes 1 hour, 2 minutes and 5 seconds, and rotation
        // off drops the suffix from the piece text.
        view.show(false, 0L, "p1", "cut", "img.png", null, 0, 0, 3725L, 12, false, callback);
        idle(10);
        // Lays the view out before the image is checked.
        layout(view, 800, 480);
        assertEquals(30, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.completionImage)).getDrawable()).getBitmap().getWidth());
        assertEquals("Time 1:02:05", text(view, R.id.completionTime));
        assertEquals("12 pieces", text(view, R.id.completionPieces));
        view.release();
    }
}
