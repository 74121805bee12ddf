package res;

import tek.games.net.jigsawpuzzle.R;

/**
 * The game screen's styleable, as the attrs.xml declare-styleable "puzzle_play" generates it.
 * Index 21 is the dimension playTrayPaddingBottom, which AppTheme sets.
 */
public final class PuzzleStyleables {
    public static final int[] puzzle_play = R.styleable.puzzle_play;

    private PuzzleStyleables() {
    }
}
