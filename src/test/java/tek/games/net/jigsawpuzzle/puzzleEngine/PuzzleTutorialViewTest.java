/*
 * Robolectric tests for PuzzleTutorialView: each single-step tutorial shows its text and ends with
 * a tap anywhere, the skip button skips, the intro walks through a chain of steps chosen by its
 * flags, and pass-through mode lets a touch through while still moving the tutorial on. The
 * callback adds F for each finish and S for each skip to calls, so one string records the whole
 * run. newView sets the puzzle area frame and lays the view out at 800 by 480 before a test shows
 * anything.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static tek.games.net.jigsawpuzzle.TestViews.layout;
import static tek.games.net.jigsawpuzzle.TestViews.tap;
import static tek.games.net.jigsawpuzzle.TestViews.touch;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class PuzzleTutorialViewTest {
    private final StringBuilder calls = new StringBuilder();
    private final PuzzleTutorialView.TutorialCallback callback = new PuzzleTutorialView.TutorialCallback() {
        @Override
        public void onFinished() {
            calls.append('F');
        }

        @Override
        public void onSkipped() {
            calls.append('S');
        }
    };

    private PuzzleTutorialView newView() {
        PuzzleTutorialView view = new PuzzleTutorialView(RuntimeEnvironment.getApplication(), null);
        view.setPuzzleAreaFrame(new Rect(100, 50, 700, 430));
        layout(view, 800, 480);
        return view;
    }

    private String text(PuzzleTutorialView view) {
        return ((TextView) view.findViewById(R.id.tutorialText)).getText().toString();
    }

    @Test
    public void eachStepFinishesOnATapAndSkipSkips() {
        PuzzleTutorialView view = newView();
        // Text for each step, in the same order as the switch below; showTutorialAt uses the drag
        // text as well.
        int[] texts = { R.string.tutorial_drag, R.string.tutorial_drag, R.string.tutorial_rotate,
                R.string.tutorial_zoom, R.string.tutorial_menu, R.string.tutorial_edge, R.string.tutorial_focus };
        for (int i = 0; i < texts.length; i++) {
            switch (i) {
                case 0: view.showDragTutorial(callback); break;
                case 1: view.showTutorialAt(callback, 300, 200); break;
                case 2: view.showRotateTutorial(callback); break;
                case 3: view.showZoomTutorial(callback); break;
                case 4: view.showMenuTutorial(callback); break;
                case 5: view.showEdgeTutorial(callback); break;
                default: view.showFocusTutorial(callback); break;
            }
            assertEquals(View.VISIBLE, view.getVisibility());
            assertEquals(view.getResources().getString(texts[i]), text(view));
            if (i == 1) {
                // The pointer is drawn 24 px left of the x given to showTutorialAt.
                assertEquals(300 - 24, view.findViewById(R.id.tutorialPointer).getX(), 1f);
            }
            // A tap anywhere ends the step, calls onFinished and hides the view.
            tap(view, 400, 100);
            assertEquals(View.GONE, view.getVisibility());
        }
        assertEquals("FFFFFFF", calls.toString());

        view.showMenuTutorial(callback);
        // Lays the view out again after the step is shown, before the skip button is clicked.
        layout(view, 800, 480);
        view.findViewById(R.id.tutorialSkip).performClick();
        assertEquals("FFFFFFFS", calls.toString());
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void introWalksThroughItsStepsAndPassThroughLetsTouchesOn() {
        PuzzleTutorialView view = newView();
        // With every flag on, the intro opens with its own text and takes 7 taps: 6 to reach the
        // focus step and one more to finish.
        view.showIntroTutorial(true, true, true, true, callback);
        assertEquals(view.getResources().getString(R.string.tutorial_intro), text(view));
        for (int i = 0; i < 6; i++) {
            tap(view, 400, 100);
        }
        assertEquals(view.getResources().getString(R.string.tutorial_focus), text(view));
        // No callback runs between intro steps; onFinished comes only after the last one.
        assertEquals("", calls.toString());
        tap(view, 400, 100);
        assertEquals("F", calls.toString());

        // no prompt, not rotating, small: drag, menu, edge, focus
        view.showIntroTutorial(false, true, false, false, callback);
        assertEquals(view.getResources().getString(R.string.tutorial_drag), text(view));
        tap(view, 400, 100);
        assertEquals(view.getResources().getString(R.string.tutorial_menu), text(view));

        // pass-through: the touch is not taken, and it moves the tutorial on
        view.setTouchPassThrough(true);
        view.showDragTutorial(callback);
        // dispatchTouchEvent returns false, so the touch goes on to the views underneath, yet the
        // step still finishes and hides.
        assertFalse(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 400, 100)));
        assertEquals("FF", calls.toString());
        assertEquals(View.GONE, view.getVisibility());
    }
}
