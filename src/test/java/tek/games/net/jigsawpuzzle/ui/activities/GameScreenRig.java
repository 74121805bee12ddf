/*
 * Abstract base for the landscape and portrait game screen tests; a subclass passes the activity
 * class and the side its tray sits on. fromHome opens the puzzle list and taps an entry to get the
 * game intent, play starts that game and waits for it to load, and the scenario methods then act
 * through the controller, game, tray and board fields that play fills in, so play or playSeen must
 * run first. Touches go through the window's decor view and menu items are found by their text.
 * Time moves by advancing the main looper and sleeping briefly so the game's background threads
 * can progress.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import history.PuzzleHistoryStore;

import org.json.JSONArray;

import puzzle.PuzzlePiece;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzleBoardView;
import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePieceInventory;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;
import tek.games.net.jigsawpuzzle.ui.components.zoomable.ZoomLayout;
import util.Prefs;

/**
 * Drives one game screen (landscape or portrait) through the joined program: opens a puzzle from
 * the home screen, waits for it to load, drags pieces from the tray, taps the options menu.
 */
abstract class GameScreenRig {
    /**
     * Activity class to start; the subclass picks landscape or portrait.
     */
    private final Class<? extends Activity> screen;
    /**
     * Side the tray sits on, which sets the direction placeFirst drags a piece out of the tray.
     */
    private final TrayPosition side;
    /**
     * Set by play and null before it; later steps read the game's views through these.
     */
    ActivityController<? extends Activity> controller;
    Activity game;
    PuzzlePieceInventory tray;
    PuzzleBoardView board;

