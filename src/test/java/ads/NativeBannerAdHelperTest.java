/*
 * Drives the native banner ad helper on a bare Robolectric activity, with a FrameLayout as the
 * container it fills. Each test queues an ad through AdLoader.deliverNext before the helper
 * starts, then advances the main looper with idle. It reads the helper's scheduling decisions back
 * from the "NativeBannerAd" log tag, and log clears that tag after each read. Start, pause, resume
 * and stop are called in the order a host screen would call them. Every helper is stopped before
 * the test ends, so no refresh stays scheduled.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;

@RunWith(RobolectricTestRunner.class)
public class NativeBannerAdHelperTest {
    private Activity activity;
    private FrameLayout container;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The helper adds its ad view as child 0 of this container, and an empty container means
        // no ad is shown.
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    /** What the helper logged since the last call, a line per message. */
    static String log() {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeBannerAd")) {
            text.append(item.msg).append('\n');
        }
        ShadowLog.clear();
        return text.toString();
    }

    /**
     * Advances the main looper's clock by one second and runs every task due in that time. That is
     * enough for a load to finish, but far short of the 25 and 60 second refreshes.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The ad is queued before the helper is built, so the request that start issues receives it.
     * The 150 passed to start is the height the tests later read from native_ad_unit.
     */
    private NativeBannerAdHelper show(NativeAd ad, TrayPosition position) {
        AdLoader.deliverNext(ad);
        NativeBannerAdHelper helper = new NativeBannerAdHelper(activity, position, new AdRequest.Builder().build());
        helper.start(container, "unit", 150, null);
        idle();
        return helper;
    }

    /**
     * Looks the view up in the whole container, so it always reads whichever ad view is current.
     */
    private String text(int id) {
        return ((TextView) container.findViewById(id)).getText().toString();
    }

    @Test
    public void loadedAdFillsTheViewAndRefreshesAfterAMinute() {
        Bitmap red = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        red.eraseColor(0xFFE53935);
        NativeAd ad = new NativeAd("Head", "Body", "Install", "$1", null, "Store", 4.5,
                new BitmapDrawable(activity.getResources(), red));
        NativeBannerAdHelper helper = show(ad, TrayPosition.BOTTOM);

        NativeAdView adView = (NativeAdView) container.getChildAt(0);
        // The height passed to start becomes the ad unit's layout height.
        assertEquals(150, adView.findViewById(R.id.native_ad_unit).getLayoutParams().height);
        assertEquals("Head", text(R.id.ad_headline));
        assertEquals("Body", text(R.id.ad_body));
        assertEquals("Install", text(R.id.ad_call_to_action));
        assertEquals(4.5f, ((RatingBar) adView.findViewById(R.id.ad_stars)).getRating(), 0.01f);
        assertEquals("Store", text(R.id.ad_advertiser));
        assertEquals("$1", text(R.id.ad_price));
        // With a details line and a rating both present, the flipper is expected to be cycling
        // between them.
        assertTrue(((ViewFlipper) adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper)).isFlipping());
        // The cast relies on the button having a plain colour background. With an icon supplied,
        // that colour must differ from defaultAdButtonColor.
        int button = ((ColorDrawable) adView.findViewById(R.id.ad_call_to_action).getBackground()).getColor();
        assertNotEquals(activity.getColor(R.color.defaultAdButtonColor), button);
        // A filled ad schedules its next refresh 60 seconds out.
        assertTrue(log().contains("refresh in 60 seconds"));
        // Each case stops its helper before the next one is shown, so two helpers never schedule
        // at once.
        helper.stop();

        // Without advertiser or store the price is the details line; blank text counts as none.
        helper = show(new NativeAd("H", null, "Go", "$2", null, null, null, null), TrayPosition.LEFT);
        assertEquals("$2", text(R.id.ad_advertiser));
        assertEquals(View.GONE, container.findViewById(R.id.ad_price).getVisibility());
        // With no rating and no icon, both of their views are hidden.
        assertEquals(View.GONE, container.findViewById(R.id.ad_stars).getVisibility());
        assertEquals(View.GONE, container.findViewById(R.id.ad_app_icon).getVisibility());
        helper.stop();

        // A price and advertiser of a single space count as blank, and a rating of 0.0 counts as
        // none, so the whole advertiser and rating flipper is hidden.
        helper = show(new NativeAd("H", null, "Go", " ", " ", null, 0.0, null), TrayPosition.RIGHT);
        assertEquals(View.GONE, container.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper).getVisibility());
        helper.stop();
    }

    @Test
    public void noFillRetriesAfter25SecondsAndStopOrPauseCancel() {
        // No ad is queued here, so the load comes back empty.
        NativeBannerAdHelper helper = new NativeBannerAdHelper(activity, TrayPosition.RIGHT, new AdRequest.Builder().build());
        helper.start(container, "unit", 150, null);
        idle();
        // An empty load adds no view and retries after 25 seconds instead of 60.
        assertEquals(0, container.getChildCount());
        assertTrue(log().contains("refresh in 25 seconds"));

        // pause cancels the pending retry. resume then schedules a fresh load 2 seconds out
        // instead of keeping what was left of the 25 second wait.
        helper.pause();
        assertEquals("Scheduling ad stopped!\n", log());
        helper.resume();
        assertEquals("Scheduling ad refresh in 2 seconds\n", log());
        // stop logs the same cancel message as pause.
        helper.stop();
        assertEquals("Scheduling ad stopped!\n", log());

        // started again after a stop, the same helper requests again
        helper.start(container, "unit", 150, null);
        idle();
        assertTrue(log().contains("loadAdUnit -> request: unit\n"));
        helper.stop();
    }

    @Test
    public void aRefreshShowsTheNextAdAndDestroysTheOneItReplaces() throws Exception {
        final boolean[] destroyed = new boolean[2];
        NativeBannerAdHelper helper = show(new NativeAd("First", null, "Go", null, "Adv", null, null, null) {
            @Override
            public void destroy() {
                destroyed[0] = true;
            }
        }, TrayPosition.RIGHT);
        AdLoader.deliverNext(new NativeAd("Second", null, "Go", null, "Adv", null, null, null) {
            @Override
            public void destroy() {
                destroyed[1] = true;
            }
        });
        // resuming loads again after 2.5 seconds
        helper.pause();
        helper.resume();
        // Polls up to 100 times, sleeping 100 ms of real time and idling the looper on each pass,
        // until the first ad reports destroy. That caps the wait at about ten seconds of wall
        // time.
        for (int i = 0; i < 100 && !destroyed[0]; i++) {
            Thread.sleep(100);
            idle();
        }
        // The replacement is on screen and the replaced ad has been destroyed. The current ad is
        // kept alive until stop destroys it.
        assertEquals("Second", text(R.id.ad_headline));
        assertTrue(destroyed[0]);
        assertFalse(destroyed[1]);

        helper.stop();
        assertTrue(destroyed[1]);
    }

    @Test
    public void reachingTheOpenLimitClearsTheContainer() {
        NativeBannerAdHelper helper = show(new NativeAd("H", "B", "Go", null, "Adv", null, 4.0, null), TrayPosition.BOTTOM);
        // Four call-to-action clicks reach the open limit the test name refers to.
        for (int i = 0; i < 4; i++) {
            container.findViewById(R.id.ad_call_to_action).performClick();
        }
        // Clearing the log first keeps earlier refresh messages out of the check below.
        ShadowLog.clear();
        helper.pause();
        helper.resume();
        // Once the limit is reached, resuming removes the ad view and schedules no further
        // refresh.
        assertEquals(0, container.getChildCount());
        assertFalse(log().contains("Scheduling ad refresh"));
        helper.stop();
    }
}
