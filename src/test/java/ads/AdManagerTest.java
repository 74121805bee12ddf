/*
 * Robolectric tests that drive AdManager through a real game layout and check what lands in the ad
 * holders, using helpers from NativeBannerAdHelperTest to drain the main looper and read the ad
 * log.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;

/**
 * Runs on Robolectric, so views, resources and the main looper work without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * Follows one holder's life: a banner that fails to fill is removed and native becomes ready.
     * The native ad is then shown in its own holder at the holder's full height, pause and resume
     * stop and reschedule the refresh, and notifyCompletion empties the holder while the native ad
     * stays loaded.
     */
    @Test
    public void bannerFirstThenNativeWhoseHelperPausesAndResumes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.activity_puzzle_play_new);
        ViewGroup bannerHolder = activity.findViewById(R.id.adViewBannerHolder);
        ViewGroup nativeHolder = activity.findViewById(R.id.adViewNativeHolder);
        bannerHolder.setVisibility(View.VISIBLE);
        // Drains pending main-thread tasks before the first request.
        NativeBannerAdHelperTest.idle();

        AdManager ads = AdManager.getInstance(activity);
        assertTrue(AdManager.isAdsEnabled());
        assertTrue(ConsentManager.isConsentReady());
        assertTrue(ads.isBannerReady());
        ads.loadBanner(activity, bannerHolder, TrayPosition.BOTTOM, "banner");
        assertTrue(bannerHolder.getChildAt(0) instanceof AdView);

        // The banner does not fill: it goes, and the holder's next ad is the native one.
        NativeBannerAdHelperTest.idle();
        assertEquals(0, bannerHolder.getChildCount());
        assertFalse(ads.isBannerLoaded());
        assertFalse(ads.isBannerReady());
        assertTrue(ads.isNativeReady());

        // As the game screen does: the native holder, laid out by the game layout, shows the ad.
        bannerHolder.setVisibility(View.GONE);
        nativeHolder.setVisibility(View.VISIBLE);
        // Queues the native ad that the next load will return, before loadNative asks for it.
        AdLoader.deliverNext(new NativeAd("H", "B", "Go", null, "Adv", null, null, null));
        // Called for its side effect: the exact comparisons later on expect log() to hold only
        // entries since its previous call.
        NativeBannerAdHelperTest.log();
        ads.loadNative(activity, nativeHolder, TrayPosition.RIGHT, "native");
        NativeBannerAdHelperTest.idle();
        assertTrue(NativeBannerAdHelperTest.log().contains("loadAdUnit -> request: native\n"));
        assertTrue(nativeHolder.getChildAt(0) instanceof NativeAdView);
        // The native view is sized to fill the holder, whose own height comes from the game
        // layout.
        assertEquals(nativeHolder.getHeight(), nativeHolder.getChildAt(0).getHeight());
        assertTrue(nativeHolder.getHeight() > 0);
        assertTrue(ads.isNativeLoaded());

        ads.pause();
        assertEquals("Scheduling ad stopped!\n", NativeBannerAdHelperTest.log());
        ads.resume();
        assertEquals("Scheduling ad refresh in 2 seconds\n", NativeBannerAdHelperTest.log());

        ads.notifyCompletion();
        assertEquals(0, nativeHolder.getChildCount());
        assertTrue(ads.isNativeLoaded());
    }

    /**
     * Checks that the own waterfall moves past a unit that does not fill: running one task lets
     * the first unit's request end before any banner is queued, so the banner delivered next is
     * shown under the second unit's id.
     */
    @Test
    public void ownWaterfallTriesTheNextUnitUntilOneFills() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout holder = new RelativeLayout(activity);
        String[] units = activity.getResources().getStringArray(R.array.own_banner_waterfall_ad_unit_ids);

        AdManager ads = AdManager.getInstance(activity);
        ads.loadBannerWaterfall(activity, holder);
        shadowOf(Looper.getMainLooper()).runOneTask();
        View banner = new View(activity);
        AdView.deliverNext(banner);
        NativeBannerAdHelperTest.idle();

        AdView shown = (AdView) holder.getChildAt(0);
        assertEquals(units[1], shown.getAdUnitId());
        assertEquals(banner, shown.getChildAt(0));
        assertTrue(ads.isBannerLoaded());
        assertTrue(ads.isBannerReady());
    }
}