    GameScreenRig(Class<? extends Activity> screen, TrayPosition side) {
        this.screen = screen;
        this.side = side;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls up to 300 times, each time advancing the looper 50 ms and sleeping 5 ms of real time
     * so background threads can finish, which gives up to 15 s of looper time; then the assert
     * fails if the condition is still false.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps the catalogue's puzzle on the home screen and returns the game intent it starts. */
    static Intent fromHome(int index) {
        // setup runs create, start and resume; idle(0) then runs posted work so the list has its
        // rows before the click.
        PuzzleListActivity home = Robolectric.buildActivity(PuzzleListActivity.class).setup().get();
        idle(0);
        ListView list = home.findViewById(R.id.puzzleList);
        // Passes index as both position and id.
        list.performItemClick(list.getChildAt(index), index, index);
        // The intent the tap started, taken from the activity's shadow.
        return shadowOf(home).getNextStartedActivity();
    }

    /** Starts the game and waits until the puzzle is loaded. */
    void play(Intent intent) throws InterruptedException {
        controller = Robolectric.buildActivity(screen, intent).setup();
        game = controller.get();
        // The main layout turns visible once the puzzle has loaded.
        waitFor(() -> game.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
        tray = game.findViewById(R.id.pieceInventory);
        board = game.findViewById(R.id.puzzleBoardView);
        // Gives the game's delayed work after loading time to run before a test acts.
        idle(1500);
    }

    void playSeen(int index) throws InterruptedException {
        // Marks the tutorial as seen before the game starts.
        Prefs.getInstance(RuntimeEnvironment.getApplication()).putString("isGameTutorialSeen", "true");
        play(fromHome(index));
    }

    void touch(int action, float x, float y) {
        // Down time and event time are the same, with no meta state; sending through the decor
        // view routes the touch through the whole view tree.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        game.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Waits, as a player's pace would, until the background save of the last move has written the
     * tray as it is now: the game drops a save asked for while another one runs.
     */
    void waitForSave() throws InterruptedException {
        // The check passes only once the saved tray has as many pieces as the tray has now and
        // history exists for this cut.
        final String cut = game.getIntent().getStringExtra("metaDataPath");
        waitFor(() -> {
            PuzzleHistoryStore store = PuzzleHistoryStore.getInstance(game);
            JSONArray saved = store.loadPieceState(PuzzleHistoryStore.KIND_TRAY, "meadow", cut, false);
            return saved != null && saved.length() == tray.getAllItemsCount() && store.hasSavedHistory("meadow", cut, false);
        });
        // Gives the running save time to end, so the next move's save is not dropped.
        Thread.sleep(50);
    }

    /** Magic zoom toggles off with a toast, Exit asks and stays on cancel, Home leaves. */
    void menuMagicZoomExitAndHome() {
        menu("Magic zoom");
        // The toast's text shows that the first tap on Magic zoom switches it off.
        assertEquals("Magic zoom off", ((TextView) game.findViewById(R.id.lblToastMessage)).getText().toString());

        menu("Exit");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // Cancelling closes the dialog and the game stays open.
        ask.findViewById(R.id.dialogButtonNegative).performClick();
        assertFalse(ask.isShowing());
        assertFalse(game.isFinishing());

        menu("Home");
        assertEquals(PuzzleListActivity.class.getName(), startedClass());
        assertTrue(game.isFinishing());
    }

    /** Places two pieces, leaves the game and reopens it from the home screen: it resumes. */
    void leaveAndResume() throws InterruptedException {
        playSeen(0);
        placeFirst();
        waitForSave();
        placeFirst();
        waitForSave();
        // Runs the full pause, stop and destroy lifecycle so the game is left as a player would
        // leave it.
        controller.pause().stop().destroy();

        Intent again = fromHome(0);
        // Reopening the same puzzle now goes through its saved history.
        assertTrue(again.getBooleanExtra("fromHistory", false));
        play(again);
        // Two of the 12 pieces were placed, so 10 stay in the tray and the board holds 2.
        assertEquals(10, tray.getAllItemsCount());
        assertEquals(2, board.getItemInnerCount());
    }

    /** Back asks before leaving; leaving goes to the home screen. */
    void backAsksThenGoesHome() throws InterruptedException {
        playSeen(0);
        game.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.findViewById(R.id.dialogButtonPositive).performClick();
        assertEquals(PuzzleListActivity.class.getName(), startedClass());
        assertTrue(game.isFinishing());
    }

    /** The edge filter, focus and pan lock buttons each switch on and off; filters hiding every piece give way. */
    void pressEdgeFilterFocusAndPanLock() throws InterruptedException {
        playSeen(0);
        game.findViewById(R.id.btnEdgeFilter).performClick();
        assertTrue(tray.isEdgeFilterOn());
        // Of the 12 pieces, 10 are edge pieces and stay visible with the filter on.
        assertEquals(10, tray.getVisibleItemsCount());
        game.findViewById(R.id.btnEdgeFilter).performClick();
        assertEquals(12, tray.getVisibleItemsCount());

        // a zoom box on an inner piece, then the edge filter: nothing shows, a second later it does
        for (PuzzlePiece piece : tray.getPieceList()) {
            if (!piece.isEdge()) {
                tray.setBoundingBoxInventoryFilter(piece.getUnionRect());
            }
        }
        game.findViewById(R.id.btnEdgeFilter).performClick();
        // The box and the edge filter together hide every piece; a second later the filter turns
        // itself off and the one piece in the box shows.
        assertEquals(0, tray.getVisibleItemsCount());
        idle(1000);
        assertFalse(tray.isEdgeFilterOn());
        assertEquals(1, tray.getVisibleItemsCount());
        // Clears the box so the later steps see the whole tray.
        tray.setBoundingBoxInventoryFilter(null);

        ZoomLayout zoom = game.findViewById(R.id.zoomableLayout);
        game.findViewById(R.id.btnFocus).performClick();
        // 1000 ms lets the zoom animation run before its state is checked.
        idle(1000);
        assertTrue(zoom.isZoomed());
        game.findViewById(R.id.btnFocus).performClick();
        idle(1000);
        assertFalse(zoom.isZoomed());

        game.findViewById(R.id.btnPanLock).performClick();
        // The first pan lock press asks for confirmation; the second unlocks without a dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonPositive).performClick();
        assertTrue(zoom.getPanLockState());
        game.findViewById(R.id.btnPanLock).performClick();
        assertFalse(zoom.getPanLockState());
    }

    /** Drags the tray's first piece out of the tray (towards the board) and drops it at its place. */
    void placeFirst() {
        PuzzlePiece piece = (PuzzlePiece) tray.getAdapter().getItems().get(0);
        // Sets the drag offset for the tray's side before it is read below.
        piece.setTrayDragOffset(side);
        Rect place = piece.getUnionRect();
        int[] at = new int[2];
        board.getLocationOnScreen(at);
        // Screen point where the finger must end so the piece lands on its place: board x 200,
        // place left 100, drag offset 30 and scale 0.5 give 200 + 130 × 0.5 = 265.
        float x = at[0] + (place.left + piece.getDragOffsetX()) * board.getScaleX();
        float y = at[1] + (place.top + piece.getDragOffsetY()) * board.getScaleY();
        tray.getLocationOnScreen(at);
        boolean bottom = side == TrayPosition.BOTTOM;
        // Presses 48 px into the tray, then moves 40 px: upward for a bottom tray, sideways for a
        // side tray, before the long move to the target.
        touch(MotionEvent.ACTION_DOWN, at[0] + 48, at[1] + 48);
        touch(MotionEvent.ACTION_MOVE, at[0] + (bottom ? 48 : 8), at[1] + (bottom ? 8 : 48));
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(100);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text; null if none
     * matches.
     */
    static View find(View view, String text) {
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
    void menu(String item) {
        game.findViewById(R.id.btnOptionsMenu).performClick();
        // The waits let the menu appear and the tapped item's work run.
        idle(300);
        find(game.findViewById(R.id.optionsMenuFragmentHolder), item).performClick();
        idle(300);
    }

    String startedClass() {
        Intent next = shadowOf(game).getNextStartedActivity();
        // Gives the started class name, or the action for an intent with no component; reading it
        // takes the intent off the shadow's list.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }
}
