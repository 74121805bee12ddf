/*
 * Names each entry of the in-game options menu; GameActionListener.onAction receives one of these
 * values to act on.
 */
package actions;

/**
 * The actions the options menu offers during a game.
 */
public enum GameAction {
    SWEEP,
    SCATTER,
    AUTO_PLAY,
    PREVIEW_IMAGE,
    GHOST_IMAGE,
    BACKGROUND_IMAGE,
    MUSIC_SOUND,
    MAGIC_ZOOM,
    TUTORIAL,
    HINT,
    SHARE,
    RATE,
    HOME,
    EXIT
}
