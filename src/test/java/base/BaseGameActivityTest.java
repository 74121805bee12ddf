/*
 * Checks that a game activity launched without a complete puzzle refuses to start, finishes itself
 * and sends the player to the puzzle list. GameActivity is a minimal BaseGameActivity that records
 * what canStart answered. Each launch runs the activity through setup, so onCreate has already run
 * when the asserts read the result.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;

@RunWith(RobolectricTestRunner.class)
public class BaseGameActivityTest {

    public static class GameActivity extends BaseGameActivity {
        boolean started;

        @Override
        protected void onCreate(android.os.Bundle bundle) {
            super.onCreate(bundle);
            // canStart is read after super.onCreate, so it sees the activity as the base class has
            // set it up.
            started = canStart();
        }
    }

    private static GameActivity launch(Intent intent) {
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    private static Intent puzzleIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                .putExtra("puzzleUUID", "p1")
                .putExtra("metaDataPath", "/files/p1.json")
                .putExtra("puzzleImagePath", "/files/p1.png");
    }

    @Test
    public void launchWithoutPuzzleFinishes() {
        GameActivity bare = launch(new Intent(RuntimeEnvironment.getApplication(), GameActivity.class));
        assertFalse(bare.started);
        assertTrue(bare.isFinishing());
        assertEquals(PuzzleListActivity.class.getName(), shadowOf(bare).getNextStartedActivity().getComponent().getClassName());

        // All three extras are present but metaDataPath is empty, which must fail just like a
        // launch with no extras at all.
        GameActivity emptyCut = launch(puzzleIntent().putExtra("metaDataPath", ""));
        assertFalse(emptyCut.started);
        assertTrue(emptyCut.isFinishing());
    }
}
