/*
 * Gathers the game's static helpers: thin wrappers over android.util.Log, an analytics call that
 * only prints the event and its parameters, unit and file-path conversions, device and memory
 * checks, and the split of the screen into board and target area. Two arrow bitmaps are decoded
 * once and cached in static fields for all callers. Nothing here holds per-instance state, and the
 * private constructor keeps the class from being instantiated.
 */
package util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;

/**
 * Logging, analytics events and small device and screen helpers shared by the whole game.
 * Analytics events are written to the Android log; no analytics service is attached.
 */
public class AppLog {
    /**
     * Tag used by logException; the other log methods take the caller's tag.
     */
    private static final String TAG = "JigsawPuzzle";

    /**
     * This is a release build. A debug build sets this to true, which stops analytics events from
     * the game screens and runs the saved-state check even without content.
     */
    private static final boolean DEBUG_BUILD = false;

    /**
     * Countries of the European Economic Area and also the UK and Switzerland: where ad consent
     * rules apply.
     */
    private static final List<String> EEA_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY",
            "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE", "IT", "LV", "LI", "LT", "LU",
            "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB", "CH");

    /**
     * Decoded lazily by their getters and kept for the life of the process, guarded by the class
     * lock.
     */
    private static Bitmap highlightBitmap, highlightBitmapEdge;

    private AppLog() {
    }

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into the text "null" rather than passing null to
        // Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logException(Exception ex) {
        Log.w(TAG, "exception", ex);
    }

    public static void logError(String tag, String msg, Exception ex) {
        Log.e(tag, String.valueOf(msg), ex);
    }

    /**
     * Writes the analytics event and its parameters to the Android log.
     */
    public static void logFirebaseEvent(Context ctx, String event, Bundle params) {
        // Produces one line such as "level_done size=100 hint=true": the event name, then each
        // parameter as key=value, in the order of the Bundle's key set.
        StringBuilder text = new StringBuilder(event);
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i("Analytics", text.toString());
    }

    public static int dpToPx(Context ctx, int dp) {
        // Rounds to the nearest pixel: at density 2.75, 10 dp gives 27.5 and becomes 28.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics()));
    }

    /**
     * A relative path is looked up in the app's files dir.
     */
    public static boolean fileExists(Context ctx, String path) {
        // Null or empty paths are false without touching the disk, and directories are false too,
        // since isFile is required.
        return path != null && path.length() > 0 && resolveFile(ctx, path).isFile();
    }

    /**
     * The file at path; a relative path is taken in the app's files dir.
     */
    public static File resolveFile(Context ctx, String path) {
        File file = new File(path);
        // Absolute paths are used as given, so callers may point outside the files dir.
        return file.isAbsolute() ? file : new File(ctx.getFilesDir(), path);
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String readText(InputStream in) throws IOException {
        // The stream is closed in finally even when a read throws, so callers must not reuse it.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Splits the content area (width, height; {0, 0} before layout, then the display is used) into
     * the board and its puzzle target area. The tray takes tray_size on its side. The result is
     * {target right, target bottom, 0, 0, margin x, margin y, 0}: the board is
     * (0, 0, [0] + [4], [1] + [5]) and the target area ([4], [5], [0], [1]), so the target sits
     * centred with the same margin on each side.
     */
    public static int[] computeInsets(Context ctx, TrayPosition pos, int[] contentSize) {
        // A null or single-element array counts as no size and falls back to the display.
        int width = contentSize != null && contentSize.length > 1 ? contentSize[0] : 0;
        int height = contentSize != null && contentSize.length > 1 ? contentSize[1] : 0;
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }

        int tray = ctx.getResources().getDimensionPixelSize(R.dimen.tray_size);
        // Any position other than BOTTOM takes the tray off the width; the floor of 1 keeps later
        // sizes positive when the tray is larger than the content.
        if (pos == TrayPosition.BOTTOM) {
            height = Math.max(height - tray, 1);
        } else {
            width = Math.max(width - tray, 1);
        }

        // Integer division; for example, content 1080x1920 with the tray at the bottom and a
        // tray_size of 200 px leaves 1080x1720, the margin is 1080 / 12 = 90, the result is {990,
        // 1630, 0, 0, 90, 90, 0}, and the target area is (90, 90, 990, 1630).
        int margin = Math.min(width, height) / 12;
        return new int[] { width - margin, height - margin, 0, 0, margin, margin, 0 };
    }

    public static boolean isLowEndDevice() {
        // Compares the heap limit the VM grants this app, not the device's total RAM, against 128
        // MB.
        return Runtime.getRuntime().maxMemory() < 128L * 1024L * 1024L;
    }

    public static boolean isTablet(Context ctx) {
        return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLargeScreen(Context ctx) {
        // The mask isolates the size class, so both LARGE and XLARGE count as large.
        int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The active network's type in lower case, e.g. "wifi"; "" when there is none.
     */
    public static String getNetworkType(Context ctx) {
        try {
            ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
            // A network that exists but is not connected also yields the empty string.
            if (info != null && info.isConnected() && info.getTypeName() != null) {
                return info.getTypeName().toLowerCase(Locale.ROOT);
            }
        } catch (Exception ex) {
            // Any exception is logged and treated as no network.
            logException(ex);
        }
        return "";
    }

    /**
     * Devices that the system marks as low on memory are the ones at risk of "not responding".
     */
    public static boolean hasHighAnr(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        return manager != null && manager.isLowRamDevice();
    }

    public static boolean isInEea(Context ctx) {
        // Only the first, preferred locale is checked; a locale with no country gives an empty
        // code, which is not in the list.
        Locale locale = ctx.getResources().getConfiguration().getLocales().get(0);
        return locale != null && EEA_COUNTRIES.contains(locale.getCountry().toUpperCase(Locale.ROOT));
    }

    /**
     * True when at least mb megabytes of heap are still free to allocate.
     */
    public static boolean hasMemoryAtLeast(int mb) {
        Runtime runtime = Runtime.getRuntime();
        // Free is the heap limit minus the used heap: a 256 MB limit with 100 MB allocated, of
        // which 20 MB is unused, gives 256 - 80 = 176 MB.
        long free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        // Multiplying by long constants keeps large mb values from overflowing int.
        return free >= mb * 1024L * 1024L;
    }

    public static String getMemoryStatus() {
        Runtime runtime = Runtime.getRuntime();
        // Integer division truncates to whole megabytes, so 80.9 MB used reads as "mem:80/256MB".
        long used = (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L);
        return "mem:" + used + "/" + runtime.maxMemory() / (1024L * 1024L) + "MB";
    }

    public static boolean isDebugBuild() {
        return DEBUG_BUILD;
    }

    /**
     * The arrow drawn at the adjacent areas of a highlighted piece. Synchronized: pieces are made
     * on the game's build thread as well as on the UI thread.
     */
    public static synchronized Bitmap getHighlightBitmap(Context ctx) {
        // The first caller's context decides the resources; later callers get the same cached
        // Bitmap object.
        if (highlightBitmap == null) {
            highlightBitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_highlight_arrow);
        }
        return highlightBitmap;
    }

    /**
     * The arrow for edge pieces.
     */
    public static synchronized Bitmap getHighlightBitmapEdge(Context ctx) {
        if (highlightBitmapEdge == null) {
            highlightBitmapEdge = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_highlight_arrow_edge);
        }
        return highlightBitmapEdge;
    }

    /**
     * A new bitmap turned clockwise by degrees; the source is left as it is.
     */
    public static Bitmap rotateBitmap(Bitmap src, int degrees) {
        if (src == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // With a 90 or 270 degree turn the result's width and height swap; filtering smooths the
        // resampled pixels.
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Arrows at the areas next to a highlighted join are always shown.
     */
    public static boolean isAdjacentHintEnabled() {
        return true;
    }
}
