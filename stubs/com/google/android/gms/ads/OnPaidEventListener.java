// STAND-IN for the Google Mobile Ads SDK (no ad server here): only what the project calls.
package com.google.android.gms.ads;

/**
 * Told the revenue of each paid impression. With no ad server nothing is ever paid, so the
 * stand-in never calls it.
 */
public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
