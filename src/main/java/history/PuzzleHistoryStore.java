/*
 * Keeps game history and saved pieces as JSON files in the app's files dir. Every method that
 * touches files is synchronized on the single instance. Each update reads items.json, changes the
 * list in memory and writes it back whole through writeText's temp-and-rename, so readers never
 * see a partial list. Entries are found by PuzzleHistoryItem.key, and piece files are named from
 * the same key, so an item and its pieces stay paired. The catalogue asset is parsed once, then
 * merged with the history on each call.
 */
package history;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import util.AppLog;

/**
 * Everything that outlives the game screen, as files under files/history: the history items
 * (items.json, most recent first) and the board's and the tray's saved pieces
 * (PuzzlePiece.toJson() arrays), one file per kind ("board" or "tray"), puzzle id, cut and
 * rotation flag. Also reads the catalogue (assets/puzzles.json). Safe to call from worker
 * threads. Nothing here is bought: isAdFree() and isSubscribed() answer unpaid.
 */
public class PuzzleHistoryStore {
    public static final String KIND_BOARD = "board";
    public static final String KIND_TRAY = "tray";
    private static final String CATALOGUE_ASSET = "puzzles.json";
    private static PuzzleHistoryStore instance;

    private final Context appContext;
    private final File dir;
    /**
     * Parsed lazily by getCatalogue and kept for the instance's lifetime.
     */
    private JSONArray catalogue;

    private PuzzleHistoryStore(Context appContext) {
        this.appContext = appContext;
        this.dir = new File(appContext.getFilesDir(), "history");
    }

