/*
 * Keeps one ad manager per application and serves the tray's ad holder and the full-screen ads.
 * Every load first asks isAdsEnabled, which is false until getInstance has run and whenever
 * PuzzleHistoryStore reports ad-free. Banners go through loadBannerUnit, which walks a list of ad
 * units; when all fail it sets bannerFailed, and isBannerReady turns false, leaving the native
 * path through NativeBannerAdHelper. Interstitial and rewarded ads are only preloaded into fields
 * here. pause and resume follow the screen's lifecycle, notifyCompletion drops the tray ads, and
 * release clears everything when another application context replaces the instance.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import history.PuzzleHistoryStore;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;
import util.AppLog;
import util.Prefs;

/**
 * The game's ads: a banner or a native ad in the tray's ad holder, and interstitial and rewarded
 * ads preloaded for later. Ads are on unless the user is ad-free. The holder shows the banner
 * first; once the banner has failed to fill in this application run, it shows the native ad.
 */
public class AdManager {
    /**
     * Read and replaced only under the class lock, in getInstance and isAdsEnabled.
     */
    private static AdManager instance;

    private final Context appContext;
    /**
     * Non-null only while native ads run; stopNative nulls it so pause and resume skip it.
     */
    private NativeBannerAdHelper nativeHelper;
    /**
     * The banner currently in the holder, or null; the failure listener compares against it to
     * ignore banners that have since been replaced.
     */
    private AdView bannerView;
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    /**
     * bannerLoaded and nativeLoaded record whether the current banner or native ad filled;
     * bannerFailed is never reset, so once set isBannerReady stays false for this instance.
     */
    private boolean bannerLoaded = false, nativeLoaded = false, bannerFailed = false;

    private AdManager(Context appContext) {
        this.appContext = appContext;
        // Ads start once the consent state is known.
        ConsentManager.getInstance(appContext);
    }

    /**
     * One instance per application; a new application (as after a restart) gets a new one and
     * the old one is released.
     */
    public static synchronized AdManager getInstance(Context ctx) {
        // The application context keeps the singleton from holding an activity; a context whose
        // getApplicationContext() is null is used as it is.
        Context appContext = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        // Identity comparison: the same application keeps the instance and its loaded ads, while
        // any other context object rebuilds it.
        if (instance == null || instance.appContext != appContext) {
            if (instance != null) {
                // The old instance's banner and native helper are stopped before it is dropped.
                instance.release();
            }
            instance = new AdManager(appContext);
        }
        return instance;
    }

    /**
     * True once the ads are set up (getInstance) for a user who is not ad-free.
     */
    public static boolean isAdsEnabled() {
        AdManager manager;
        // Only the read of the field is locked; the ad-free lookup runs outside the class lock.
        synchronized (AdManager.class) {
            manager = instance;
        }
        return manager != null && !PuzzleHistoryStore.getInstance(manager.appContext).isAdFree();
    }

    public boolean isBannerReady() {
        return isAdsEnabled() && !bannerFailed;
    }

    public boolean isNativeReady() {
        return isAdsEnabled();
    }

    /**
     * Puts a standard banner of the ad unit into the holder, whatever the tray's side.
     */
    public void loadBanner(Activity activity, ViewGroup holder, TrayPosition position, String adUnitId) {
        if (isAdsEnabled()) {
            // A one-unit list: if that unit fails, the chain ends at once, the banner is removed
            // and bannerFailed is set.
            loadBannerUnit(activity, holder, new String[] { adUnitId }, 0);
        }
    }

