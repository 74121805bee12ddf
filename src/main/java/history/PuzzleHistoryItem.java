package history;

import org.json.JSONObject;

// SKELETON (issue B fills it): one puzzle of the catalogue, or a puzzle in progress with its
// progress. Its JSON is the catalogue entry and the game's "puzzleItem" launch extra.
public class PuzzleHistoryItem {

    public static PuzzleHistoryItem fromJson(JSONObject json) {
        return new PuzzleHistoryItem();
    }

    public static PuzzleHistoryItem create(String puzzleItemJson, boolean b, boolean rotating, String puzzleCut, int progress) {
        return null;
    }

    public boolean isMystery() {
        return false;
    }

    public String getArtist() {
        return null;
    }

    public String getDescription() {
        return null;
    }

    public int getGenAIFlag() {
        return -1;
    }
}
