/*
 * Checks that the saved-state validator vets board and tray JSON against the meadow puzzle's 12
 * pieces before a game resumes. Each test builds a validator from the piece list plus a tray array
 * and a board array. It calls check with a 1000 x 700 board and a rotation flag, then reads the
 * results back as JSON. Good state saved through the history store must come back unchanged.
 * Faulty entries must be clamped, deduplicated, refilled and straightened. State that cannot be
 * repaired must be rejected with null results.
 */
package puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import history.PuzzleHistoryStore;

import util.PuzzleAssets;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedStateValidatorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Serialises pieces in the half-open range [from, to), so entries(pieces, 0, 5) gives pieces 0
     * to 4 and a following call from 5 continues without overlap.
     */
    private static JSONArray entries(ArrayList<PuzzlePiece> pieces, int from, int to) throws Exception {
        JSONArray array = new JSONArray();
        for (int i = from; i < to; i++) {
            array.put(pieces.get(i).toJson());
        }
        return array;
    }

    /**
     * Builds one hand-written entry that is never locked; ids joins piece ids with "|" to describe
     * a group.
     */
    private static JSONObject entry(String ids, int left, int top, int angle) throws Exception {
        return new JSONObject().put("ids", ids).put("locked", false).put("left", left).put("top", top).put("angle", angle);
    }

    @Test
    public void acceptsAGoodStateFromTheStoreUnchanged() throws Exception {
        ArrayList<PuzzlePiece> pieces = PuzzleAssets.meadow(context, false);
        JSONArray board = entries(pieces, 0, 5);
        JSONArray tray = entries(pieces, 5, 12);
        // The state goes through the store and is read back, so the validator sees exactly what a
        // resumed game would load.
        PuzzleHistoryStore store = PuzzleHistoryStore.getInstance(context);
        store.savePieceState(PuzzleHistoryStore.KIND_BOARD, "meadow", "meadow_cut.json", false, board);
        store.savePieceState(PuzzleHistoryStore.KIND_TRAY, "meadow", "meadow_cut.json", false, tray);
        SavedStateValidator validator = new SavedStateValidator(pieces,
                store.loadPieceState(PuzzleHistoryStore.KIND_TRAY, "meadow", "meadow_cut.json", false),
                store.loadPieceState(PuzzleHistoryStore.KIND_BOARD, "meadow", "meadow_cut.json", false));

        assertTrue(validator.isValid() && validator.hasContent());
        // The state is good, so check must pass and the results must match the saved arrays string
        // for string.
        assertTrue(validator.check(1000, 700, false));
        assertEquals(board.toString(), validator.getBoardResult().toJsonArray().toString());
        assertEquals(tray.toString(), validator.getInventoryResult().toJsonArray().toString());
    }

    @Test
    public void repairsOffBoardDuplicatedMissingAndTurnedPieces() throws Exception {
        ArrayList<PuzzlePiece> pieces = PuzzleAssets.meadow(context, false);
        // Every fault at once: group 1|2 pokes out past the right edge and above the top, piece 2
        // is also in the tray, piece 3 is turned 90 on a non-rotating puzzle, and pieces 0 and 11
        // appear nowhere.
        JSONArray board = new JSONArray().put(entry("1|2", 980, -30, 0)).put(entry("3", 10, 10, 90));
        JSONArray tray = entries(pieces, 4, 11).put(entry("2", 0, 0, 0));

        SavedStateValidator validator = new SavedStateValidator(pieces, tray, board);
        assertTrue(validator.check(1000, 700, false));
        JSONArray fixedBoard = validator.getBoardResult().toJsonArray();
        Rect group = new Rect(pieces.get(1).getOriginRect());
        group.union(pieces.get(2).getOriginRect());
        // The group is pulled back inside: its left becomes the board width minus the group's
        // width, so its right edge sits exactly at 1000.
        assertEquals(1000 - group.width(), fixedBoard.getJSONObject(0).getInt("left"));
        // A top of -30 is clamped to 0.
        assertEquals(0, fixedBoard.getJSONObject(0).getInt("top"));
        // Without rotation the 90 degree angle is reset to 0.
        assertEquals(0, fixedBoard.getJSONObject(1).getInt("angle"));
        JSONArray fixedTray = validator.getInventoryResult().toJsonArray();
        StringBuilder trayIds = new StringBuilder();
        for (int i = 0; i < fixedTray.length(); i++) {
            trayIds.append(fixedTray.getJSONObject(i).getString("ids")).append(' ');
        }
        // The tray copy of 2 is dropped because the board already holds it, and the missing 0 and
        // 11 are appended after the kept entries in id order.
        assertEquals("4 5 6 7 8 9 10 0 11 ", trayIds.toString());

        // A new validator is built on the same input, so the rotating check starts from the
        // unrepaired state.
        SavedStateValidator rotating = new SavedStateValidator(pieces, tray, board);
        assertTrue(rotating.check(1000, 700, true));
        // With rotation on, the 90 degree turn is a legal state and is kept.
        assertEquals(90, rotating.getBoardResult().toJsonArray().getJSONObject(1).getInt("angle"));
    }

    @Test
    public void rejectsStateItCannotRepair() throws Exception {
        ArrayList<PuzzlePiece> pieces = PuzzleAssets.meadow(context, false);
        // Id 99 is not among the 12 pieces, so the JSON parses (isValid) but check cannot repair
        // it and both results stay null.
        SavedStateValidator otherCut = new SavedStateValidator(pieces, null, new JSONArray().put(entry("3|99", 0, 0, 0)));
        assertTrue(otherCut.isValid());
        assertFalse(otherCut.check(1000, 700, false));
        assertNull(otherCut.getBoardResult().toJsonArray());
        assertNull(otherCut.getInventoryResult().toJsonArray());

        // A tray entry that is a bare string rather than an object makes the input invalid.
        assertFalse(new SavedStateValidator(pieces, new JSONArray().put("3"), null).isValid());
        assertFalse(new SavedStateValidator(pieces, null, null).hasContent());
    }
}
