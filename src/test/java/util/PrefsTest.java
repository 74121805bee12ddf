/*
 * Checks that Prefs keeps string values in memory and parses them on typed reads. Typed reads
 * return the default for missing or unparsable text. Values reach the game_prefs SharedPreferences
 * only on commit, and needsSave reports whether writes are pending.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    @Test
    public void stringsAreReadBackTypedAndStoredOnCommit() {
        Context context = RuntimeEnvironment.getApplication();
        Prefs prefs = Prefs.getInstance(context);
        assertFalse(Prefs.needsSave());

        prefs.putString("flag", "true");
        prefs.putString("count", "100");
        // 5000000000 is larger than an int can hold, so it is read back with getLong.
        prefs.putString("total", "5000000000");
        prefs.putString("broken", "x1");
        assertTrue(Prefs.needsSave());
        assertTrue(prefs.getBoolean("flag", false));
        assertEquals(100, prefs.getInt("count", 0));
        assertEquals(5000000000L, prefs.getLong("total", 0L));
        // "x1" does not parse as an int, so the default 7 comes back.
        assertEquals(7, prefs.getInt("broken", 7));
        assertTrue(prefs.getBoolean("missing", true));

        SharedPreferences stored = context.getSharedPreferences("game_prefs", Context.MODE_PRIVATE);
        // Before commit nothing has reached SharedPreferences.
        assertNull(stored.getString("count", null));
        prefs.commit();
        assertFalse(Prefs.needsSave());
        assertEquals("100", stored.getString("count", null));
        // After commit, getInstance still gives data that reads 100.
        assertEquals(100, Prefs.getInstance(context).getInt("count", 0));
    }
}
