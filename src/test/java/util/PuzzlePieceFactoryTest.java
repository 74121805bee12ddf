/*
 * Checks PuzzlePieceFactory with native graphics, so bitmap pixels are real. Every catalogue
 * puzzle must build one piece per cut cell, in row-major order, inside TARGET. The same cut must
 * give identical shapes and matching rotations, the meadow pieces must tile the picture exactly,
 * and a shifted piece may merge only with its four grid neighbours.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static util.PuzzleAssets.BOARD;
import static util.PuzzleAssets.TARGET;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import history.PuzzleHistoryItem;
import history.PuzzleHistoryStore;
import puzzle.PuzzlePiece;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzlePieceFactoryTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void buildsEachShippedPuzzleFromItsFiles() throws Exception {
        int largest = 0;
        for (PuzzleHistoryItem item : PuzzleHistoryStore.getInstance(context).getCatalogue()) {
            String cutPath = PuzzleAssets.copy(context, item.getCut());
            // Reads columns and rows from the copied cut JSON to predict the piece count and each
            // piece's grid cell.
            JSONObject cut = new JSONObject(new String(Files.readAllBytes(Paths.get(cutPath)), StandardCharsets.UTF_8));
            int columns = cut.getInt("columns");
            int rows = cut.getInt("rows");
            ArrayList<PuzzlePiece> pieces = PuzzlePieceFactory.createPieces(context, cutPath,
                    PuzzleAssets.copy(context, item.getImage()), BOARD, TARGET, true, false);

            assertEquals(columns * rows, pieces.size());
            for (int i = 0; i < pieces.size(); i++) {
                PuzzlePiece piece = pieces.get(i);
                // Row-major order: with 4 columns, piece 6 is row 1, column 2.
                int row = i / columns;
                int column = i % columns;
                assertEquals(String.valueOf(i), piece.getIds());
                // A piece is an edge piece exactly when it lies in the first or last row or
                // column.
                assertEquals(row == 0 || column == 0 || row == rows - 1 || column == columns - 1, piece.isEdge());
                assertTrue(item.getId() + " " + i, TARGET.contains(piece.getOriginRect()));
                // Newly built pieces start at their origin position.
                assertEquals(piece.getOriginLeft(), piece.getLeft());
                assertEquals(piece.getOriginTop(), piece.getTop());
            }
            largest = Math.max(largest, pieces.size());
        }
        // At least one catalogue puzzle has over 200 pieces, so a large cut is exercised.
        assertTrue(largest > 200);
    }

    @Test
    public void sameCutGivesSameShapedPiecesThatTileThePicture() throws Exception {
        ArrayList<PuzzlePiece> first = PuzzleAssets.meadow(context, false);
        ArrayList<PuzzlePiece> second = PuzzleAssets.meadow(context, false);
        ArrayList<PuzzlePiece> turned = PuzzleAssets.meadow(context, true);
        ArrayList<PuzzlePiece> turnedAgain = PuzzleAssets.meadow(context, true);

        Rect picture = new Rect();
        boolean anyTurned = false;
        for (int i = 0; i < first.size(); i++) {
            assertEquals(first.get(i).getOriginRect(), second.get(i).getOriginRect());
            assertTrue(first.get(i).getPieceBitmap().sameAs(second.get(i).getPieceBitmap()));
            assertEquals(0, first.get(i).getAngle());
            // Each turned piece gets the same angle on both builds, so rotation repeats from run
            // to run.
            assertEquals(turned.get(i).getAngle(), turnedAgain.get(i).getAngle());
            anyTurned |= turned.get(i).getAngle() != 0;
            picture.union(first.get(i).getOriginRect());
        }
        // With rotation on, at least one piece must get a non-zero angle.
        assertTrue(anyTurned);

        // Tabs and blanks fit: the shapes cover each pixel of the picture once, no gap, no overlap
        // (anti-aliased borders add up to about one).
        int[] cover = new int[picture.width() * picture.height()];
        for (PuzzlePiece piece : first) {
            Bitmap bitmap = piece.getPieceBitmap();
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    // Maps bitmap pixel (x, y) into the picture-wide cover array, using the
                    // piece's origin offset from the picture's top-left.
                    int at = (piece.getOriginTop() - picture.top + y) * picture.width() + piece.getOriginLeft() - picture.left + x;
                    cover[at] += Color.alpha(bitmap.getPixel(x, y));
                }
            }
        }
        int misses = 0;
        for (int alpha : cover) {
            // A pixel is a miss when its summed alpha is more than 127 away from 255, for example
            // a gap at 0 or an overlap at 510.
            misses += Math.abs(alpha - 255) > 127 ? 1 : 0;
        }
        assertEquals(0, misses);
    }

    @Test
    public void onlyTrueNeighboursMerge() throws Exception {
        ArrayList<PuzzlePiece> pieces = PuzzleAssets.meadow(context, false);
        for (PuzzlePiece piece : pieces) {
            // Every piece shifts by the same 40, 20, so neighbours keep their relative places
            // while none sits at its origin.
            piece.setLeft(piece.getOriginLeft() + 40);
            piece.setTop(piece.getOriginTop() + 20);
        }
        PuzzlePiece anchor = pieces.get(5);
        for (int i = 0; i < pieces.size(); i++) {
            if (i != 5) {
                // 1 and 9 lie 4 away from 5, so meadow has 4 columns; only the pieces above, left,
                // right and below piece 5 may merge with it.
                assertEquals("piece " + i, i == 1 || i == 4 || i == 6 || i == 9, pieces.get(i).canMergeWith(anchor));
            }
        }
    }
}
