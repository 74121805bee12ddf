/*
 * Sizes a small window from the board rectangle of the puzzle target area and outlines on its
 * image the part of the board that is in view. setup stores the target rectangle that onMeasure
 * divides by zoomFactor and multiplies by imageScale. setPreviewImage hands over the bitmap, the
 * screen offset and the scale. setZoomBoundingBox stores the visible rectangle, which boxOnImage
 * maps onto the image view so dispatchDraw can stroke it. Once a bitmap is set the window owns it,
 * and release recycles it, so callers must not draw that bitmap afterwards.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import tek.games.net.jigsawpuzzle.R;
import util.AppLog;

/**
 * A small window showing the rendered puzzle preview (a picture of the puzzle target area), with a
 * box around the part of the board that is visible, and a close control. It starts hidden (GONE).
 */
public class PuzzlePreviewWindow extends FrameLayout {
    private static final String TAG = "PuzzlePreviewWindow";

    public interface OnPreviewCloseListener {
        void onClose();
    }

    private final ImageView imageView;
    private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect insetRect = new Rect();
    private final Rect zoomBox = new Rect();
    private OnPreviewCloseListener closeListener;
    private Bitmap previewBitmap;
    /**
     * These defaults hold until setZoomScale gets positive values; with them a 1000x800 target
     * area measures 200x160 pixels plus padding.
     */
    private float zoomFactor = 5f;
    private float imageScale = 1f;

    public PuzzlePreviewWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with attach set to true makes the layout's views children of this FrameLayout,
        // so the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.view_preview_window, this, true);
        imageView = findViewById(R.id.previewImage);
        findViewById(R.id.previewClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // release clears the listener, so a close tap after release does nothing.
                if (closeListener != null) {
                    closeListener.onClose();
                }
            }
        });
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(AppLog.dpToPx(context, 2));
        boxPaint.setColor(getResources().getColor(R.color.preview_box, null));
        setWillNotDraw(false);
        setVisibility(GONE);
    }

    /** insetRect: the puzzle target area in board coordinates, which the preview pictures. */
    public void setup(Rect insetRect, OnPreviewCloseListener listener) {
        // set copies the four values, so the caller may change or reuse its own Rect afterwards.
        this.insetRect.set(insetRect);
        this.closeListener = listener;
        // onMeasure reads insetRect, so a new target area needs a new measure pass.
        requestLayout();
    }

    /**
     * bitmap pictures the target area. The window shows it at the target area's size divided by
     * zoomFactor and times imageScale, moved offsetX, offsetY pixels from its place in the layout.
     */
    public void setPreviewImage(Bitmap bitmap, float zoomFactor, float imageScale, int offsetX, int offsetY) {
        try {
            // The bitmap is stored first so that hasPreviewBitmap and release still see it if a
            // later step throws.
            previewBitmap = bitmap;
            imageView.setImageBitmap(bitmap);
            // Translation moves only where the window is drawn; its layout slot and measured size
            // stay as they are.
            setTranslationX(offsetX);
            setTranslationY(offsetY);
            // Non-positive factors are ignored there, so the window keeps its previous size.
            setZoomScale(zoomFactor, imageScale);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public boolean hasPreviewBitmap() {
        // A bitmap that has been recycled counts as no preview.
        return previewBitmap != null && !previewBitmap.isRecycled();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** The visible part of the board, in board coordinates. */
    public void setZoomBoundingBox(Rect rect) {
        // null becomes an empty box, and dispatchDraw draws nothing for an empty box.
        zoomBox.set(rect != null ? rect : new Rect());
        invalidate();
    }

    /** Resizes the window: the target area's size / zoomFactor * imageScale. */
    public void setZoomScale(float zoomFactor, float imageScale) {
        // Zero or negative values would make onMeasure divide by zero or produce a negative size,
        // so such calls change nothing.
        if (zoomFactor > 0 && imageScale > 0) {
            this.zoomFactor = zoomFactor;
            this.imageScale = imageScale;
            AppLog.logDebug(TAG, "setZoomScale " + zoomFactor + " " + imageScale);
            requestLayout();
        }
    }

    /** Drops the preview bitmap, which this window owns once it is set. */
    public void release() {
        // The image view lets go of the bitmap before it is recycled, so it never draws a recycled
        // bitmap.
        imageView.setImageDrawable(null);
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        previewBitmap = null;
        // Close taps after release reach no listener.
        closeListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Before setup the window measures like a plain FrameLayout from its layout.
        if (insetRect.isEmpty()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Example: a target area 1000 wide with zoomFactor 5 and imageScale 1.5 gives 1000 / 5 *
        // 1.5 = 300 pixels plus the left and right padding.
        int width = Math.round(insetRect.width() / zoomFactor * imageScale) + getPaddingLeft() + getPaddingRight();
        int height = Math.round(insetRect.height() / zoomFactor * imageScale) + getPaddingTop() + getPaddingBottom();
        // EXACTLY specs make the children lay out at this size whatever the parent offered.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /** The zoom box drawn over the image, mapped from board coordinates and kept inside it. */
    RectF boxOnImage() {
        float left = imageView.getLeft();
        float top = imageView.getTop();
        // Image pixels per board unit; the minimum of 1 avoids dividing by zero for an empty
        // target area. Example: a 200-pixel-wide image over a 1000-wide area gives 0.2, so a box
        // edge 500 units right of the area's left lands 100 pixels from the image's left.
        float sx = imageView.getWidth() / (float) Math.max(insetRect.width(), 1);
        float sy = imageView.getHeight() / (float) Math.max(insetRect.height(), 1);
        RectF box = new RectF(left + (zoomBox.left - insetRect.left) * sx, top + (zoomBox.top - insetRect.top) * sy,
                left + (zoomBox.right - insetRect.left) * sx, top + (zoomBox.bottom - insetRect.top) * sy);
        // intersect clips the box to the image bounds; with no overlap the box is emptied so
        // nothing is drawn.
        if (!box.intersect(left, top, left + imageView.getWidth(), top + imageView.getHeight())) {
            box.setEmpty();
        }
        return box;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the box lies on top of the image.
        super.dispatchDraw(canvas);
        if (!zoomBox.isEmpty()) {
            RectF box = boxOnImage();
            if (!box.isEmpty()) {
                canvas.drawRect(box, boxPaint);
            }
        }
    }
}
