/*
 * Gives each dialog test a fresh FragmentActivity and listener log, since JUnit creates a new test
 * instance for every test method. It also provides helpers that run queued main-looper work, so
 * asserts see its effects.
 */
package dialogs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** An activity to show dialogs on, a record of listener calls, and a click helper. */
abstract class DialogTestBase {
    final Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    final List<String> calls = new ArrayList<>();

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles after the click, so work the dialog posts to the main looper has run before the caller
     * asserts.
     */
    static void click(GameDialog d, int id) {
        View view = d.dialog.findViewById(id);
        view.performClick();
        idle();
    }
}
