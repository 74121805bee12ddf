/*
 * Checks SpeechBubbleView timing and placement in an 800 x 480 root with a 48 x 48 anchor at (700,
 * 100). A bubble stays hidden for its delay, then shows beside the anchor at a spot set by its
 * tail drawable, and hides after its duration. hideBubble clears both a shown bubble and one still
 * waiting to show.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import static org.junit.Assert.assertEquals;
import static tek.games.net.jigsawpuzzle.TestViews.idle;
import static tek.games.net.jigsawpuzzle.TestViews.layout;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class SpeechBubbleViewTest {

    @Test
    public void bubbleAppearsBesideTheAnchorAfterTheDelayAndHidesOnTime() {
        Context ctx = RuntimeEnvironment.getApplication();
        FrameLayout root = new FrameLayout(ctx);
        SpeechBubbleView bubbles = new SpeechBubbleView(ctx, null);
        root.addView(bubbles, new FrameLayout.LayoutParams(800, 480));
        View anchor = new View(ctx);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(48, 48);
        params.leftMargin = 700;
        params.topMargin = 100;
        root.addView(anchor, params);
        layout(root, 800, 480);
        // The view's first child is the single bubble TextView that each showBubble call reuses.
        TextView bubble = (TextView) bubbles.getChildAt(0);

        // mdpi: dp == px. The right-tailed bubble sits left of the anchor, centred on it
        bubbles.showBubble(R.string.tutorial_skip, 112, 78, anchor, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_right);
        // 900 ms is inside the 1000 ms delay, so the bubble is still gone; 200 ms more passes it.
        idle(900);
        assertEquals(View.GONE, bubble.getVisibility());
        idle(200);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("Skip", bubble.getText().toString());
        // x is the anchor's left 700, minus the width 112, minus the gap 8, giving 580.
        assertEquals(700 - 112 - 8, bubble.getX(), 0f);
        // y is the anchor's centre 124, minus half the 78 height (39), plus 1, giving 86.
        assertEquals(124 - 39 + 1, bubble.getY(), 0f);
        assertEquals(112, bubble.getLayoutParams().width);
        idle(3000);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // Still shown at 4100 ms and gone by 5800, which is before 1000 + 5500, so the 5500 ms
        // counts from the call.
        idle(1700);
        assertEquals(View.GONE, bubble.getVisibility());

        // the up-right bubble hangs below the anchor, right edges lined up
        bubbles.showBubble(R.string.tutorial_skip, 114, 78, anchor, 8, 1, 0L, 5500L, true, true, R.drawable.speech_bubble_up_right);
        idle(10);
        // x is the anchor's right 748, minus 114, minus 8, giving 626; y 149 is the anchor's
        // bottom 148 plus 1.
        assertEquals(748 - 114 - 8, bubble.getX(), 0f);
        assertEquals(149, bubble.getY(), 0f);

        // hideBubble hides it at once and drops a bubble still waiting
        bubbles.hideBubble(false, false);
        assertEquals(View.GONE, bubble.getVisibility());
        // This bubble is still in its 1000 ms delay, so hideBubble drops it and it never appears.
        bubbles.showBubble(R.string.tutorial_skip, 112, 78, anchor, 8, 1, 1000L, 5500L, true, true, R.drawable.speech_bubble_left);
        bubbles.hideBubble(false, false);
        idle(2000);
        assertEquals(View.GONE, bubble.getVisibility());
    }
}
