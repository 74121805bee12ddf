package res;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.TypedArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PuzzleStyleablesTest {

    /** The game reads index 21 from the activity's theme as a dimension, 50 px when unset. */
    @Test
    public void themeGivesTheTrayBottomPaddingAtIndex21() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TypedArray values = activity.getTheme().obtainStyledAttributes(PuzzleStyleables.puzzle_play);
        assertEquals(20f, values.getDimension(21, 50.0F), 0f);
        values.recycle();
    }
}
