/*
 * Shows a native ad inside a caller-supplied container and replaces it on a timer. start stores
 * the container, ad unit id and height, then calls loadAd, which posts an AdLoader request to the
 * handler. The loader's native-ad callback inflates a layout chosen by the tray position, fills it
 * through populateAdView and swaps it into the container after a slide-out animation. The internal
 * listener then schedules the next refresh or a retry. The started, paused and loading flags are
 * shared by the Timer thread, the handler and the ad callbacks, and they gate every step. After
 * the ad has been opened maxOpenCount times since start, refreshing stops and the container is
 * emptied.
 */
package ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.Timer;
import java.util.TimerTask;

import util.AppLog;
import util.Prefs;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.LabelView;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;

public class NativeBannerAdHelper {

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the helper. loadAd
     * can run on the Timer thread, so it posts the loader work through this handler.
     */
    private Handler handler = new Handler();

    private ViewGroup adContainer;
    /**
     * A cancelled Timer cannot accept new tasks. cancelRefresh therefore drops both references,
     * and scheduleRefresh builds a fresh Timer and a fresh task each time.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;

    private AdRequest adRequest;
    private Activity activity;
    private NativeAd shownAd;
    /**
     * internalListener is built once and handed to every AdLoader. externalListener is the
     * caller's listener from start; it receives forwarded events plus synthetic failures with code
     * -1 when a load is refused or arrives too late.
     */
    private AdListener internalListener, externalListener;

    /**
     * started is set by start and cleared by stop, and paused matters only while started. loading
     * blocks overlapping requests: loadAd sets it, and every outcome path clears it.
     */
    private boolean started = false;
    private boolean paused = false;
    private boolean loading = false;

    private TrayPosition position = TrayPosition.RIGHT;
    private String adUnitId;
    private int adHeight;

    /**
     * All values are milliseconds: 2.5 s after resume, 25 s after a no-fill, 45 s after any other
     * failure or bad configuration, and 60 s between successful loads.
     */
    private long resumeDelay = 2500, noFillRetryDelay = 25000, errorRetryDelay = 45000, refreshDelay = 60000;

    /**
     * openCount counts onAdOpened calls since the last start or stop. Once it reaches
     * maxOpenCount, scheduleRefresh schedules nothing and clears the container instead.
     */
    private int openCount = 0;
    private int maxOpenCount = 4;

    /**
     * Only stores the activity, request and position and builds the internal listener; nothing
     * loads until start supplies the container, unit id and height.
     */
    public NativeBannerAdHelper(Activity activity, TrayPosition position,  AdRequest adRequest) {

        this.adRequest = adRequest;
        this.activity = activity;
        this.internalListener = createAdListener();
        this.position = position;
    }

    /**
     * Registers the asset views, fills them, and decides which of the price and details lines
     * exist. It then starts the view flippers, tints the call-to-action from the icon's palette,
     * and binds the ad last. Any exception is logged and leaves the view partly filled and
     * unbound.
     */
    private void populateAdView(final NativeAd nativeAd, final NativeAdView adView) {

        try {
            // Set the ad assets.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_app_icon));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

            ((LabelView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
            ((LabelView) adView.getBodyView()).setText(nativeAd.getBody());
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

            // A rating of 0 stands for "no rating" throughout this method, so both a null and a
            // real zero rating hide the stars.
            float starRating = 0.0f;
            String nativePrice = nativeAd.getPrice();
            String nativeDetails = nativeAd.getAdvertiser();

            if (nativeAd.getStarRating() == null) {
                starRating = 0.0f;
            } else {
                starRating = nativeAd.getStarRating().floatValue();
            }

            // Fallback for the details line. With no advertiser, the store is used and the price
            // stays. With no store either, the price moves into the details slot and is cleared.
            // Example: advertiser null, store null, price "$1.99" gives details "$1.99" and price
            // null.
            if (nativeDetails == null) { // if no details, then try store
                if (nativeAd.getStore() != null) {
                    nativeDetails = nativeAd.getStore();
                    nativePrice = nativeAd.getPrice();
                } else if (nativeAd.getPrice() != null) {
                    // the price is shown as the details instead
                    nativeDetails = nativeAd.getPrice();
                    nativePrice = null;
                }
            }

            // Whitespace-only strings count as absent, so their views are hidden below rather than
            // shown as empty labels.
            if (nativeDetails != null && nativeDetails.trim().length() == 0) {
                nativeDetails = null;
            }

            if (nativePrice != null && nativePrice.trim().length() == 0) {
                nativePrice = null;
            }

            if (nativeAd.getIcon() == null) {
                adView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) adView.getIconView())
                        .setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            }

            if (starRating == 0.0f) {
                adView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) adView.getStarRatingView())
                        .setRating(starRating);
                adView.getStarRatingView().setVisibility(View.VISIBLE);
            }

