/*
 * Guards both game screens against launches without a puzzle. onCreate checks the intent's three
 * extras through hasPuzzle and records the result; when it fails, it starts PuzzleListActivity and
 * finishes. Subclasses read canStart() after super.onCreate to decide whether to build anything.
 */
package base;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;

import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import util.AppLog;

/**
 * The base of both game screens. A game is launched with the puzzle's extras "puzzleUUID",
 * "metaDataPath" and "puzzleImagePath"; without them onCreate sends the player to the home
 * screen and finishes the activity, and canStart() is false, so the screen builds nothing.
 */
public class BaseGameActivity extends FragmentActivity {
    /**
     * All three must be present and non-empty; the order only decides which missing key ends the
     * check first.
     */
    private static final String[] PUZZLE_EXTRAS = {"puzzleUUID", "metaDataPath", "puzzleImagePath"};

    private boolean startable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the redirect, so canStart() answers correctly as soon as super.onCreate
        // returns.
        startable = hasPuzzle(getIntent());
        if (!startable) {
            AppLog.logInfo("BaseGameActivity", "no puzzle in the launch intent, going home");
            startActivity(new Intent(this, PuzzleListActivity.class));
            finish();
        }
    }

    /**
     * False when onCreate finished the activity because its launch intent carries no puzzle.
     */
    protected boolean canStart() {
        return startable;
    }

    /**
     * What the options menu and the dialogs size and place themselves by.
     */
    protected DisplayMetrics getHostContext() {
        // Read from the resources on each call, so it gives the metrics at the time of the call.
        return getResources().getDisplayMetrics();
    }

    /**
     * True when every puzzle extra is a non-empty string.
     */
    private static boolean hasPuzzle(Intent intent) {
        try {
            Bundle extras = intent != null ? intent.getExtras() : null;
            if (extras == null) {
                return false;
            }
            for (String key : PUZZLE_EXTRAS) {
                String value = extras.getString(key);
                // Example: a UUID and an image path with an empty metaDataPath returns false.
                if (value == null || value.isEmpty()) {
                    return false;
                }
            }
            return true;
        } catch (Exception ex) {
            // An unreadable bundle counts as no puzzle, so the screen is sent home instead of
            // building.
            AppLog.logException(ex);
            return false;
        }
    }
}
