/*
 * Builds a clickable, focusable round button in code, with a full-size icon image and a small
 * white label aligned to the bottom. Both are filled from the android:src and android:text
 * attributes of the XML tag. A present label changes the icon's padding to leave room below it.
 * setImageDrawableResource later swaps only the icon.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tek.games.net.jigsawpuzzle.R;
import util.AppLog;

/**
 * A round button showing one icon (android:src), with an optional word under it (android:text).
 */
public class CompositeButton extends FrameLayout {
    private final ImageView iconView;
    private final TextView labelView;

    public CompositeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        // A background set in XML is kept; the default drawable applies only when there is none.
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.composite_button_background);
        }
        int padding = AppLog.dpToPx(context, 6);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconView.setPadding(padding, padding, padding, padding);
        // The icon fills the button; the label is added after it, so it draws on top.
        addView(iconView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        labelView.setTextColor(Color.WHITE);
        labelView.setGravity(Gravity.CENTER);
        addView(labelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        // android.R.attr.src sorts before android.R.attr.text, as obtainStyledAttributes needs
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.src, android.R.attr.text });
        try {
            // 0 means no src was given, and the icon stays empty.
            int icon = a.getResourceId(0, 0);
            if (icon != 0) {
                iconView.setImageResource(icon);
            }
            CharSequence label = a.getText(1);
            labelView.setText(label);
            // A null or empty label hides the text view, so it takes no space.
            labelView.setVisibility(label != null && label.length() > 0 ? VISIBLE : GONE);
            if (labelView.getVisibility() == VISIBLE) {
                // the icon keeps above the word, which stays on the button's dark ground
                iconView.setPadding(padding, padding / 2, padding, AppLog.dpToPx(context, 14));
            }
        } finally {
            // The TypedArray is recycled even if reading it throws.
            a.recycle();
        }
    }

    public void setImageDrawableResource(int drawableRes) {
        try {
            iconView.setImageResource(drawableRes);
        } catch (Exception ex) {
            // An unknown resource is only logged, leaving the icon as it was.
            AppLog.logException(ex);
        }
    }
}
