/*
 * Reconciles a saved tray array and a saved board array with the pieces freshly built for the same
 * cut. The constructor only holds the inputs. check() clears both results, maps every single id to
 * its piece, and repairs the board array and then the tray array against one shared set of seen
 * ids. It then appends any piece that is not fully covered to the tray copy, and only on success
 * publishes both copies through the Result getters. Callers therefore run check() before reading
 * getBoardResult() or getInventoryResult(), and they treat a null array as a failed repair.
 */
package puzzle;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import util.AppLog;

/**
 * Checks a saved game (the tray's and the board's PuzzlePiece.toJson() arrays) against the
 * freshly built pieces of its cut, and repairs what it can: board entries off the board are moved
 * back inside, an entry repeating an id already seen is dropped (the board is read first, then the
 * tray), pieces saved nowhere are added to the tray, and angles go back to 0 when rotation is off.
 * An entry naming an id the cut does not have cannot be repaired: the state belongs to another cut.
 */
public class SavedStateValidator {
    /**
     * The fresh pieces of the cut; each may hold several ids, and every one of those ids must
     * resolve to it.
     */
    private final ArrayList<PuzzlePiece> pieces;
    private final JSONArray inventoryData;
    private final JSONArray boardData;
    /**
     * Both Result objects live as long as the validator and are reused, so each check() call
     * overwrites what an earlier call left in them.
     */
    private final Result inventoryResult = new Result();
    private final Result boardResult = new Result();

    /**
     * A repaired array; toJsonArray() is null until check() has passed.
     */
    public static class Result {
        private JSONArray array;

        public JSONArray toJsonArray() {
            return array;
        }
    }

    public SavedStateValidator(ArrayList<PuzzlePiece> pieces, JSONArray inventoryData, JSONArray boardData) {
        this.pieces = pieces;
        this.inventoryData = inventoryData;
        this.boardData = boardData;
    }

    /**
     * True when there are pieces and every saved entry (a missing array has none) is an object
     * with its ids.
     */
    public boolean isValid() {
        // A null array counts as readable here, so a validator built with no tray data and no
        // board data is still valid when pieces exist.
        return pieces != null && !pieces.isEmpty() && isReadable(inventoryData) && isReadable(boardData);
    }

    /**
     * True when any piece is saved.
     */
    public boolean hasContent() {
        // Null and empty arrays both count as "nothing saved", so a new game reports false here
        // even when isValid() is true.
        return (inventoryData != null && inventoryData.length() > 0) || (boardData != null && boardData.length() > 0);
    }

    /**
     * Repairs the saved state for a board of width x height; false when it cannot be repaired.
     */
    public boolean check(int width, int height, boolean rotationEnabled) {
        // Both results are cleared first, so a failed check never leaves the arrays of an earlier
        // successful check in view.
        inventoryResult.array = null;
        boardResult.array = null;
        if (!isValid()) {
            return false;
        }
        try {
            // A joined piece with several ids is entered once per id, and a later piece with the
            // same id replaces an earlier one. A non-Integer element in getIdList() throws here,
            // and the catch then turns that into false.
            Map<Integer, PuzzlePiece> piecesById = new HashMap<>();
            for (PuzzlePiece piece : pieces) {
                for (Object id : piece.getIdList()) {
                    piecesById.put((Integer) id, piece);
                }
            }

            // The set is shared by both repairs and the board is read first, so when an id is
            // saved both on the board and in the tray, the board entry keeps it and the tray entry
            // is dropped.
            Set<Integer> seen = new HashSet<>();
            JSONArray board = repair(boardData, piecesById, seen, width, height, rotationEnabled);
            // A width of -1 tells repair() that tray entries carry no board position to clamp.
            JSONArray inventory = repair(inventoryData, piecesById, seen, -1, -1, rotationEnabled);
            if (board == null || inventory == null) {
                return false;
            }

            // A piece counts as saved only when every one of its ids was seen. Otherwise its
            // current toJson() is appended to the tray copy, even if some of its ids already
            // appeared in a dropped entry.
            for (PuzzlePiece piece : pieces) {
                if (!seen.containsAll(piece.getIdList())) {
                    AppLog.logInfo("SavedStateValidator", "missing piece added to the tray: " + piece.getIds());
                    inventory.put(piece.toJson());
                }
            }

            // The results are assigned only after both repairs and the top-up succeeded, so any
            // early return keeps them null.
            boardResult.array = board;
            inventoryResult.array = inventory;
            return true;
        } catch (Exception ex) {
            AppLog.logException(ex);
            return false;
        }
    }

