// STAND-IN for the Google Mobile Ads SDK (no ad server here): only what the project calls.
package com.google.android.gms.ads;

/**
 * Why an ad request or an ad failed: a code, a readable message and the domain that set them.
 */
public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        // The real AdError gives JSON text; this stub joins domain, code and message.
        return domain + " " + code + ": " + message;
    }
}
