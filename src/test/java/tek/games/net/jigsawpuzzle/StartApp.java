/*
 * Launches the app's launcher activity under Robolectric, screenshots the home screen, taps the
 * first puzzle in its list and starts the activity that tap requested. It waits for the game board
 * to become visible, then saves one screenshot right after loading and another after three more
 * virtual seconds. Both tests share open, which differs only in the configured screen qualifiers
 * and the file-name suffix. Both activities are torn down at the end so the next run starts clean.
 */
package tek.games.net.jigsawpuzzle;

import static org.robolectric.Shadows.shadowOf;
import static tek.games.net.jigsawpuzzle.TestViews.idle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test: starts the app the way the launcher would, in landscape and then in portrait. Each
 * time it opens the home screen, taps the first puzzle, lets the game load it (landscape: tray on
 * the right; portrait: tray at the bottom) and saves screenshots to target/screens. Its name
 * matches none of surefire's patterns; run it with mvn -B -ntp test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartApp {
    @Test
    public void start() throws Exception {
        open("");
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp-port")
    public void startPortrait() throws Exception {
        open("-port");
    }

    /** Opens the first puzzle from the home screen; suffix tells the screenshots apart. */
    private void open(String suffix) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Asks the package manager for the launcher activity instead of naming a class, so the run
        // follows whatever the manifest declares.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        if (info == null) {
            throw new AssertionError("no launcher activity in the manifest");
        }
        // Setting the resolved class name gives the intent a component, which activityClass needs
        // in order to load the class.
        launch.setClassName(context, info.activityInfo.name);

        // setup drives the activity through create, start, resume and visible, so its views exist
        // before the screenshot.
        ActivityController<? extends Activity> home = Robolectric.buildActivity(activityClass(launch), launch).setup();
        idle(500);
        System.out.println("saved " + Screenshots.save(home.get(), "home" + suffix));

        ListView list = home.get().findViewById(R.id.puzzleList);
        // Simulates tapping row 0; the list must already hold children, which the idle above lets
        // the adapter provide.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Robolectric records the started intent without launching it, so the game activity is
        // built by hand from that intent.
        Intent game = shadowOf(home.get()).getNextStartedActivity();
        ActivityController<? extends Activity> play = Robolectric.buildActivity(activityClass(game), game).setup();
        View board = play.get().findViewById(R.id.mainLayout);
        // The board can appear only after work off the main looper, so each round idles 50 ms of
        // virtual time and sleeps 10 ms of real time; after 200 rounds it moves on even if the
        // board never showed.
        for (int i = 0; i < 200 && (board == null || board.getVisibility() != View.VISIBLE); i++) {
            idle(50);
            Thread.sleep(10);
            board = play.get().findViewById(R.id.mainLayout);
        }
        idle(300);
        System.out.println("started " + game.getComponent().flattenToShortString() + " with " + game.getStringExtra("puzzleUUID"));
        System.out.println("saved " + Screenshots.save(play.get(), "game" + suffix + "-loaded"));
        // Three virtual seconds let pending animations finish before the final screenshot.
        idle(3000);
        System.out.println("saved " + Screenshots.save(play.get(), "game" + suffix));
        // The game is torn down before the home screen, mirroring the order of the back stack.
        play.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // Loads the activity class named by the intent's component; it throws if the intent has
        // none.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }
}
