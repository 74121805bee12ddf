/*
 * Adds an optional shimmer to a TextView. startShimmer runs a ValueAnimator whose frames slide a
 * three-stop LinearGradient, set as the paint's shader, across the text. stopShimmer cancels it
 * and removes the shader. Only one shimmer runs at a time, and detaching from the window ends it.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text can shimmer: a band of light sweeps across it.
 */
public class LabelView extends TextView {
    private ValueAnimator shimmer;

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sweeps a band of color across the text repeatCount times, each sweep lasting durationMs,
     * after startDelayMs. The band follows the label's width at each frame, so a call made before
     * the label is laid out (as the ad helper makes it) still sweeps the whole text.
     */
    public void startShimmer(int repeatCount, int durationMs, int startDelayMs, final int color) {
        // Restarts from a clean state so two animators never drive the same paint's shader.
        stopShimmer();
        final Matrix matrix = new Matrix();
        // One-element arrays let the anonymous listener replace the gradient and remember its
        // width between frames.
        final LinearGradient[] gradient = new LinearGradient[1];
        final float[] gradientWidth = new float[1];
        shimmer = ValueAnimator.ofFloat(0f, 1f);
        shimmer.setDuration(durationMs);
        shimmer.setStartDelay(startDelayMs);
        shimmer.setRepeatCount(repeatCount);
        shimmer.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Held at 1 or more so a label with no width yet still builds a non-empty
                // gradient.
                float width = Math.max(getWidth(), 1);
                // The gradient is rebuilt and the shader set only when the width changes, not on
                // every frame.
                if (gradient[0] == null || gradientWidth[0] != width) {
                    gradientWidth[0] = width;
                    gradient[0] = new LinearGradient(0, 0, width / 3f, 0,
                            new int[] { getCurrentTextColor(), color, getCurrentTextColor() }, null, Shader.TileMode.CLAMP);
                    getPaint().setShader(gradient[0]);
                }
                // from just left of the text to its right edge
                matrix.setTranslate(-width / 3f + (Float) animation.getAnimatedValue() * width * 4f / 3f, 0);
                // With width 300 the band is 100 wide: it starts at -100 for value 0 and ends at
                // 300 for value 1, so it enters and leaves the text fully.
                gradient[0].setLocalMatrix(matrix);
                invalidate();
            }
        });
        shimmer.start();
    }

    private void stopShimmer() {
        if (shimmer != null) {
            shimmer.cancel();
            shimmer = null;
            // Without the shader the text draws in its ordinary color again.
            getPaint().setShader(null);
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the animator so it no longer updates a view that has left the window.
        stopShimmer();
        super.onDetachedFromWindow();
    }
}
