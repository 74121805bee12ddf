/*
 * Checks PuzzleHistoryStore against the files it keeps: saved games, catalogue progress, the
 * recent list offered after a puzzle, and per-puzzle piece layouts. A test writes through one
 * instance, then reopens a second instance over the same files. That proves what it reads came
 * from storage, not memory. Games are keyed by puzzle id, cut path and a flag, and deleteHistory
 * can drop just the piece layout or the whole saved game.
 */
package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class PuzzleHistoryStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The store a restarted app gets: a new instance over the same files.
     */
    private PuzzleHistoryStore reopen(PuzzleHistoryStore old) {
        // A ContextWrapper that names itself as the application context makes getInstance hand out
        // a new store, as assertNotSame checks. The wrapper still delegates file access to the
        // same application.
        PuzzleHistoryStore store = PuzzleHistoryStore.getInstance(new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
        assertNotSame(old, store);
        return store;
    }

    /**
     * Formats each item as its id followed by its progress and a space, such as "harbour10
     * meadow45 ". The text is read right after fetchRecent, so the callback must have run by then.
     */
    private static String recent(PuzzleHistoryStore store, String puzzleId, int limit) {
        final StringBuilder ids = new StringBuilder();
        store.fetchRecent(puzzleId, limit, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                for (Object item : (ArrayList) result) {
                    ids.append(((PuzzleHistoryItem) item).getId()).append(((PuzzleHistoryItem) item).getProgress()).append(' ');
                }
            }
        });
        return ids.toString();
    }

    @Test
    public void savesFindsListsAndDeletesGames() throws Exception {
        PuzzleHistoryStore store = PuzzleHistoryStore.getInstance(app);
        // Fresh install: after finishing one puzzle the strip offers the other.
        assertEquals("harbour0 ", recent(store, "meadow", 25));

        ArrayList<PuzzleHistoryItem> catalogue = store.getCatalogue();
        String meadow = catalogue.get(0).toJson().toString();
        String harbour = catalogue.get(1).toJson().toString();
        String meadowCut = "/files/puzzles/meadow_cut.json";
        // Meadow is saved with an absolute cut path and harbour with a relative one; the lookups
        // below show that both forms match.
        store.saveHistoryItem(PuzzleHistoryItem.create(meadow, true, false, meadowCut, 40), false);
        store.saveHistoryItem(PuzzleHistoryItem.create(harbour, true, true, "puzzles/harbour_cut.json", 10), true);
        store.saveHistoryItem(PuzzleHistoryItem.create(meadow, true, false, meadowCut, 45), false);

        store = reopen(store);
        // The relative path finds the game saved under the absolute one. The same game with the
        // flag set to true does not exist.
        assertTrue(store.hasSavedHistory("meadow", "puzzles/meadow_cut.json", false));
        assertFalse(store.hasSavedHistory("meadow", meadowCut, true));
        // The later save at 45 replaces the earlier 40 in the catalogue.
        assertEquals(45, store.getCatalogue().get(0).getProgress());
        // Harbour leads even though meadow was saved after it, because harbour was saved with true
        // as the second argument and meadow with false. Excluding meadow leaves only harbour, and
        // a limit of 1 keeps only the first item.
        assertEquals("harbour10 meadow45 ", recent(store, "other", 25));
        assertEquals("harbour10 ", recent(store, "meadow", 25));
        assertEquals("harbour10 ", recent(store, "other", 1));

        store.saveHistoryItem(PuzzleHistoryItem.create(meadow, true, false, meadowCut, 50), true);
        // Saving meadow with true moves it ahead of harbour.
        assertEquals("meadow50 harbour10 ", recent(store, "other", 25));

        store.savePieceState("board", "meadow", meadowCut, false, new JSONArray("[{\"ids\":\"1\"}]"));
        // With the last argument true, only the piece layout is removed; the saved game remains.
        store.deleteHistory("meadow", meadowCut, false, false, true);
        assertNull(store.loadPieceState("board", "meadow", meadowCut, false));
        assertTrue(store.hasSavedHistory("meadow", meadowCut, false));
        // With it false, the whole game is removed, also for a fresh instance, and meadow drops
        // back to progress 0 in the recent list.
        store.deleteHistory("meadow", meadowCut, false, false, false);
        assertFalse(reopen(store).hasSavedHistory("meadow", meadowCut, false));
        assertEquals("harbour10 meadow0 ", recent(store, "other", 25));
    }

    @Test
    public void savedPieceStateIsKeptPerKindAndRotation() throws Exception {
        String cut = "/files/puzzles/meadow_cut.json";
        // Board entries carry ids, lock state, position and angle; tray entries carry ids only.
        JSONArray board = new JSONArray("[{\"ids\":\"1|2\",\"locked\":false,\"left\":40,\"top\":60,\"angle\":90}]");
        JSONArray tray = new JSONArray("[{\"ids\":\"3\"},{\"ids\":\"0\"}]");
        PuzzleHistoryStore store = PuzzleHistoryStore.getInstance(app);
        store.savePieceState("board", "meadow", cut, true, board);
        store.savePieceState("tray", "meadow", cut, true, tray);

        store = reopen(store);
        // Layouts saved with the flag true are not visible under false.
        assertNull(store.loadPieceState("board", "meadow", cut, false));
        assertEquals(board.toString(), store.loadPieceState("board", "meadow", cut, true).toString());
        assertEquals(tray.toString(), store.loadPieceState("tray", "meadow", cut, true).toString());

        // Deleting the game with the flag true removes both the board and the tray layouts.
        store.deleteHistory("meadow", cut, true, false, false);
        assertNull(store.loadPieceState("board", "meadow", cut, true));
        assertNull(store.loadPieceState("tray", "meadow", cut, true));
    }
}
