/*
 * Drives the landscape game screen through the shared GameScreenRig helpers, with the tray
 * expected on the right by default. Each game starts from the intent the home list would send
 * (fromHome) and is torn down through the controller in pause, stop, destroy order. Prefs values
 * are set before a game starts so that game sees them. One test holds the history store's monitor
 * from another thread, to show that leaving waits for the last move's save.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import history.PuzzleHistoryStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PuzzlePlayNewActivityTest extends GameScreenRig {
    public PuzzlePlayNewActivityTest() {
        // Ties the rig to this activity class, with TrayPosition.RIGHT as the default tray side.
        super(PuzzlePlayNewActivity.class, TrayPosition.RIGHT);
    }

    @Test
    public void loadsThePuzzleIntoTheTrayOnEachSide() throws Exception {
        // null runs the default layout; each later pref is set to "true" on top of the earlier
        // ones, since nothing resets them, so the last pass has both set.
        String[] prefs = { null, "showLeftHandedView", "showTrayBottomView" };
        for (String pref : prefs) {
            if (pref != null) {
                Prefs.getInstance(RuntimeEnvironment.getApplication()).putString(pref, "true");
            }
            play(fromHome(0));
            // All 12 pieces start in the tray and none on the board.
            assertEquals(12, tray.getAllItemsCount());
            assertEquals(0, board.getItemCount());
            int[] trayAt = new int[2];
            tray.getLocationOnScreen(trayAt);
            int[] zoomAt = new int[2];
            game.findViewById(R.id.zoomableLayout).getLocationOnScreen(zoomAt);
            // The default puts the tray right of the zoom area, left-handed puts it left, and the
            // bottom tray puts its y below.
            if (pref == null) {
                assertTrue(trayAt[0] > zoomAt[0]);
            } else if (pref.equals("showLeftHandedView")) {
                assertTrue(trayAt[0] < zoomAt[0]);
            } else {
                assertTrue(trayAt[1] > zoomAt[1]);
            }
            // Tears the game down in lifecycle order so the next pass builds a fresh one.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void playedToTheEndShowsCompletionThenTheNextPuzzleOpensAnother() throws Exception {
        playSeen(0);
        // Capped at 12 so a piece that fails to place cannot loop forever; the assert after checks
        // that the tray really emptied.
        for (int i = 0; i < 12 && tray.getAllItemsCount() > 0; i++) {
            placeFirst();
        }
        assertEquals(0, tray.getAllItemsCount());
        idle(1000);
        View completion = game.findViewById(R.id.completionViewAlt);
        assertEquals(View.VISIBLE, completion.getVisibility());

        completion.findViewById(R.id.completionContinue).performClick();
        idle(1000);
        ViewGroup strip = game.findViewById(R.id.nextPuzzleToPlayView);
        assertEquals(View.VISIBLE, strip.getVisibility());
        ((View) find(strip, "Harbour").getParent()).performClick();
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals("harbour", next.getStringExtra("puzzleUUID"));
        assertTrue(game.isFinishing());
    }

    @Test
    public void leftMidGameAndReopenedResumes() throws Exception {
        leaveAndResume();
    }

    /**
     * Leaves right after the first move while the store is slow (another thread holds it): leaving
     * waits for the move's save, so the game never finds its progress unsaved.
     */
    @Test
    public void leftRightAfterAMoveWhileSavingIsSlowKeepsIt() throws Exception {
        playSeen(0);
        final PuzzleHistoryStore store = PuzzleHistoryStore.getInstance(game);
        final CountDownLatch held = new CountDownLatch(1);
        // Holds the store's monitor for 300 ms; the latch makes sure it is held before the move is
        // made.
        new Thread(() -> {
            synchronized (store) {
                held.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignored) {
                }
            }
        }).start();
        held.await();
        // Clears the log so only messages from this move and the leave are checked.
        ShadowLog.clear();
        placeFirst();
        controller.pause().stop().destroy();

        // The cut path from the launch intent is part of the history key, together with the puzzle
        // id.
        String cut = game.getIntent().getStringExtra("metaDataPath");
        assertTrue(store.hasSavedHistory("meadow", cut, false));
        // One piece left the tray, so 11 of the 12 remain in the saved tray state.
        assertEquals(11, store.loadPieceState(PuzzleHistoryStore.KIND_TRAY, "meadow", cut, false).length());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.startsWith("Progress is NOT saved"));
        }
    }

    @Test
    public void optionsMenuActions() throws Exception {
        playSeen(0);
        menu("Share");
        // The started intent carries the real send intent in EXTRA_INTENT, as a chooser does; its
        // stream is the puzzle image as a content URI.
        Intent send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://tek.games.net.jigsawpuzzle.files/puzzles/puzzles/meadow.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        menu("Rate");
        // Rate opens the store listing for the app's package id.
        assertEquals("market://details?id=tek.games.net.jigsawpuzzle", shadowOf(game).getNextStartedActivity().getDataString());

        menuMagicZoomExitAndHome();
    }

    @Test
    public void edgeFilterFocusAndPanLockButtons() throws Exception {
        pressEdgeFilterFocusAndPanLock();
    }

    @Test
    public void locationHintSpendsAHint() throws Exception {
        // Stored as the string "2"; getInt parses it, so one hint spent reads back as 1.
        Prefs.getInstance(RuntimeEnvironment.getApplication()).putString("availablePieceLocationHints", "2");
        playSeen(0);
        menu("Hint");
        assertEquals(1, Prefs.getInstance(game).getInt("availablePieceLocationHints", 0));
    }

    @Test
    public void introTutorialOnFirstPlay() throws Exception {
        // Starts with play rather than playSeen, and the intro tutorial must then show; skipping
        // it stores isGameTutorialSeen.
        play(fromHome(0));
        idle(1000);
        View tutorial = game.findViewById(R.id.puzzleTutorialView);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        tutorial.findViewById(R.id.tutorialSkip).performClick();
        assertTrue(Prefs.getInstance(game).getBoolean("isGameTutorialSeen", false));
    }

    @Test
    public void backAsksToConfirmTheExit() throws Exception {
        backAsksThenGoesHome();
    }

    @Test
    public void missingImageSendsThePlayerHome() throws Exception {
        Intent intent = fromHome(0);
        // Deletes the image the intent points at, so the screen must give up and return to the
        // home list.
        assertTrue(new File(intent.getStringExtra("puzzleImagePath")).delete());
        controller = Robolectric.buildActivity(PuzzlePlayNewActivity.class, intent).setup();
        game = controller.get();
        idle(1100);
        assertEquals(PuzzleListActivity.class.getName(), startedClass());
        assertTrue(game.isFinishing());
    }
}
