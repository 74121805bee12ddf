/*
 * Holds one puzzle entry and converts it to and from JSON; fromJson and toJson round-trip every
 * field. create builds a history entry from the launch JSON plus the game's state, and the store
 * matches entries by getKey. The key combines the puzzle id, the cut actually played and the
 * rotation flag, so the same puzzle played with another cut or with rotation on is a separate
 * entry.
 */
package history;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppLog;

/**
 * One puzzle of the catalogue, or a puzzle in progress with its progress. Its JSON is the
 * catalogue entry and the game's "puzzleItem" launch extra: id, title, image and cut (asset
 * paths), artist, description, mystery, genAI, coinAward, starAward; a history entry adds
 * rotating, puzzleCut (the cut file the game was played with), progress and inProgress.
 */
public class PuzzleHistoryItem {
    private String id;
    private String title;
    private String image;
    private String cut;
    private String artist;
    private String description;
    private boolean mystery;
    /**
     * -1 marks a missing "genAI" value; fromJson uses the same default.
     */
    private int genAIFlag = -1;
    private int coinAward;
    private int starAward;
    private boolean rotating;
    /**
     * Cut file the game used. It defaults to cut, so catalogue entries also get a usable key.
     */
    private String puzzleCut;
    private int progress;
    private boolean inProgress;

    /**
     * Reads an item; fields that are missing keep their defaults (genAI -1). Null gives null.
     */
    public static PuzzleHistoryItem fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        PuzzleHistoryItem item = new PuzzleHistoryItem();
        item.id = json.optString("id", "");
        item.title = json.optString("title", "");
        item.image = json.optString("image", "");
        item.cut = json.optString("cut", "");
        // artist and description stay null when absent or JSON null, unlike the other strings,
        // which fall back to empty. toJson then leaves these keys out, so a round trip keeps the
        // difference.
        item.artist = json.has("artist") && !json.isNull("artist") ? json.optString("artist") : null;
        item.description = json.has("description") && !json.isNull("description") ? json.optString("description") : null;
        item.mystery = json.optBoolean("mystery", false);
        item.genAIFlag = json.optInt("genAI", -1);
        item.coinAward = json.optInt("coinAward", 0);
        item.starAward = json.optInt("starAward", 0);
        item.rotating = json.optBoolean("rotating", false);
        // A missing puzzleCut falls back to this item's cut, read just above, so a catalogue
        // entry's key uses its own cut file.
        item.puzzleCut = json.optString("puzzleCut", item.cut);
        item.progress = json.optInt("progress", 0);
        item.inProgress = json.optBoolean("inProgress", false);
        return item;
    }

    /**
     * The history entry of a game: the launch item JSON with the game's rotation flag, cut file
     * and progress (percent). inProgress is true for a game left unfinished. Null when the JSON
     * cannot be read or has no id.
     */
    public static PuzzleHistoryItem create(String puzzleItemJson, boolean inProgress, boolean rotating, String puzzleCut, int progress) {
        try {
            PuzzleHistoryItem item = fromJson(new JSONObject(puzzleItemJson));
            // Without an id there is nothing to key the entry on, so no entry is made.
            if (item == null || item.id.length() == 0) {
                return null;
            }
            item.inProgress = inProgress;
            item.rotating = rotating;
            // A null cut from the game falls back to the catalogue cut rather than leaving the
            // key's cut name empty.
            item.puzzleCut = puzzleCut != null ? puzzleCut : item.cut;
            item.progress = progress;
            return item;
        } catch (Exception ex) {
            AppLog.logException(ex);
            return null;
        }
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("title", title);
            json.put("image", image);
            json.put("cut", cut);
            if (artist != null) {
                json.put("artist", artist);
            }
            if (description != null) {
                json.put("description", description);
            }
            json.put("mystery", mystery);
            json.put("genAI", genAIFlag);
            json.put("coinAward", coinAward);
            json.put("starAward", starAward);
            json.put("rotating", rotating);
            json.put("puzzleCut", puzzleCut);
            json.put("progress", progress);
            json.put("inProgress", inProgress);
        } catch (JSONException ex) {
            AppLog.logException(ex);
        }
        return json;
    }

    /**
     * What identifies a game in the store: puzzle id, the cut file's name and the rotation flag.
     * The file name alone is used, so the catalogue's asset path and its copy in the files dir
     * name the same cut.
     */
    static String key(String puzzleId, String puzzleCut, boolean rotating) {
        // Only the last path segment counts. E.g. id "p1", cut "cuts/c48.json" and rotation on
        // give "p1_c48.json_r".
        String cutName = puzzleCut != null ? new File(puzzleCut).getName() : "";
        // A null cut gives "p1_" (or "p1__r"), so there is still one key per puzzle and rotation
        // flag.
        return puzzleId + "_" + cutName + (rotating ? "_r" : "");
    }

    String getKey() {
        return key(id, puzzleCut, rotating);
    }

    /**
     * Leaves the key fields untouched, so the item still matches the same store entry.
     */
    void setProgress(int progress, boolean inProgress) {
        this.progress = progress;
        this.inProgress = inProgress;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The image's asset path.
     */
    public String getImage() {
        return image;
    }

    /**
     * The cut file's asset path.
     */
    public String getCut() {
        return cut;
    }

    public boolean isMystery() {
        return mystery;
    }

    public String getArtist() {
        return artist;
    }

    public String getDescription() {
        return description;
    }

    public int getGenAIFlag() {
        return genAIFlag;
    }

    public int getCoinAward() {
        return coinAward;
    }

    public int getStarAward() {
        return starAward;
    }

    public boolean isRotating() {
        return rotating;
    }

    /**
     * Percent done, 0 when not started.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * True for a game left unfinished; false for a catalogue entry or a finished game.
     */
    public boolean isInProgress() {
        return inProgress;
    }
}
