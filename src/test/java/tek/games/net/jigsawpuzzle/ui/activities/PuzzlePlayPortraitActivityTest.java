package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port")
public class PuzzlePlayPortraitActivityTest extends GameScreenRig {
    public PuzzlePlayPortraitActivityTest() {
        // The bottom is the default tray side on this screen.
        super(PuzzlePlayPortraitActivity.class, TrayPosition.BOTTOM);
    }

    @Test
    public void homeOpensThePuzzleHereWithItsPiecesInTheBottomTray() throws Exception {
        Intent intent = fromHome(0);
        // In portrait the home list launches this activity rather than PuzzlePlayNewActivity.
        assertEquals(PuzzlePlayPortraitActivity.class.getName(), intent.getComponent().getClassName());
        play(intent);
        assertEquals(12, tray.getAllItemsCount());
        assertEquals(0, board.getItemCount());
        int[] trayAt = new int[2];
        tray.getLocationOnScreen(trayAt);
        View zoom = game.findViewById(R.id.zoomableLayout);
        int[] zoomAt = new int[2];
        zoom.getLocationOnScreen(zoomAt);
        // The tray's top is at or below the zoom area's bottom edge, so the two don't overlap.
        assertTrue(trayAt[1] >= zoomAt[1] + zoom.getHeight());
    }

    @Test
    public void playedByTouchToTheEndShowsTheCompletionScreen() throws Exception {
        playSeen(0);
        for (int i = 0; i < 12 && tray.getAllItemsCount() > 0; i++) {
            placeFirst();
        }
        assertEquals(0, tray.getAllItemsCount());
        idle(1000);
        assertTrue(game.findViewById(R.id.completionViewAlt).isShown());
    }

    @Test
    public void leftMidGameAndReopenedResumes() throws Exception {
        leaveAndResume();
    }

    @Test
    public void leftWithTheTrayEmptyAndPiecesStillLooseResumesAsLeft() throws Exception {
        playSeen(0);
        int[] at = new int[2];
        for (int i = 0; i < 12; i++) {
            // the tray's first piece goes loose onto the board, in a grid away from its place
            float x = 40 + (i % 4) * 110, y = 150 + (i / 4) * 120;
            tray.getLocationOnScreen(at);
            // The touch starts 48 px inside the tray, and a 40 px move straight up comes before
            // the move to the grid spot.
            touch(MotionEvent.ACTION_DOWN, at[0] + 48, at[1] + 48);
            touch(MotionEvent.ACTION_MOVE, at[0] + 48, at[1] + 8);
            touch(MotionEvent.ACTION_MOVE, x, y);
            touch(MotionEvent.ACTION_UP, x, y);
            idle(100);
            // No save wait after the last drop, so leaving must itself keep that move.
            if (i < 11) {
                waitForSave();
            }
        }
        assertEquals(0, tray.getAllItemsCount());
        controller.pause().stop().destroy();

        // Reopening from home must find the tray empty and all 12 pieces loose on the board.
        play(fromHome(0));
        assertEquals(0, tray.getAllItemsCount());
        assertEquals(12, board.getItemInnerCount());
    }

    @Test
    public void optionsMenuActions() throws Exception {
        playSeen(0);
        menu("Share");
        Intent send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        menuMagicZoomExitAndHome();
    }

    @Test
    public void edgeFilterFocusAndPanLockButtons() throws Exception {
        pressEdgeFilterFocusAndPanLock();
    }

    @Test
    public void backAsksToConfirmTheExit() throws Exception {
        backAsksThenGoesHome();
    }
}
