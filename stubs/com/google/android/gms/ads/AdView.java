// STAND-IN for the Google Mobile Ads SDK (no ad server here): only what the project calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * A banner view. There is no ad server: each load is answered on the main looper (unless the
 * view was destroyed first), with a banner a test handed over through deliverNext() when there
 * is one (the view shows it, then the AdListener hears onAdLoaded), otherwise with
 * onAdFailedToLoad(ERROR_CODE_NO_FILL).
 */
public class AdView extends FrameLayout {
    private static final Queue<View> toDeliver = new ArrayDeque<>();

    private String adUnitId;
    private AdListener adListener;
    private boolean destroyed = false;

    public AdView(Context context) {
        super(context);
    }

    /**
     * For tests: the banner the next answered load of any AdView shows.
     */
    public static synchronized void deliverNext(View banner) {
        toDeliver.add(banner);
    }

    private static synchronized View nextToDeliver() {
        return toDeliver.poll();
    }

    /**
     * The view keeps at least the banner's size.
     */
    public void setAdSize(AdSize size) {
        // This stub takes a new size on every call, unlike the real AdView, which lets the ad size
        // be set only once.
        float density = getResources().getDisplayMetrics().density;
        setMinimumWidth(Math.round(size.getWidth() * density));
        setMinimumHeight(Math.round(size.getHeight() * density));
    }

    /**
     * The unit ID can be replaced here at any time, whereas the real AdView allows it to be set
     * only once.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        // Nothing checks that a size and unit ID were set first; the real AdView throws
        // IllegalStateException when either is missing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                View banner = nextToDeliver();
                if (banner != null) {
                    removeAllViews();
                    addView(banner);
                    if (adListener != null) {
                        adListener.onAdLoaded();
                    }
                } else if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL,
                            "No ad to show for " + adUnitId, "com.google.android.gms.ads", null, null));
                }
            }
        });
    }

    /**
     * A stand-in banner never refreshes, so there is nothing to hold while paused.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
        removeAllViews();
    }
}
