package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// SKELETON (issue C fills it): a round button showing one icon.
public class CompositeButton extends FrameLayout {

    public CompositeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageDrawableResource(int drawableRes) {
    }
}
