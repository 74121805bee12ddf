/*
 * Runs a queue of tutorial steps over the game screen. Each show method, and showIntroTutorial,
 * fills the steps list through start, which resets the index and the pointer point and shows the
 * first step. showStep places the text and the pointer inside areaRect, and onDraw dims everything
 * around that rectangle. next moves through the list, and past its last entry end hides the view
 * and calls the callback once. dispatchTouchEvent and onTouchEvent decide which touch counts as
 * the tap that advances.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.R;
import util.AppLog;

/**
 * An overlay over the game that shows tutorial steps one after another: each is a text at the top
 * of the puzzle area frame and, for the board gestures, a pointer on the board. Outside the frame
 * the screen is dimmed.
 *
 * A tap on the overlay shows the next step; after the last one the overlay hides and calls
 * onFinished. The Skip control hides it and calls onSkipped. With touch pass-through on, the
 * touches go on to the views below (so the player can do what the step shows), and the first touch
 * of each gesture counts as that tap.
 */
public class PuzzleTutorialView extends FrameLayout {
    private static final String TAG = "PuzzleTutorialView";
    private static final int STEP_INTRO = 0;
    private static final int STEP_DRAG = 1;
    private static final int STEP_ROTATE = 2;
    private static final int STEP_ZOOM = 3;
    private static final int STEP_MENU = 4;
    private static final int STEP_EDGE = 5;
    private static final int STEP_FOCUS = 6;
    /**
     * Indexed by the step constants above, so a new step needs its text at the same index.
     */
    private static final int[] STEP_TEXT = { R.string.tutorial_intro, R.string.tutorial_drag,
            R.string.tutorial_rotate, R.string.tutorial_zoom, R.string.tutorial_menu,
            R.string.tutorial_edge, R.string.tutorial_focus };

    public interface TutorialCallback {
        void onFinished();

        void onSkipped();
    }

    private final TextView textView;
    private final ImageView pointerView;
    private final View skipView;
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect frame = new Rect();
    /**
     * Step constants in the order they are shown; stepIndex points into this list.
     */
    private final ArrayList<Integer> steps = new ArrayList<>();
    private int stepIndex;
    /**
     * -1 means no point was given; a given point is used only by the drag step.
     */
    private int pointerX = -1;
    private int pointerY = -1;
    private boolean touchPassThrough;
    private TutorialCallback callback;