    /**
     * The own waterfall: tries the banner ad units of R.array.own_banner_waterfall_ad_unit_ids in
     * order until one fills.
     */
    public void loadBannerWaterfall(Activity activity, ViewGroup holder) {
        try {
            if (isAdsEnabled()) {
                // Example with three units: unit 0 fails and loadBannerUnit retries with index 1;
                // if that fills, bannerLoaded becomes true and unit 2 is never tried. A resource
                // lookup error is logged and no banner loads.
                loadBannerUnit(activity, holder,
                        activity.getResources().getStringArray(R.array.own_banner_waterfall_ad_unit_ids), 0);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Replaces the holder's banner with one of adUnitIds[index]; when it does not fill, the next
     * unit is tried. When none fills, the banner is removed and not tried again in this run.
     */
    private void loadBannerUnit(final Activity activity, final ViewGroup holder, final String[] adUnitIds, final int index) {
        try {
            // Each attempt starts from an empty slot: the previous banner is destroyed and
            // detached, and bannerLoaded resets so it reflects only this unit.
            removeBanner();
            bannerLoaded = false;
            final AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(adUnitIds[index]);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    bannerLoaded = true;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    AppLog.log("AdManager", "banner " + adUnitIds[index] + " failed: " + error);
                    // A failure from a banner that is no longer bannerView, because a later load
                    // or a removal replaced it, is ignored so it cannot restart the chain or end
                    // the waterfall.
                    if (adView != bannerView) {
                        return;
                    }
                    // With three units, a failure at index 2 gives 3, which is not below the
                    // length, so the else branch ends the waterfall.
                    if (index + 1 < adUnitIds.length) {
                        loadBannerUnit(activity, holder, adUnitIds, index + 1);
                    } else {
                        removeBanner();
                        bannerFailed = true;
                    }
                }
            });
            holder.addView(adView);
            // bannerView is set to this adView before loadAd, so the listener's identity check
            // treats this adView as the current one.
            bannerView = adView;
            adView.loadAd(new AdRequest.Builder().build());
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void removeBanner() {
        if (bannerView != null) {
            bannerView.destroy();
            // destroy() alone leaves the view in the layout, so it is also detached from whatever
            // parent holds it.
            if (bannerView.getParent() instanceof ViewGroup) {
                ((ViewGroup) bannerView.getParent()).removeView(bannerView);
            }
            bannerView = null;
        }
    }

    /**
     * Shows native ads in the holder, at the height the game layouts give it for the tray's side,
     * refreshed by NativeBannerAdHelper.
     */
    public void loadNative(Activity activity, ViewGroup holder, TrayPosition position, String adUnitId) {
        try {
            if (isAdsEnabled()) {
                // Any running helper is stopped first so only one refreshes the holder.
                stopNative();
                nativeLoaded = false;
                nativeHelper = new NativeBannerAdHelper(activity, position, new AdRequest.Builder().build());
                // Only BOTTOM uses the bottom height; every other position uses the side height.
                int height = activity.getResources().getDimensionPixelSize(position == TrayPosition.BOTTOM
                        ? R.dimen.native_ad_bottom_tray_height : R.dimen.native_ad_side_tray_height);
                nativeHelper.start(holder, adUnitId, height, new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        nativeLoaded = true;
                    }
                });
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void stopNative() {
        if (nativeHelper != null) {
            nativeHelper.stop();
            nativeHelper = null;
        }
    }

    public boolean isBannerLoaded() {
        return bannerLoaded;
    }

    public boolean isNativeLoaded() {
        return nativeLoaded;
    }

    public boolean isInterstitialLoaded() {
        return interstitialAd != null;
    }

    public boolean isRewardedLoaded() {
        return rewardedAd != null;
    }

    /**
     * Preloads an interstitial ad (ad unit from Prefs "adMobInterstitialAdUnitId"). Both game
     * screens pass null as the callback, which is not used.
     */
    public void loadInterstitial(Activity activity, ResultCallback callback) {
        // Skips while one is already waiting, so repeated calls do not stack requests; the field
        // is filled only on success, so after a failed load a later call tries again.
        if (!isAdsEnabled() || interstitialAd != null) {
            return;
        }
        // The ad unit comes from Prefs under that key, with a fixed fallback when none is stored.
        String adUnitId = Prefs.getInstance(activity).getString("adMobInterstitialAdUnitId", "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        InterstitialAd.load(activity, adUnitId, new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                // Arrives asynchronously; until then isInterstitialLoaded stays false.
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                AppLog.log("AdManager", "interstitial failed: " + error);
            }
        });
    }

    /**
     * Preloads a rewarded ad (ad unit from Prefs "adMobRewardedAdUnitId"), like loadInterstitial.
     */
    public void loadRewarded(Activity activity, ResultCallback callback) {
        if (!isAdsEnabled() || rewardedAd != null) {
            return;
        }
        String adUnitId = Prefs.getInstance(activity).getString("adMobRewardedAdUnitId", "YOUR_ADMOB_REWARDED_AD_UNIT_ID");
        RewardedAd.load(activity, adUnitId, new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                rewardedAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                AppLog.log("AdManager", "rewarded failed: " + error);
            }
        });
    }

    /**
     * The puzzle is finished: the tray ads stop and the banner is removed. The loaded flags stay
     * for the finish log.
     */
    public void notifyCompletion() {
        try {
            // Only the tray ads go; preloaded interstitial and rewarded ads stay available.
            stopNative();
            removeBanner();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public void pause() {
        try {
            if (nativeHelper != null) {
                nativeHelper.pause();
            }
            if (bannerView != null) {
                bannerView.pause();
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public void resume() {
        try {
            if (nativeHelper != null) {
                nativeHelper.resume();
            }
            if (bannerView != null) {
                bannerView.resume();
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * The game screen is gone: drops its ads and everything that refers to it.
     */
    public void release() {
        // Unlike notifyCompletion, also drops the preloaded full-screen ads and resets the loaded
        // flags; bannerFailed is left as it is.
        notifyCompletion();
        interstitialAd = null;
        rewardedAd = null;
        bannerLoaded = false;
        nativeLoaded = false;
    }
}
