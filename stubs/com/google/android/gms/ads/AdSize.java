// STAND-IN for the Google Mobile Ads SDK (no ad server here): only what the project calls.
package com.google.android.gms.ads;

/**
 * The size of a banner, in dp.
 */
public class AdSize {
    /** The standard 320x50 banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width, height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
