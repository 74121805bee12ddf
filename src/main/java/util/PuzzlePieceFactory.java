/*
 * Reads the grid size and seed from the cut file and scales the image once. Then, for every cell,
 * it traces a closed outline of straight sides and knobs, paints the scaled image through that
 * outline into a bitmap of the cell's own, and wraps it in a PuzzlePiece with its place,
 * neighbours and rotation. The seeded Random is drawn in a fixed order: first the tab sides of the
 * vertical edges, then those of the horizontal edges, then one rotation per piece, which makes a
 * cut repeatable.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

import puzzle.PuzzlePiece;

/**
 * Builds the pieces of a puzzle from its cut file and image. A cut file is JSON:
 * {"columns": 6, "rows": 4, "seed": 7}. The image is scaled into the target area and cut into
 * columns x rows classic jigsaw pieces. Each inner edge carries one tab; the seed decides on which
 * side, so the same cut always gives the same pieces. A piece's bitmap is its cell plus the tabs
 * it sticks out into its neighbours, transparent outside its shape, so the correct areas of two
 * neighbours overlap by the tab size.
 */
public class PuzzlePieceFactory {
    /**
     * Tab length as a part of the smaller cell side.
     */
    private static final float TAB_SIZE = 0.24f;

    /**
     * Pieces with ids "0".."n-1" (row * columns + column) in that order, each at its correct
     * place in board coordinates, border pieces marked as edges, correct ids = the ids
     * of its up to four neighbours. keepAspectRatio centres the image at its own aspect ratio in
     * boundingRect; otherwise it fills boundingRect. applyRotation turns each piece by a seeded
     * quarter turn (0, 90, 180 or 270). Unreadable files throw IllegalArgumentException.
     */
    public static ArrayList<PuzzlePiece> createPieces(Context context, String metaDataPath, String imagePath, Rect viewRect, Rect boundingRect, boolean keepAspectRatio, boolean applyRotation) {
        int columns;
        int rows;
        long seed;
        try {
            // readText closes the cut file's stream; a missing file, bad JSON or a missing columns
            // or rows key all end as the IllegalArgumentException below, and a cut without a seed
            // uses 0.
            JSONObject cut = new JSONObject(AppLog.readText(new FileInputStream(AppLog.resolveFile(context, metaDataPath))));
            columns = cut.getInt("columns");
            rows = cut.getInt("rows");
            seed = cut.optLong("seed", 0L);
        } catch (Exception ex) {
            throw new IllegalArgumentException("cannot read the cut " + metaDataPath, ex);
        }
        Bitmap source = null;
        try {
            InputStream in = new FileInputStream(AppLog.resolveFile(context, imagePath));
            try {
                source = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception ex) {
            // A failed image read is only logged here; the null source then triggers the exception
            // below.
            AppLog.logException(ex);
        }
        // At least one pixel per cell is needed, so a 5-pixel-wide bounding area cannot take 6
        // columns.
        if (source == null || columns < 1 || rows < 1 || boundingRect.width() < columns || boundingRect.height() < rows) {
            throw new IllegalArgumentException("cannot cut " + imagePath + " into " + columns + "x" + rows);
        }

        int width = boundingRect.width();
        int height = boundingRect.height();
        if (keepAspectRatio) {
            // Example: a 1000x500 image in an 800x600 area scales by min(0.8, 1.2) = 0.8 to
            // 800x400, and offsetY becomes top + 100, so the image sits centred.
            float scale = Math.min((float) width / source.getWidth(), (float) height / source.getHeight());
            width = Math.max(columns, Math.round(source.getWidth() * scale));
            height = Math.max(rows, Math.round(source.getHeight() * scale));
        }
        int offsetX = boundingRect.left + (boundingRect.width() - width) / 2;
        int offsetY = boundingRect.top + (boundingRect.height() - height) / 2;
        Bitmap image = Bitmap.createScaledBitmap(source, width, height, true);
        // createScaledBitmap can return the source itself when the size already matches, so the
        // source is recycled only when a copy was made.
        if (image != source) {
            source.recycle();
        }

        int[] xs = new int[columns + 1];
        int[] ys = new int[rows + 1];
        for (int c = 0; c <= columns; c++) {
            // Rounding each boundary from its index spreads leftover pixels: 100 px in 3 columns
            // gives 0, 33, 67, 100, so cells share edges with no gaps.
            xs[c] = Math.round((float) c * width / columns);
        }
        for (int r = 0; r <= rows; r++) {
            ys[r] = Math.round((float) r * height / rows);
        }
        // A 600x400 image in 6x4 cells has 100 px cells and a tab of round(100 * 0.24) = 24 px;
        // the floor of 2 keeps tiny cells from getting flat knobs.
        int tab = Math.max(2, Math.round(Math.min((float) width / columns, (float) height / rows) * TAB_SIZE));

        // tabRight[r][c]: the edge right of cell (r, c) has its tab on the right, in the next
        // cell; tabDown[r][c]: the edge below cell (r, c) has its tab below.
        Random random = new Random(seed);
        boolean[][] tabRight = new boolean[rows][columns];
        boolean[][] tabDown = new boolean[rows][columns];
        // The last column and last row have no inner edge, so those entries stay false and are
        // never read.
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns - 1; c++) {
                tabRight[r][c] = random.nextBoolean();
            }
        }
        for (int r = 0; r < rows - 1; r++) {
            for (int c = 0; c < columns; c++) {
                tabDown[r][c] = random.nextBoolean();
            }
        }

