// STAND-IN for the Google Mobile Ads SDK (no ad server here): only what the project calls.
package com.google.android.gms.ads;

/**
 * A failed ad load. The stand-in keeps only the code, message and domain; there is never an
 * underlying cause or a server response to keep.
 */
public class LoadAdError extends AdError {

    public LoadAdError(int code, String message, String domain, AdError cause, ResponseInfo responseInfo) {
        super(code, message, domain);
    }
}
