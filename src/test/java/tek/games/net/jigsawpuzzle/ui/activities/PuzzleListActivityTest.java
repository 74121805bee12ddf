/*
 * Checks the home list against saved progress. A first activity instance serves only as a Context
 * to reach the store and seed a history entry for the second catalogue puzzle. A fully set-up
 * instance then draws the rows. A tap on that row must start the game with the puzzle's id and
 * JSON, existing cut and image files, the history flag and a 100-coin award.
 */
package tek.games.net.jigsawpuzzle.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import history.PuzzleHistoryItem;
import history.PuzzleHistoryStore;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class PuzzleListActivityTest {

    @Test
    public void homeListsProgressAndOpensTheTappedPuzzle() throws Exception {
        // Built but not set up: only its Context is needed to reach the store, so the list is
        // drawn later from data seeded first.
        PuzzleListActivity home = Robolectric.buildActivity(PuzzleListActivity.class).get();
        PuzzleHistoryStore store = PuzzleHistoryStore.getInstance(home);
        PuzzleHistoryItem harbour = store.getCatalogue().get(1);
        // Seeds history before the set-up activity reads it, so catalogue entry 1 carries 40,
        // which its row later shows as "40% done".
        store.saveHistoryItem(PuzzleHistoryItem.create(harbour.toJson().toString(), true, false, "puzzles/harbour_cut.json", 40), false);
        home = Robolectric.buildActivity(PuzzleListActivity.class).setup().get();
        // Runs queued main-looper work so the rows exist before their children are counted.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = home.findViewById(R.id.puzzleList);
        assertEquals(2, list.getChildCount());
        assertEquals("New", ((TextView) list.getChildAt(0).findViewById(R.id.txtPuzzleProgress)).getText().toString());
        assertEquals("40% done", ((TextView) list.getChildAt(1).findViewById(R.id.txtPuzzleProgress)).getText().toString());

        // Position and id 1 pick the seeded row; the started intent is read from the shadow, since
        // nothing is really launched.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent game = shadowOf(home).getNextStartedActivity();
        assertEquals(PuzzlePlayNewActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("harbour", game.getStringExtra("puzzleUUID"));
        assertEquals("harbour", new JSONObject(game.getStringExtra("puzzleItem")).getString("id"));
        assertTrue(new File(game.getStringExtra("metaDataPath")).isFile());
        assertTrue(new File(game.getStringExtra("puzzleImagePath")).isFile());
        assertTrue(game.getBooleanExtra("fromHistory", false));
        assertEquals(100, game.getIntExtra("puzzleCoinAward", 0));
    }
}
