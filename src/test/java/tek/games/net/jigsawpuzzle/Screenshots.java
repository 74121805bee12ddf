/*
 * Renders an activity's whole decor view, including window decoration, into an ARGB bitmap and
 * writes it as a PNG file named after the caller's label. The returned file lets callers print
 * where the image went.
 */
package tek.games.net.jigsawpuzzle;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Draws an activity's window into a PNG under target/screens (needs @GraphicsMode(NATIVE)). */
final class Screenshots {
    private Screenshots() {
    }

    static File save(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the activity must already be laid
        // out; Bitmap.createBitmap throws on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative, so files land under the working directory of the test run.
        File file = new File("target/screens", name + ".png");
        // Creates target/screens on first use; otherwise opening the stream would fail.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