    public PuzzleTutorialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_tutorial, this, true);
        textView = findViewById(R.id.tutorialText);
        pointerView = findViewById(R.id.tutorialPointer);
        skipView = findViewById(R.id.tutorialSkip);
        skipView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A Skip tap ends the tutorial at once through onSkipped, whatever step is
                // showing.
                end(true);
            }
        });
        dimPaint.setColor(getResources().getColor(R.color.tutorial_dim, null));
        framePaint.setColor(getResources().getColor(R.color.tutorial_frame, null));
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(AppLog.dpToPx(context, 2));
        setWillNotDraw(false);
        setVisibility(GONE);
    }

    /** true: touches reach the views below while a step shows (see the class comment). */
    public void setTouchPassThrough(boolean passThrough) {
        this.touchPassThrough = passThrough;
    }

    /** The puzzle target area in this view's coordinates; null or empty means the whole view. */
    public void setPuzzleAreaFrame(Rect rect) {
        // Copied; null or empty leaves an empty frame, and areaRect then uses the whole view.
        frame.set(rect != null ? rect : new Rect());
        // A frame change while a step is showing moves the text and pointer right away.
        if (getVisibility() == VISIBLE) {
            showStep();
        }
    }

    /** The drag step with the pointer at (centerX, centerY), e.g. on the piece to drag. */
    public void showTutorialAt(TutorialCallback cb, int centerX, int centerY) {
        // -1 in the other show methods means the pointer goes to the frame's centre.
        start(cb, centerX, centerY, STEP_DRAG);
    }

    public void showDragTutorial(TutorialCallback cb) {
        start(cb, -1, -1, STEP_DRAG);
    }

    public void showRotateTutorial(TutorialCallback cb) {
        start(cb, -1, -1, STEP_ROTATE);
    }

    public void showZoomTutorial(TutorialCallback cb) {
        start(cb, -1, -1, STEP_ZOOM);
    }

    public void showMenuTutorial(TutorialCallback cb) {
        start(cb, -1, -1, STEP_MENU);
    }

    public void showEdgeTutorial(TutorialCallback cb) {
        start(cb, -1, -1, STEP_EDGE);
    }

    public void showFocusTutorial(TutorialCallback cb) {
        start(cb, -1, -1, STEP_FOCUS);
    }

    /**
     * The whole tutorial: the welcome step (when showPrompt), dragging, rotating (rotating puzzles),
     * zooming (large puzzles), the menu, the edge filter and the focus button. Both game screens
     * pass true as b, which is not used.
     */
    public void showIntroTutorial(boolean showPrompt, boolean b, boolean rotating, boolean largePuzzle, TutorialCallback cb) {
        ArrayList<Integer> list = new ArrayList<>();
        if (showPrompt) {
            list.add(STEP_INTRO);
        }
        list.add(STEP_DRAG);
        if (rotating) {
            list.add(STEP_ROTATE);
        }
        if (largePuzzle) {
            list.add(STEP_ZOOM);
        }
        list.add(STEP_MENU);
        list.add(STEP_EDGE);
        list.add(STEP_FOCUS);
        // Example: showPrompt false, rotating true and largePuzzle false give DRAG, ROTATE, MENU,
        // EDGE, FOCUS, five steps.
        start(cb, -1, -1, list.toArray(new Integer[0]));
    }

    /** A new tutorial replaces one still showing (whose callback is then not called). */
    private void start(TutorialCallback cb, int x, int y, Integer... stepList) {
        try {
            // A previous callback is overwritten without being called.
            callback = cb;
            steps.clear();
            for (Integer step : stepList) {
                steps.add(step);
            }
            stepIndex = 0;
            pointerX = x;
            pointerY = y;
            setVisibility(VISIBLE);
            showStep();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void showStep() {
        // stepIndex is in range here, because every caller of start passes at least one step and
        // next checks the size before calling.
        int step = steps.get(stepIndex);
        Rect area = areaRect();
        int gap = AppLog.dpToPx(getContext(), 12);
        textView.setText(STEP_TEXT[step]);
        LayoutParams params = (LayoutParams) textView.getLayoutParams();
        // The text spans the frame less one gap on each side, and is never narrower than one gap.
        // Example: at 3x density the gap is 36 pixels, so a 300-pixel frame gives a 228-pixel
        // text.
        params.width = Math.max(area.width() - 2 * gap, gap);
        params.leftMargin = area.left + gap;
        params.topMargin = area.top + gap;
        textView.setLayoutParams(params);

        // the pointer shows where the board gestures happen: the given point or the frame's centre
        boolean boardStep = step == STEP_DRAG || step == STEP_ROTATE || step == STEP_ZOOM;
        pointerView.setVisibility(boardStep ? VISIBLE : GONE);
        // A given point applies only to the drag step; rotate and zoom always point at the frame's
        // centre.
        int x = pointerX >= 0 && step == STEP_DRAG ? pointerX : area.centerX();
        int y = pointerY >= 0 && step == STEP_DRAG ? pointerY : area.centerY();
        // The pointer is centred horizontally on x, and its top edge sits at y.
        pointerView.setX(x - pointerView.getLayoutParams().width / 2f);
        pointerView.setY(y);
        AppLog.logDebug(TAG, "step " + step + " " + (stepIndex + 1) + "/" + steps.size());
        invalidate();
    }

    private Rect areaRect() {
        // Returns the frame itself, not a copy, so callers must only read it.
        return frame.isEmpty() ? new Rect(0, 0, getWidth(), getHeight()) : frame;
    }

    private void next() {
        stepIndex++;
        if (stepIndex < steps.size()) {
            showStep();
        } else {
            end(false);
        }
    }

    private void end(boolean skipped) {
        setVisibility(GONE);
        // The callback is cleared before it is called, so a second end calls nothing, and a
        // callback that starts a new tutorial keeps its new callback.
        TutorialCallback cb = callback;
        callback = null;
        if (cb != null) {
            try {
                if (skipped) {
                    cb.onSkipped();
                } else {
                    cb.onFinished();
                }
            } catch (Exception ex) {
                // An exception from the callback is only logged; the view is already hidden.
                AppLog.logException(ex);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A hidden overlay returns false, so touches go to the views below it.
        if (getVisibility() != VISIBLE) {
            return false;
        }
        // In pass-through mode a finger-down not on Skip advances and returns false, so this view
        // gets none of that gesture and the views below handle it. Touches on Skip still reach the
        // Skip button.
        if (touchPassThrough && ev.getActionMasked() == MotionEvent.ACTION_DOWN && !isOnSkip(ev)) {
            next();
            return false;
        }
        // Otherwise the children get the touch first, so Skip receives its clicks, and
        // onTouchEvent takes the rest.
        return super.dispatchTouchEvent(ev);
    }

    /** Takes every touch that is not on Skip; lifting the finger moves on. */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true for the finger-down keeps the rest of the gesture here, and only the lift
        // advances, so one tap moves on exactly one step.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            next();
        }
        return true;
    }

    private boolean isOnSkip(MotionEvent ev) {
        Rect hit = new Rect();
        skipView.getHitRect(hit);
        // The hit rect is in the Skip view's parent coordinates, which match the event's when Skip
        // is a direct child of this view.
        return hit.contains((int) ev.getX(), (int) ev.getY());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect area = areaRect();
        // Four strips around the area: full-width bands above and below, and side strips only
        // between area.top and area.bottom, so no pixel is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), area.top, dimPaint);
        canvas.drawRect(0, area.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, area.top, area.left, area.bottom, dimPaint);
        canvas.drawRect(area.right, area.top, getWidth(), area.bottom, dimPaint);
        // The frame is outlined with a stroke only, so the area inside stays undimmed.
        canvas.drawRect(area, framePaint);
    }
}
