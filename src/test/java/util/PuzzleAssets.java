/*
 * Gives tests file paths rather than asset streams. copy writes an asset under getFilesDir at the
 * same relative path. meadow feeds two such copies to PuzzlePieceFactory with the shared BOARD and
 * TARGET.
 */
package util;

import android.content.Context;
import android.graphics.Rect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import puzzle.PuzzlePiece;

/**
 * Test helper: copies a shipped puzzle file from the assets into the files dir, as the home
 * screen does, and builds the small puzzle's pieces on a 1000 x 700 board.
 */
public class PuzzleAssets {
    public static final Rect BOARD = new Rect(0, 0, 1000, 700);
    /**
     * The target lies inside BOARD, with 50 px margins at the sides and 40 px at the top and
     * bottom.
     */
    public static final Rect TARGET = new Rect(50, 40, 950, 660);

    public static String copy(Context context, String assetPath) throws Exception {
        File file = new File(context.getFilesDir(), assetPath);
        // Creates folders such as puzzles/ so the output stream can open; a later copy overwrites
        // an earlier one.
        file.getParentFile().mkdirs();
        try (InputStream in = context.getAssets().open(assetPath); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return file.getAbsolutePath();
    }

    public static ArrayList<PuzzlePiece> meadow(Context context, boolean rotation) throws Exception {
        // rotation is passed straight through, while the other flag is always true here.
        return PuzzlePieceFactory.createPieces(context, copy(context, "puzzles/meadow_cut.json"),
                copy(context, "puzzles/meadow.png"), BOARD, TARGET, true, rotation);
    }
}
