package tek.games.net.jigsawpuzzle.ui.components;

/**
 * The side of the screen where the piece tray sits; the board takes the rest.
 */
public enum TrayPosition {
    LEFT,
    RIGHT,
    BOTTOM
}
