package util;

import android.content.Context;
import android.graphics.Rect;

import java.util.ArrayList;

import puzzle.PuzzlePiece;

// SKELETON (issue B fills it): builds the pieces of a puzzle from its cut file and image.
public class PuzzlePieceFactory {

    public static ArrayList<PuzzlePiece> createPieces(Context context, String metaDataPath, String imagePath, Rect viewRect, Rect boundingRect, boolean b, boolean applyRotation) {
        return new ArrayList<>();
    }
}