    public Result getInventoryResult() {
        return inventoryResult;
    }

    public Result getBoardResult() {
        return boardResult;
    }

    /**
     * The repaired copy of one array, or null when an entry names an unknown id. A width below 0
     * means the entries are not on the board, so their positions are not checked.
     */
    private JSONArray repair(JSONArray data, Map<Integer, PuzzlePiece> piecesById, Set<Integer> seen, int width, int height, boolean rotationEnabled) throws Exception {
        // A null array yields an empty copy rather than null, so a game with no saved tray still
        // gets its missing pieces appended by check().
        JSONArray result = new JSONArray();
        if (data == null) {
            return result;
        }
        for (int i = 0; i < data.length(); i++) {
            // Re-parsing the entry's text yields a separate JSONObject, so the angle and position
            // edits below never touch the caller's arrays.
            JSONObject entry = new JSONObject(data.getJSONObject(i).toString());
            String ids = entry.getString("ids");

            Set<Integer> entryIds = new HashSet<>();
            Rect union = null;
            int pieceAngle = 0;
            // An entry for a joined group lists its ids separated by "|"; for example "3|4" is
            // checked as id 3 and id 4.
            for (String part : ids.split("\\|")) {
                PuzzlePiece piece = null;
                try {
                    // A part that is not a number stays null and is handled exactly like an id the
                    // cut does not know.
                    piece = piecesById.get(Integer.parseInt(part.trim()));
                } catch (NumberFormatException ex) {
                    // an id that is not a number matches no piece
                }
                if (piece == null) {
                    AppLog.logInfo("SavedStateValidator", "unknown piece id '" + part + "' in " + ids);
                    // One unknown id rejects the whole array, because the saved state then belongs
                    // to a different cut.
                    return null;
                }
                entryIds.add(Integer.parseInt(part.trim()));
                // Only the angle of the last listed piece is kept; it is compared with the saved
                // angle further down.
                pieceAngle = piece.getAngle();
                if (union == null) {
                    // The union grows over the correct rects of all listed pieces; for example
                    // (0,0,100,100) and (100,0,200,100) give a 200x100 area.
                    union = new Rect(piece.getOriginRect());
                } else {
                    union.union(piece.getOriginRect());
                }
            }

            // One already-seen id drops the entire entry, and none of its ids are added to seen,
            // so its other pieces can later come back through the missing-piece top-up.
            boolean duplicate = false;
            for (Integer id : entryIds) {
                duplicate |= seen.contains(id);
            }
            if (duplicate) {
                AppLog.logInfo("SavedStateValidator", "duplicated piece dropped: " + ids);
                continue;
            }
            seen.addAll(entryIds);

            // An entry with no angle counts as unturned; with rotation off, a stored turn is reset
            // in the copy as well.
            int angle = entry.optInt("angle", 0);
            if (!rotationEnabled && angle != 0) {
                angle = 0;
                entry.put("angle", 0);
            }

            if (width >= 0) {
                // The entry's size: its pieces' correct area, turned by the entry's angle.
                int w = union.width();
                int h = union.height();
                // Width and height swap when the saved angle and the piece angle differ by an odd
                // multiple of 90. For example, 90 against 0 turns 200x100 into 100x200. Java's %
                // keeps the sign, so -90 also swaps.
                if ((angle - pieceAngle) % 180 != 0) {
                    w = union.height();
                    h = union.width();
                }
                int left = entry.optInt("left", 0);
                int top = entry.optInt("top", 0);
                // Clamping keeps the entry fully on the board; for example, with a width of 1000
                // and w of 200, left 900 becomes 800 and left -20 becomes 0. When w is larger than
                // the board, the lower bound wins and left is pinned at 0.
                int fixedLeft = Math.max(0, Math.min(left, width - w));
                int fixedTop = Math.max(0, Math.min(top, height - h));
                if (fixedLeft != left || fixedTop != top) {
                    AppLog.logInfo("SavedStateValidator", "piece moved back onto the board: " + ids);
                    entry.put("left", fixedLeft);
                    entry.put("top", fixedTop);
                }
            }
            result.put(entry);
        }
        return result;
    }

    /**
     * This only checks shape: each entry must be a JSON object whose "ids" is non-empty; whether
     * those ids exist is checked later by repair().
     */
    private static boolean isReadable(JSONArray data) {
        if (data == null) {
            return true;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject entry = data.optJSONObject(i);
            if (entry == null || entry.optString("ids", "").length() == 0) {
                return false;
            }
        }
        return true;
    }
}
