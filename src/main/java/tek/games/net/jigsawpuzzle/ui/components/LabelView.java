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

    public LabelView(Context context) {
        super(context);
    }

    public LabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sweeps a band of color across the text repeatCount times, each sweep lasting durationMs,
     * after startDelayMs.
     */
    public void startShimmer(int repeatCount, int durationMs, int startDelayMs, int color) {
        stopShimmer();
        final float width = Math.max(getWidth(), 1);
        final LinearGradient gradient = new LinearGradient(0, 0, width / 3f, 0,
                new int[] { getCurrentTextColor(), color, getCurrentTextColor() }, null, Shader.TileMode.CLAMP);
        final Matrix matrix = new Matrix();
        getPaint().setShader(gradient);
        shimmer = ValueAnimator.ofFloat(-width / 3f, width);
        shimmer.setDuration(durationMs);
        shimmer.setStartDelay(startDelayMs);
        shimmer.setRepeatCount(repeatCount);
        shimmer.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                matrix.setTranslate((Float) animation.getAnimatedValue(), 0);
                gradient.setLocalMatrix(matrix);
                invalidate();
            }
        });
        shimmer.start();
    }

    private void stopShimmer() {
        if (shimmer != null) {
            shimmer.cancel();
            shimmer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopShimmer();
        super.onDetachedFromWindow();
    }
}
