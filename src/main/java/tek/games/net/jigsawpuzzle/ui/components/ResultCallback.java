/*
 * One method gets every result type, so the receiver must test the type with instanceof.
 */
package tek.games.net.jigsawpuzzle.ui.components;

/**
 * A one-shot answer from asynchronous work: Boolean, a list, or the Exception that stopped it.
 */
public interface ResultCallback {
    void onResult(Object result);
}
