// STAND-IN for the Google Mobile Ads SDK (no ad server here): only what the project calls.
package com.google.android.gms.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

/**
 * A full-screen ad. There is no ad server: every load answers onAdFailedToLoad(ERROR_CODE_NO_FILL)
 * on the main looper, so no instance is ever made.
 */
public class InterstitialAd {

    private InterstitialAd() {
    }

    /**
     * The context and request are ignored here, while the real load sends the request to the ad
     * server.
     */
    public static void load(Context context, final String adUnitId, AdRequest request,
                            final InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL,
                        "No ad to show for " + adUnitId, "com.google.android.gms.ads", null, null));
            }
        });
    }
}
