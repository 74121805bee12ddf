// STAND-IN for the Google Mobile Ads SDK (no ad server here): only what the project calls.
package com.google.android.gms.ads;

/**
 * Hears what happens to an ad; every method does nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdImpression() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
