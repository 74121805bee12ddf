// STAND-IN for the Google Mobile Ads SDK (no ad server here): only what the project calls.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

/**
 * One native ad's assets. There is no ad server, so tests build the ads and hand them to
 * AdLoader.deliverNext(); any asset may be null.
 */
public class NativeAd {
    private final String headline, body, callToAction, price, advertiser, store;
    private final Double starRating;
    private final Image icon;
    /**
     * A fixed value: every ad here names AdLoader as the class that served it, whereas the real
     * SDK reports the mediation adapter that served the ad.
     */
    private final ResponseInfo responseInfo = new ResponseInfo(AdLoader.class.getName());
    private AdListener adListener;

    /**
     * This constructor is public only in this stub; the real NativeAd is abstract, and only the
     * SDK creates its instances.
     */
    public NativeAd(String headline, String body, String callToAction, String price, String advertiser,
                    String store, Double starRating, Drawable icon) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.price = price;
        this.advertiser = advertiser;
        this.store = store;
        this.starRating = starRating;
        this.icon = icon != null ? new Image(icon) : null;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String getPrice() {
        return price;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getStore() {
        return store;
    }

    public Double getStarRating() {
        return starRating;
    }

    public Image getIcon() {
        return icon;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * With no ad server nothing is ever paid, so the listener would never be called; it is not
     * kept.
     */
    public void setOnPaidEventListener(OnPaidEventListener listener) {
    }

    /**
     * Set by the AdLoader that serves this ad: it hears the ad being opened.
     */
    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    /**
     * Frees the ad once it is no longer shown: it hears no more opens.
     */
    public void destroy() {
        adListener = null;
    }

    /**
     * The user tapped the ad's call to action: the ad opens (a store or web page would show).
     */
    void open() {
        if (adListener != null) {
            adListener.onAdOpened();
        }
    }

    public static class Image {
        private final Drawable drawable;

        public Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
