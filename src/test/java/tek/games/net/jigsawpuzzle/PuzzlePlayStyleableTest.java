/*
 * Reads the puzzle_play styleable from a plain activity's theme and expects the tray-bottom
 * padding to resolve to 20 px, not its 50 px fallback.
 */
package tek.games.net.jigsawpuzzle;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.TypedArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PuzzlePlayStyleableTest {

    /** The game reads the tray-bottom padding from the activity's theme as a dimension, 50 px when unset. */
    @Test
    public void themeGivesTheTrayBottomPadding() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TypedArray values = activity.getTheme().obtainStyledAttributes(R.styleable.puzzle_play);
        // Expecting 20 rather than the 50 default proves the theme supplies the attribute; if it
        // stopped doing so this would read 50 and fail.
        assertEquals(20f, values.getDimension(R.styleable.puzzle_play_playTrayPaddingBottom, 50.0F), 0f);
        // The TypedArray is handed back once its value has been read.
        values.recycle();
    }
}