            if (nativePrice == null) {
                adView.findViewById(R.id.ad_price).setVisibility(View.GONE);
            } else {

                LabelView priceLabel = (LabelView) adView
                        .findViewById(R.id.ad_price);
                priceLabel.setVisibility(View.VISIBLE);
                priceLabel.setText(nativePrice);
            }

            if (nativeDetails == null) {
                adView.getAdvertiserView().setVisibility(View.GONE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeDetails);
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }

            // The title flipper alternates headline and body only when there is a body; otherwise
            // it stays on its first child.
            if (nativeAd.getBody() != null && nativeAd.getBody().length() > 0) {
                ((ViewFlipper) adView.findViewById(R.id.pnlTitleAndBodyViewFlipper)).startFlipping();
            }

            // The three checks below cover the advertiser/rating flipper. With rating or price and
            // details, it flips. With rating or price and no details, it is fixed on child 1. With
            // none of the three, it is hidden. With details alone, none of the checks match and
            // the flipper stays on its default child.
            if ((starRating != 0 || nativePrice != null) && nativeDetails != null) { // rating or price and advertiser
                ((ViewFlipper) adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper)).startFlipping();
            }

            if ((starRating != 0 || nativePrice != null) && nativeDetails == null) { // rating or price and no advertiser
                ((ViewFlipper) adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper)).setDisplayedChild(1);
            }

            if (starRating == 0 && nativePrice == null && nativeDetails == null) { // no advertiser and rating and price
                adView.findViewById(R.id.pnlAdvertiserAndRatingViewFlipper).setVisibility(View.GONE);
            }

            // extractAccentColor returns white when it finds no usable bitmap, so white is skipped
            // here and the layout's own button colors remain.
            if (nativeAd.getIcon() != null && nativeAd.getIcon().getDrawable() != null){

                int accentColor = extractAccentColor(adView.getContext(),
                        nativeAd.getIcon().getDrawable(), R.color.defaultAdButtonColor);

                if (accentColor != Color.WHITE) {
                    adView.findViewById(R.id.ad_call_to_action).setBackgroundColor(accentColor);
                    adView.findViewById(R.id.ad_call_to_action_holder).setBackgroundColor(accentColor);
                }
            }

            ((LabelView) adView.findViewById(R.id.ad_headline)).startShimmer(10, 2000, 500, ContextCompat
                    .getColor(adView.getContext(), R.color.colorShimmer));

            // Assign native ad object to the native view.
            adView.setNativeAd(nativeAd);
        }catch (Exception ex){
            AppLog.logException(ex);
        }
    }

    /**
     * Registers a per-ad paid-event listener. Each event logs an analytics event with the raw
     * micros and the value in currency units, and adds the micros to a running total in Prefs.
     * Example: 2500 micros gives a value of 0.0025. Zero or negative micros give a value of 0.
     * Registration errors are only logged.
     */
    private void trackPaidEvent(final Context context, final NativeAd ad, final String adUnitId ){

        try {

            ad.setOnPaidEventListener(new OnPaidEventListener() {
                @Override
                public void onPaidEvent(AdValue adValue) {

                    Bundle params = new Bundle();
                    params.putLong("valuemicros", adValue.getValueMicros());
                    params.putString("adType", "NativeAd");
                    params.putString("currency", adValue.getCurrencyCode());
                    params.putInt("precision", adValue.getPrecisionType());
                    params.putString("adunitid", adUnitId);
                    params.putString("network", ad.getResponseInfo().getMediationAdapterClassName());

                    long valueMicros = adValue.getValueMicros();
                    // Micros are millionths of the currency unit, hence the division by 1,000,000.
                    if (valueMicros > 0) params.putDouble("value", valueMicros / 1000000d);
                    else  params.putDouble("value", 0d);

                    AppLog.logFirebaseEvent(context,  "paid_ad_impression", params);
                    AppLog.log("NativeBannerAd", "paid_ad_impression: "+ params.toString());

                    long total = Prefs.getInstance(context).getLong("currentPaidEventValue", 0L);
                    total = total + adValue.getValueMicros();
                    Prefs.getInstance(context).putString("currentPaidEventValue", String.valueOf(total));
                }
            });

        }catch (Exception e){
            AppLog.logException(e);
        }
    }

    /**
     * Always cancels first, so at most one refresh is pending. Below the open cap it schedules one
     * single-shot load after the delay. At the cap it logs a max-click event and empties the
     * container with no timer, so ads stay off until start resets openCount. Every caller is
     * subject to this cap, including onAdLoaded, onAdFailedToLoad, loadAd and resume.
     */
    private void scheduleRefresh(long delay) {

        cancelRefresh();
        if (openCount < maxOpenCount) {
            if (refreshTimer == null)
                refreshTimer = new Timer();
            // cancelRefresh has just nulled refreshTask, so getRefreshTask builds a new TimerTask.
            // A TimerTask cannot be scheduled twice.
            refreshTimer.schedule(getRefreshTask(), delay);
            AppLog.log("NativeBannerAd", "Scheduling ad refresh in " + delay / 1000 + " seconds");
        }else {
            if (activity != null) {
                try {
                    Bundle params = new Bundle();
                    params.putInt("counter", openCount);
                    AppLog.logFirebaseEvent(activity,  "native_ad_max_click", params);
                    AppLog.log("NativeBannerAd", "native_ad_max_click: "+ params.toString());

                    if (adContainer != null) {
                        adContainer.removeAllViews();
                    }
                } catch (Exception e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    /**
     * Timer.cancel discards the pending task. Both references are nulled even on failure, so the
     * next scheduleRefresh always starts from a fresh Timer.
     */
    private void cancelRefresh() {
        try {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
                refreshTask = null;
                AppLog.log("NativeBannerAd", "Scheduling ad stopped!");
            }
        } catch (Exception ex) {
            refreshTimer = null;
            refreshTask = null;
            AppLog.logException(ex);
        }
    }

    /**
     * The listener passed to every AdLoader. It forwards events to the caller's listener and, on
     * load outcomes, clears loading and picks the next refresh delay.
     */
    private AdListener createAdListener() {

        return new AdListener() {

            @Override
            public void onAdClosed() {

                if (externalListener != null) {
                    externalListener.onAdClosed();
                }
            }

            @Override
            public void onAdFailedToLoad(final LoadAdError loadAdError) {

                // When there is no error object the code stays -1. That is not the no-fill code,
                // so it takes the 45 s retry branch.
                int errorCode = -1;
                if (loadAdError != null) {
                    errorCode = loadAdError.getCode();
                }

                try {
                    loading = false;
                    AppLog.log("NativeBannerAd", "onAdFailedToLoad -> errorCode:" + errorCode);

                    // Both branches forward the same error to the caller; they differ only in
                    // retry delay, 25 s for no-fill versus 45 s for everything else.
                    if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                        // android ad manager no fill error = 3; after stop() or pause() no retry
                        // is scheduled, resume() schedules it later.
                        if (started && !paused) scheduleRefresh(noFillRetryDelay);
                        if (externalListener != null) {
                            externalListener.onAdFailedToLoad(loadAdError);
                        }

                    } else  {
                        // any other error, retry later
                        if (started && !paused) scheduleRefresh(errorRetryDelay);
                        if (externalListener != null) {
                            externalListener.onAdFailedToLoad(loadAdError);
                        }
                    }
                } catch (Exception ex) {
                    AppLog.logException(ex);
                    if (externalListener != null) {
                        externalListener.onAdFailedToLoad(loadAdError);
                    }
                }

            }

            @Override
            public void onAdImpression() {

                if (externalListener != null) {
                    externalListener.onAdImpression();
                }
            }

            @Override
            public void onAdLoaded() {

                try {
                    loading = false;
                    AppLog.log("NativeBannerAd", "onAdLoaded");
                    // This fires alongside the native-ad callback that does the view swap. Here it
                    // only arms the 60 s refresh and reports success. If the helper was stopped or
                    // paused in the meantime, the caller gets a synthetic failure and no refresh
                    // is armed.
                    if (adContainer != null && started && !paused) {
                        scheduleRefresh(refreshDelay);

                        if (externalListener != null) {
                            externalListener.onAdLoaded();
                        }
                    } else {
                        if (externalListener != null) {
                            externalListener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                        }
                    }
                } catch (Exception ex) {
                    AppLog.logException(ex);

                    if (externalListener != null) {
                        externalListener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                    }
                }
            }

            @Override
            public void onAdOpened() {

                // Counted here and checked at the next scheduleRefresh. With the cap of 4, after
                // the fourth open the following load result or resume stops refreshing and empties
                // the container.
                openCount++;
                if (externalListener != null) {
                    externalListener.onAdOpened();
                }
            }
        };
    }

    /**
     * Returns the palette's vibrant color, or the default resource color when the palette has no
     * vibrant swatch. A null drawable, or any failure such as a drawable that is not a
     * BitmapDrawable, yields white, which the caller treats as "no accent".
     */
    private int extractAccentColor(Context context, Drawable loadedImage, int defaultColorRes){

        int selectedColor = Color.WHITE;

        try{
            int defaultColorValue = ContextCompat.getColor(context, defaultColorRes);
            if (loadedImage != null) {
                BitmapDrawable drawable = (BitmapDrawable)loadedImage;
                Bitmap thumbnail = drawable.getBitmap();
                Palette palette = Palette.from(thumbnail).generate();
                if (palette != null){
                    selectedColor = palette.getVibrantColor(defaultColorValue);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return selectedColor;
    }


    /**
     * Builds the task lazily. Its run method executes on the Timer thread and checks started, so a
     * task firing after stop does nothing. The paused check happens inside loadAd.
     */
    private TimerTask getRefreshTask() {

        if (refreshTask == null) {
            refreshTask = new TimerTask() {
                @Override
                public void run() {
                    if (activity != null && handler != null && started) {

                        AppLog.log("NativeBannerAd", "getRefreshTimerTask -> run");
                        loadAd();
                    }
                }
            };
        }
        return refreshTask;
    }

    /**
     * Checks the preconditions twice: once on the calling thread and again inside the posted
     * runnable, because stop or pause can run between the post and its execution. A call made
     * while loading is true returns without doing anything. If the basic state is missing, the
     * caller gets a failure and no retry. If the height or unit id is bad, the caller gets a
     * failure and a 45 s retry.
     */
    private void loadAd(){

        try {

            if (!loading) {
                loading = true;
                AppLog.log("NativeBannerAd", "loadAdUnit");
                if (activity != null && handler != null && adRequest != null && internalListener != null
                        && adContainer != null && started && !paused) {

                    // started and not paused already hold at this point, so the 45 s retry in the
                    // else branch is scheduled without rechecking them.
                    if (adHeight > 0 && adUnitId != null && adUnitId.length() > 0) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                try {

                                    // If the state changed while the post was queued, loading is
                                    // cleared and a retry is armed only if the helper is still
                                    // running.
                                    if (activity != null && handler != null && adRequest != null && internalListener != null
                                            && adContainer != null && started && !paused && adHeight > 0
                                            && adUnitId != null && adUnitId.length() > 0) {
                                        AppLog.log("NativeBannerAd", "loadAdUnit -> request: " + adUnitId);

                                        AdLoader adLoader = new AdLoader.Builder(activity, adUnitId)
                                                .forNativeAd(nativeAd -> {

                                                    try {

                                                        // An ad delivered after stop is destroyed at once
                                                        // instead of being shown. This check does not look
                                                        // at paused, so an ad arriving during a pause is
                                                        // still swapped in.
                                                        if (activity != null && started) {
                                                            AppLog.log("NativeBannerAd", "onUnifiedNativeAdLoaded ->  start");

                                                            trackPaidEvent(activity, nativeAd, adUnitId);

                                                            LayoutInflater inflater = activity.getLayoutInflater();
                                                            // BOTTOM uses the horizontal layout and LEFT the
                                                            // left-handed vertical one; any other position falls
                                                            // through to the right-side vertical layout.
                                                            final NativeAdView adView =
                                                                    (NativeAdView) inflater.inflate( position ==
                                                                            TrayPosition.BOTTOM ? R.layout.native_ad_horizontal_layout :
                                                                            position == TrayPosition.LEFT ? R.layout.native_ad_vertical_layout_left_handed : R.layout.native_ad_vertical_layout, null);

                                                            // adHeight from start is written straight into the
                                                            // layout params, which are in pixels. If the root
                                                            // view is absent, the inflated height is kept.
                                                            LinearLayout rootLayout = (LinearLayout) adView.findViewById(R.id.native_ad_unit);
                                                            if (rootLayout != null) {
                                                                rootLayout.getLayoutParams().height = adHeight;
                                                                rootLayout.requestLayout();
                                                            }

                                                            populateAdView(nativeAd, adView);

                                                            // The slide-out plays on the container with the old
                                                            // ad still inside. The new view is swapped in only
                                                            // when the animation ends, and the direction matches
                                                            // the tray position.
                                                            Animation slideOutAnimation = AnimationUtils.loadAnimation(activity,
                                                                    position == TrayPosition.BOTTOM ? R.anim.slide_out_bottom :
                                                                            position == TrayPosition.LEFT ? R.anim.slide_out_left :
                                                                                    R.anim.slide_out_right);
                                                            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
                                                                @Override
                                                                public void onAnimationStart(Animation animation) {
                                                                }

                                                                @Override
                                                                public void onAnimationEnd(Animation animation) {
                                                                    try {
                                                                        // started is rechecked because stop can run during
                                                                        // the animation. The previous ad is destroyed only
                                                                        // after its view has been removed, and shownAd then
                                                                        // owns the new ad until the next swap or stop.
                                                                        if (adView != null && started) {
                                                                            adContainer.removeAllViews();
                                                                            adContainer.addView(adView);
                                                                            // Frees the ad it replaces.
                                                                            if (shownAd != null) shownAd.destroy();
                                                                            shownAd = nativeAd;
                                                                        } else {
                                                                            // stopped during the slide-out
                                                                            nativeAd.destroy();
                                                                        }
                                                                    } catch (Exception ex) {
                                                                        AppLog.logException(ex);
                                                                    }
                                                                }

                                                                @Override
                                                                public void onAnimationRepeat(Animation animation) {
                                                                }
                                                            });

                                                            adContainer.startAnimation(slideOutAnimation);

                                                            AppLog.log("NativeBannerAd", "onUnifiedNativeAdLoaded -> done");
                                                        } else {
                                                            // arrived after stop()
                                                            nativeAd.destroy();
                                                        }

                                                    } catch (Exception ex) {
                                                        AppLog.logException(ex);
                                                    }
                                                })
                                                .withAdListener(internalListener)
                                                .withNativeAdOptions(new NativeAdOptions.Builder()
                                                        // Methods in the NativeAdOptions.Builder class can be
                                                        // used here to specify individual options settings.
                                                        .setAdChoicesPlacement(position ==
                                                                TrayPosition.BOTTOM ? NativeAdOptions.ADCHOICES_TOP_RIGHT :
                                                                position == TrayPosition.LEFT ? NativeAdOptions.ADCHOICES_BOTTOM_LEFT : NativeAdOptions.ADCHOICES_BOTTOM_RIGHT)
                                                        .build())
                                                .build();

                                        // Requests a single ad. The outcome arrives through the
                                        // forNativeAd callback and internalListener, and the
                                        // listener clears loading.
                                        adLoader.loadAds(adRequest, 1);
                                    } else {
                                        loading = false;
                                        if (started && !paused) scheduleRefresh(errorRetryDelay);
                                        if (externalListener != null) {
                                            externalListener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                                        }
                                    }
                                } catch (Exception ex) {
                                    AppLog.logException(ex);
                                }
                            }

                        });

                    } else {
                        loading = false;
                        scheduleRefresh(errorRetryDelay);
                        if (externalListener != null) {
                            externalListener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                        }
                    }
                } else {
                    // No retry is scheduled on this path, so loading resumes only through a later
                    // start or resume.
                    AppLog.log("NativeBannerAd", "loadAdUnit -> onAdFailedToLoad");
                    loading = false;
                    if (externalListener != null) {
                        externalListener.onAdFailedToLoad(new LoadAdError(-1, "NA", "NativeBannerAd", null, null));
                    }
                }
            }
        } catch (Exception ex) {
            // Clearing loading keeps an exception from permanently blocking later calls, since
            // every other path relies on a callback to reset it.
            loading = false;
            AppLog.logException(ex);
        }
    }

    /**
     * Only the pending refresh is cancelled. A request already in flight still completes, but its
     * listener sees paused and schedules nothing.
     */
    public void pause(){

        try{

            if (started) {
                paused = true;
                cancelRefresh();
            }
        }catch (Exception ex){
            AppLog.logException(ex);
        }
    }

    /**
     * Loads again 2.5 s after resuming. If the open cap has already been reached, scheduleRefresh
     * empties the container instead.
     */
    public void resume(){

        try {

            if (started) {
                paused = false;
                scheduleRefresh(resumeDelay);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * started is set before loadAd so its guards pass. openCount restarts at 0, and the listener,
     * container, unit id and height replace any earlier ones.
     */
    public void start(ViewGroup adContainer, String adUnitId, int height, AdListener adListener){
        try {
            started = true;
            this.externalListener = adListener;
            this.adContainer = adContainer;
            this.adUnitId = adUnitId;
            this.adHeight = height;
            openCount = 0;
            loadAd();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public void stop(){

        try {

            if (started) {

                // Clearing loading lets the next start issue a request even if one is still in
                // flight from this run.
                loading = false;
                started = false;
                paused = false;
                cancelRefresh();

                if (adContainer != null) {
                    adContainer.removeAllViews();
                }
                // The shown ad is destroyed after its view leaves the container, and shownAd is
                // nulled so a later swap does not destroy it twice.
                if (shownAd != null) {
                    shownAd.destroy();
                    shownAd = null;
                }

                // With started cleared, the guards in loadAd and the refresh task fail, so any
                // pending work does nothing after stop. What the constructor was given stays, so a
                // later start() loads again.
                adUnitId = null;
                adHeight = 0;
                openCount = 0;
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }
}
