/*
 * Inflates its loading layout into itself once, at construction. show and hide only toggle
 * visibility, using GONE so the hidden panel takes no space. Being clickable makes it consume
 * touches while visible.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import tek.games.net.jigsawpuzzle.R;

/**
 * A full-screen panel with a progress indicator and a "Loading" text, shown while the puzzle is
 * built. It takes the touches so nothing below reacts while it shows.
 */
public class LoadingView extends FrameLayout {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_loading, this, true);
        setClickable(true);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
