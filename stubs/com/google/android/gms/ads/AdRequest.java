// STAND-IN for the Google Mobile Ads SDK (no ad server here): only what the project calls.
package com.google.android.gms.ads;

/**
 * The targeting of one ad request. The stand-in has no targeting, so a request only travels from
 * the caller to a load.
 */
public class AdRequest {

    /** A load found no ad to serve. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
