package history;

import android.content.Context;

import org.json.JSONArray;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

// SKELETON (issue B fills it). Contract for the board and the tray (issue D): their saved piece
// arrays (PuzzlePiece.toJson() objects) go through loadPieceState/savePieceState, kind "board" or
// "tray", keyed by puzzle id, cut and rotation flag; deleteHistory removes both.
public class PuzzleHistoryStore {

    public static PuzzleHistoryStore getInstance(Context context) {
        return new PuzzleHistoryStore();
    }

    public static boolean isPremiumEnabled() {
        return false;
    }

    public boolean isAdFree() {
        return false;
    }

    public boolean isSubscribed() {
        return false;
    }

    public void saveHistoryItem(PuzzleHistoryItem item, boolean deleteExisting) {
    }

    public boolean hasSavedHistory(String puzzleId, String puzzleCut, boolean rotating) {
        return false;
    }

    public void fetchRecent(String puzzleId, int limit, ResultCallback callback) {
    }

    public void deleteHistory(String puzzleId, String puzzleCut, boolean rotating, boolean b, boolean saveOnly) {
    }

    /**
     * The saved pieces of the board or the tray, or null when none are saved.
     */
    public JSONArray loadPieceState(String kind, String puzzleId, String puzzleCut, boolean rotating) {
        return null;
    }

    /**
     * Stores the pieces; null or an empty array removes the saved state.
     */
    public void savePieceState(String kind, String puzzleId, String puzzleCut, boolean rotating, JSONArray pieces) {
    }
}
