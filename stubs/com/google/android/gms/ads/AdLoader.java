// STAND-IN for the Google Mobile Ads SDK (no ad server here): only what the project calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Loads native ads for one ad unit. There is no ad server: each requested ad is answered on the
 * main looper, with an ad a test handed over through deliverNext() when there is one (the
 * native-ad listener gets it, then the AdListener hears onAdLoaded), otherwise with
 * onAdFailedToLoad(ERROR_CODE_NO_FILL).
 */
public class AdLoader {
    private static final Queue<NativeAd> toDeliver = new ArrayDeque<>();

    private final String adUnitId;
    private final NativeAd.OnNativeAdLoadedListener nativeAdListener;
    private final AdListener adListener;

    private AdLoader(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.nativeAdListener = builder.nativeAdListener;
        this.adListener = builder.adListener;
    }

    /**
     * For tests: the next native ad any loader serves.
     */
    public static synchronized void deliverNext(NativeAd ad) {
        toDeliver.add(ad);
    }

    private static synchronized NativeAd nextToDeliver() {
        return toDeliver.poll();
    }

    /**
     * Requests up to maxAds ads; each answer comes later on the main looper.
     */
    public void loadAds(AdRequest request, int maxAds) {
        Handler main = new Handler(Looper.getMainLooper());
        for (int i = 0; i < maxAds; i++) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    answer();
                }
            });
        }
    }

    private void answer() {
        NativeAd ad = nextToDeliver();
        if (ad == null) {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL,
                        "No ad to show for " + adUnitId, "com.google.android.gms.ads", null, null));
            }
            return;
        }
        ad.setAdListener(adListener);
        if (nativeAdListener != null) {
            nativeAdListener.onNativeAdLoaded(ad);
        }
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        /**
         * The context is not used in this stub, while the real Builder needs it to create the
         * loader.
         */
        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        /**
         * The stand-in draws no AdChoices icon, so the options are not kept.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