        Paint shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        imagePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        ArrayList<PuzzlePiece> pieces = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                // Each side: 0 for the puzzle's border, 1 for a tab out, -1 for a blank in.
                int top = r == 0 ? 0 : (tabDown[r - 1][c] ? -1 : 1);
                int bottom = r == rows - 1 ? 0 : (tabDown[r][c] ? 1 : -1);
                int left = c == 0 ? 0 : (tabRight[r][c - 1] ? -1 : 1);
                int right = c == columns - 1 ? 0 : (tabRight[r][c] ? 1 : -1);

                // The bitmap area grows only on sides with an outward tab; blanks cut into the
                // cell and need no extra room.
                Rect area = new Rect(xs[c] - (left > 0 ? tab : 0), ys[r] - (top > 0 ? tab : 0),
                        xs[c + 1] + (right > 0 ? tab : 0), ys[r + 1] + (bottom > 0 ? tab : 0));

                // Clockwise around the cell; the outward side is up, right, down, left.
                Path path = new Path();
                path.moveTo(xs[c], ys[r]);
                // The knob offset is the side value times tab along the outward direction, so a
                // blank (-1) pushes the knob into the cell.
                addSide(path, xs[c], ys[r], xs[c + 1], ys[r], 0, -top * tab);
                addSide(path, xs[c + 1], ys[r], xs[c + 1], ys[r + 1], right * tab, 0);
                addSide(path, xs[c + 1], ys[r + 1], xs[c], ys[r + 1], 0, bottom * tab);
                addSide(path, xs[c], ys[r + 1], xs[c], ys[r], -left * tab, 0);
                path.close();
                path.offset(-area.left, -area.top);

                Bitmap bitmap = Bitmap.createBitmap(area.width(), area.height(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The outline is filled first; SRC_IN then keeps image pixels only where the fill
                // left alpha, so the bitmap is transparent outside the shape and anti-aliased at
                // its border.
                canvas.drawPath(path, shapePaint);
                canvas.drawBitmap(image, -area.left, -area.top, imagePaint);

                // Neighbour ids are listed up, right, down, left, skipping sides on the puzzle's
                // border.
                ArrayList<Integer> neighbours = new ArrayList<>();
                if (r > 0) {
                    neighbours.add((r - 1) * columns + c);
                }
                if (c < columns - 1) {
                    neighbours.add(r * columns + c + 1);
                }
                if (r < rows - 1) {
                    neighbours.add((r + 1) * columns + c);
                }
                if (c > 0) {
                    neighbours.add(r * columns + c - 1);
                }

                boolean edge = top == 0 || bottom == 0 || left == 0 || right == 0;
                // Drawn after all tab flags, one per piece in id order; with applyRotation false
                // no number is drawn, so the tabs come out the same either way.
                int angle = applyRotation ? 90 * random.nextInt(4) : 0;
                pieces.add(new PuzzlePiece(context, String.valueOf(r * columns + c), edge, viewRect.width(), viewRect.height(),
                        bitmap, area.left, area.top, offsetX, offsetY, angle, neighbours));
            }
        }
        image.recycle();
        return pieces;
    }

    /**
     * A side from (x1, y1) to (x2, y2) with a knob in its middle pushed by (dx, dy): the tab's
     * length and direction, (0, 0) for a straight side. The knob's points sit symmetrically
     * between the ends, so a neighbour drawing the same side the other way round gets the very
     * same curve.
     */
    private static void addSide(Path path, float x1, float y1, float x2, float y2, float dx, float dy) {
        // The knob spans 0.4 to 0.6 of the side, with control points at 0.05 and 0.95 pushed 4/3
        // of the tab: a 24 px tab pushes them 32 px, and the curve's peak reaches 24.
        if (dx != 0 || dy != 0) {
            float sx = x2 - x1;
            float sy = y2 - y1;
            // A cubic curve reaches 3/4 of its control points' distance.
            float px = dx * 4f / 3f;
            float py = dy * 4f / 3f;
            path.lineTo(x1 + sx * 0.4f, y1 + sy * 0.4f);
            path.cubicTo(x1 + sx * 0.05f + px, y1 + sy * 0.05f + py, x1 + sx * 0.95f + px, y1 + sy * 0.95f + py,
                    x1 + sx * 0.6f, y1 + sy * 0.6f);
        }
        path.lineTo(x2, y2);
    }
}
