/*
 * The game screen's side of its menu and dialogs, through which they set the completion message,
 * show dialogs and toasts, and run a chosen GameAction.
 */
package actions;

import tek.games.net.jigsawpuzzle.ui.components.ResultCallback;

/**
 * What a game screen offers to its menu and dialogs.
 */
public interface GameActionListener {
    void setCompletionMessage(String message);

    void showDialog(String title, String message, ResultCallback callback);

    void showToastRes(int messageRes, long duration);

    void showToast(String message, long duration);

    void onAction(GameAction action);

    /**
     * duration is a code: 1 for a long toast, anything else for a normal one.
     */
    void showTimedToast(String message, int duration);
}