    /**
     * One instance per application; a new application (as after a restart) gets a new one.
     */
    public static synchronized PuzzleHistoryStore getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Replaced when a different application context asks, so an instance never keeps an old
        // context.
        if (instance == null || instance.appContext != appContext) {
            instance = new PuzzleHistoryStore(appContext);
        }
        return instance;
    }

    /**
     * This build has no subscription features (no billing).
     */
    public static boolean isPremiumEnabled() {
        return false;
    }

    public boolean isAdFree() {
        return false;
    }

    public boolean isSubscribed() {
        return false;
    }

    /**
     * Stores the item of a game. deleteExisting drops an earlier entry of the same game and puts
     * the item first, as the most recent; otherwise an earlier entry is updated where it stands
     * (a new game still goes first).
     */
    public synchronized void saveHistoryItem(PuzzleHistoryItem item, boolean deleteExisting) {
        if (item == null) {
            return;
        }
        ArrayList<PuzzleHistoryItem> items = readItems();
        // Matched by key, so the same puzzle with another cut or rotation flag is a separate
        // entry.
        int index = indexOf(items, item.getKey());
        if (index >= 0 && !deleteExisting) {
            items.set(index, item);
        } else {
            if (index >= 0) {
                items.remove(index);
            }
            // Index 0 is the most recent entry.
            items.add(0, item);
        }
        writeItems(items);
    }

    /**
     * True when a game of this puzzle, cut and rotation flag was left unfinished.
     */
    public synchronized boolean hasSavedHistory(String puzzleId, String puzzleCut, boolean rotating) {
        ArrayList<PuzzleHistoryItem> items = readItems();
        int index = indexOf(items, PuzzleHistoryItem.key(puzzleId, puzzleCut, rotating));
        // A finished game still has an entry but answers false.
        return index >= 0 && items.get(index).isInProgress();
    }

    /**
     * Calls back at once with an ArrayList of at most limit PuzzleHistoryItems to play next:
     * games in progress, most recent first, then the catalogue puzzles that have no history
     * entry; puzzleId itself is left out.
     */
    public void fetchRecent(String puzzleId, int limit, ResultCallback callback) {
        ArrayList<PuzzleHistoryItem> result = new ArrayList<>();
        // File reading happens under the lock. The callback runs after it is released, so slow
        // work in it does not block other store calls.
        synchronized (this) {
            ArrayList<String> seenIds = new ArrayList<>();
            for (PuzzleHistoryItem item : readItems()) {
                // Every history id counts as seen, finished games included, so a puzzle already
                // played is not offered again from the catalogue.
                seenIds.add(item.getId());
                // Games in progress fill the list first. E.g. limit 3 with two games in progress
                // leaves one slot for the catalogue.
                if (item.isInProgress() && !item.getId().equals(puzzleId) && result.size() < limit) {
                    result.add(item);
                }
            }
            // getCatalogue takes this same lock again, which Java monitors allow. Its in-progress
            // items already have their ids in seenIds, so they are skipped here.
            for (PuzzleHistoryItem item : getCatalogue()) {
                if (!seenIds.contains(item.getId()) && !item.getId().equals(puzzleId) && result.size() < limit) {
                    result.add(item);
                }
            }
        }
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * The puzzles of assets/puzzles.json in their order; each shows the progress of its most
     * recent game in progress, if any.
     */
    public synchronized ArrayList<PuzzleHistoryItem> getCatalogue() {
        ArrayList<PuzzleHistoryItem> result = new ArrayList<>();
        try {
            if (catalogue == null) {
                // The asset is read only once. If reading fails, catalogue stays null, the next
                // call tries again, and this call returns an empty list.
                catalogue = new JSONArray(AppLog.readText(appContext.getAssets().open(CATALOGUE_ASSET)));
            }
            ArrayList<PuzzleHistoryItem> history = readItems();
            for (int i = 0; i < catalogue.length(); i++) {
                PuzzleHistoryItem item = PuzzleHistoryItem.fromJson(catalogue.optJSONObject(i));
                if (item == null || item.getId().length() == 0) {
                    continue;
                }
                // history is most recent first, so the first in-progress match is the latest game.
                for (PuzzleHistoryItem game : history) {
                    if (game.isInProgress() && game.getId().equals(item.getId())) {
                        item.setProgress(game.getProgress(), true);
                        break;
                    }
                }
                result.add(item);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
        return result;
    }

    /**
     * Removes the saved board and tray pieces of the game and, unless saveOnly, its history item.
     * Both game screens pass false as the fourth argument, which is not used.
     */
    public synchronized void deleteHistory(String puzzleId, String puzzleCut, boolean rotating, boolean unused, boolean saveOnly) {
        String key = PuzzleHistoryItem.key(puzzleId, puzzleCut, rotating);
        // File.delete returns false when no file exists; the result is ignored either way.
        pieceFile(KIND_BOARD, key).delete();
        pieceFile(KIND_TRAY, key).delete();
        if (!saveOnly) {
            ArrayList<PuzzleHistoryItem> items = readItems();
            int index = indexOf(items, key);
            if (index >= 0) {
                items.remove(index);
                writeItems(items);
            }
        }
    }

    /**
     * The saved pieces of the board or the tray, or null when none are saved.
     */
    public synchronized JSONArray loadPieceState(String kind, String puzzleId, String puzzleCut, boolean rotating) {
        File file = pieceFile(kind, PuzzleHistoryItem.key(puzzleId, puzzleCut, rotating));
        // No file gives null, the same as a file that fails to parse.
        if (!file.isFile()) {
            return null;
        }
        try {
            return new JSONArray(AppLog.readText(new FileInputStream(file)));
        } catch (Exception ex) {
            AppLog.logException(ex);
            return null;
        }
    }

    /**
     * Stores the pieces; null or an empty array removes the saved state.
     */
    public synchronized void savePieceState(String kind, String puzzleId, String puzzleCut, boolean rotating, JSONArray pieces) {
        File file = pieceFile(kind, PuzzleHistoryItem.key(puzzleId, puzzleCut, rotating));
        // An empty array counts as no state, so a later load returns null rather than an empty
        // array.
        if (pieces == null || pieces.length() == 0) {
            file.delete();
        } else {
            writeText(file, pieces.toString());
        }
    }

    private File pieceFile(String kind, String key) {
        // Characters other than letters, digits, dot, underscore and hyphen become '_'. E.g. key
        // "p 1_c.json_r" with kind board gives "p_1_c.json_r.board.json".
        return new File(dir, key.replaceAll("[^A-Za-z0-9._-]", "_") + "." + kind + ".json");
    }

    private static int indexOf(ArrayList<PuzzleHistoryItem> items, String key) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A missing or unparseable items.json gives an empty list, and array elements that are not
     * objects are skipped.
     */
    private ArrayList<PuzzleHistoryItem> readItems() {
        ArrayList<PuzzleHistoryItem> items = new ArrayList<>();
        File file = new File(dir, "items.json");
        if (file.isFile()) {
            try {
                JSONArray array = new JSONArray(AppLog.readText(new FileInputStream(file)));
                for (int i = 0; i < array.length(); i++) {
                    PuzzleHistoryItem item = PuzzleHistoryItem.fromJson(array.optJSONObject(i));
                    if (item != null) {
                        items.add(item);
                    }
                }
            } catch (Exception ex) {
                AppLog.logException(ex);
            }
        }
        return items;
    }

    private void writeItems(ArrayList<PuzzleHistoryItem> items) {
        JSONArray array = new JSONArray();
        for (PuzzleHistoryItem item : items) {
            array.put(item.toJson());
        }
        writeText(new File(dir, "items.json"), array.toString());
    }

    /**
     * Writes a temporary file first and renames it, so a crash never leaves half a file.
     */
    private void writeText(File file, String text) {
        try {
            // Creates files/history on the first write; the readers treat a missing dir as no
            // data.
            dir.mkdirs();
            File temp = new File(dir, file.getName() + ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            // If the rename fails, the previous file is left as it was and only a log line is
            // written.
            if (!temp.renameTo(file)) {
                AppLog.logInfo("PuzzleHistoryStore", "could not write " + file.getName());
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }
}
