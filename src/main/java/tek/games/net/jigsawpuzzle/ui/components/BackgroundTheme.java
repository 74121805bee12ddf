/*
 * An immutable value: all four fields are set once in the constructor and only read through
 * getters.
 */
package tek.games.net.jigsawpuzzle.ui.components;

/**
 * A background choice: the board's colour and alpha, and the tray's background image.
 */
public class BackgroundTheme {
    private final String name;
    private final String boardColor;
    private final int boardAlpha;
    /**
     * A drawable resource id, not a loaded image; the caller resolves it.
     */
    private final int inventoryImage;

    /**
     * boardColor is "#RRGGBB", boardAlpha 0..255, inventoryImage a drawable resource.
     */
    public BackgroundTheme(String name, String boardColor, int boardAlpha, int inventoryImage) {
        this.name = name;
        this.boardColor = boardColor;
        this.boardAlpha = boardAlpha;
        this.inventoryImage = inventoryImage;
    }

    public String getName() {
        return name;
    }

    public String getBoardColor() {
        return boardColor;
    }

    public int getBoardAlpha() {
        return boardAlpha;
    }

    public int getInventoryImage() {
        return inventoryImage;
    }
}
