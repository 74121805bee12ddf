package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import history.PuzzleHistoryStore;
import puzzle.PuzzlePiece;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;
import tek.games.net.jigsawpuzzle.ui.components.zoomable.ZoomLayout;
import util.Prefs;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class PuzzlePlayNewActivityTest {
    private ActivityController<PuzzlePlayNewActivity> controller;
    private PuzzlePlayNewActivity game;
    private PuzzlePieceInventory tray;
    private PuzzleBoardView board;

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the catalogue's puzzle on the home screen and returns the game intent it starts. */
    private static Intent fromHome(int index) {
        PuzzleListActivity home = Robolectric.buildActivity(PuzzleListActivity.class).setup().get();
        idle(0);
        ListView list = home.findViewById(R.id.puzzleList);
        list.performItemClick(list.getChildAt(index), index, index);
        return shadowOf(home).getNextStartedActivity();
    }

    /** Starts the game and waits until the puzzle is loaded. */
    private void play(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(PuzzlePlayNewActivity.class, intent).setup();
        game = controller.get();
        waitFor(() -> game.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
        tray = game.findViewById(R.id.pieceInventory);
        board = game.findViewById(R.id.puzzleBoardView);
        idle(1500);
    }

    private void playSeen(int index) throws InterruptedException {
        Prefs.getInstance(RuntimeEnvironment.getApplication()).putString("isGameTutorialSeen", "true");
        play(fromHome(index));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        game.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /** Drags the tray's first piece onto the board and drops it at its place. */
    private void placeFirst() {
        PuzzlePiece piece = (PuzzlePiece) tray.getAdapter().getItems().get(0);
        piece.setTrayDragOffset(TrayPosition.RIGHT);
        Rect place = piece.getUnionRect();
        int[] at = new int[2];
        board.getLocationOnScreen(at);
        float x = at[0] + (place.left + piece.getDragOffsetX()) * board.getScaleX();
        float y = at[1] + (place.top + piece.getDragOffsetY()) * board.getScaleY();
        tray.getLocationOnScreen(at);
        touch(MotionEvent.ACTION_DOWN, at[0] + 48, at[1] + 48);
        touch(MotionEvent.ACTION_MOVE, at[0] + 8, at[1] + 48);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the options menu and taps its item. */
    private void menu(String item) {
        game.findViewById(R.id.btnOptionsMenu).performClick();
        idle(300);
        find(game.findViewById(R.id.optionsMenuFragmentHolder), item).performClick();
        idle(300);
    }

    private String startedClass() {
        Intent next = shadowOf(game).getNextStartedActivity();
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    @Test
    public void loadsThePuzzleIntoTheTrayOnEachSide() throws Exception {
        String[] prefs = { null, "showLeftHandedView", "showTrayBottomView" };
        for (String pref : prefs) {
            if (pref != null) {
                Prefs.getInstance(RuntimeEnvironment.getApplication()).putString(pref, "true");
            }
            play(fromHome(0));
            assertEquals(12, tray.getAllItemsCount());
            assertEquals(0, board.getItemCount());
            int[] trayAt = new int[2];
            tray.getLocationOnScreen(trayAt);
            int[] zoomAt = new int[2];
            game.findViewById(R.id.zoomableLayout).getLocationOnScreen(zoomAt);
            if (pref == null) {
                assertTrue(trayAt[0] > zoomAt[0]);
            } else if (pref.equals("showLeftHandedView")) {
                assertTrue(trayAt[0] < zoomAt[0]);
            } else {
                assertTrue(trayAt[1] > zoomAt[1]);
            }
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void playedToTheEndShowsCompletionThenTheNextPuzzleOpensAnother() throws Exception {
        playSeen(0);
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
        playSeen(0);
        placeFirst();
        placeFirst();
        String cut = game.getIntent().getStringExtra("metaDataPath");
        controller.pause().stop().destroy();
        waitFor(() -> PuzzleHistoryStore.getInstance(game).hasSavedHistory("meadow", cut, false));

        Intent again = fromHome(0);
        assertTrue(again.getBooleanExtra("fromHistory", false));
        play(again);
        assertEquals(10, tray.getAllItemsCount());
        assertEquals(2, board.getItemInnerCount());
    }

    @Test
    public void optionsMenuActions() throws Exception {
        playSeen(0);
        menu("Share");
        Intent send = shadowOf(game).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://tek.games.net.jigsawpuzzle.files/puzzles/puzzles/meadow.png",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        menu("Rate");
        assertEquals("market://details?id=tek.games.net.jigsawpuzzle", shadowOf(game).getNextStartedActivity().getDataString());

        menu("Magic zoom");
        assertEquals("Magic zoom off", ((TextView) game.findViewById(R.id.lblToastMessage)).getText().toString());

        menu("Exit");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.dialogButtonNegative).performClick();
        assertFalse(ask.isShowing());
        assertFalse(game.isFinishing());

        menu("Home");
        assertEquals(PuzzleListActivity.class.getName(), startedClass());
        assertTrue(game.isFinishing());
    }

    @Test
    public void edgeFilterFocusAndPanLockButtons() throws Exception {
        playSeen(0);
        game.findViewById(R.id.btnEdgeFilter).performClick();
        assertTrue(tray.isEdgeFilterOn());
        assertEquals(10, tray.getVisibleItemsCount());
        game.findViewById(R.id.btnEdgeFilter).performClick();
        assertEquals(12, tray.getVisibleItemsCount());

        ZoomLayout zoom = game.findViewById(R.id.zoomableLayout);
        game.findViewById(R.id.btnFocus).performClick();
        idle(1000);
        assertTrue(zoom.isZoomed());
        game.findViewById(R.id.btnFocus).performClick();
        idle(1000);
        assertFalse(zoom.isZoomed());

        game.findViewById(R.id.btnPanLock).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonPositive).performClick();
        assertTrue(zoom.getPanLockState());
        game.findViewById(R.id.btnPanLock).performClick();
        assertFalse(zoom.getPanLockState());
    }

    @Test
    public void locationHintSpendsAHint() throws Exception {
        Prefs.getInstance(RuntimeEnvironment.getApplication()).putString("availablePieceLocationHints", "2");
        playSeen(0);
        menu("Hint");
        assertEquals(1, Prefs.getInstance(game).getInt("availablePieceLocationHints", 0));
    }

    @Test
    public void introTutorialOnFirstPlay() throws Exception {
        play(fromHome(0));
        idle(1000);
        View tutorial = game.findViewById(R.id.puzzleTutorialView);
        assertEquals(View.VISIBLE, tutorial.getVisibility());
        tutorial.findViewById(R.id.tutorialSkip).performClick();
        assertTrue(Prefs.getInstance(game).getBoolean("isGameTutorialSeen", false));
    }

    @Test
    public void backAsksToConfirmTheExit() throws Exception {
        playSeen(0);
        game.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.dialogButtonPositive).performClick();
        assertEquals(PuzzleListActivity.class.getName(), startedClass());
        assertTrue(game.isFinishing());
    }

    @Test
    public void missingImageSendsThePlayerHome() throws Exception {
        Intent intent = fromHome(0);
        assertTrue(new File(intent.getStringExtra("puzzleImagePath")).delete());
        controller = Robolectric.buildActivity(PuzzlePlayNewActivity.class, intent).setup();
        game = controller.get();
        idle(1100);
        assertEquals(PuzzleListActivity.class.getName(), startedClass());
        assertTrue(game.isFinishing());
    }
}
