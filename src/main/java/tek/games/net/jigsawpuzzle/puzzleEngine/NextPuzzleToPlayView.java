/*
 * Builds a vertical block holding a title above a horizontally scrolling row of puzzle cells.
 * show() copies the caller's list and cancels any earlier pending show. After the delay, on the
 * main thread, it rebuilds the row and fades the block in. Each cell gets its thumbnail through
 * PuzzleListActivity with a cache map this view keeps. A tap finds the hosting Activity, opens the
 * puzzle there and finishes that Activity only if the open succeeded. release() cancels pending
 * work and empties the row and the cache.
 */
package tek.games.net.jigsawpuzzle.puzzleEngine;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import history.PuzzleHistoryItem;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import util.AppLog;

/**
 * After a puzzle is completed: a strip of puzzles to play next (the recent ones from
 * PuzzleHistoryStore.fetchRecent). A tap opens that puzzle the way the home screen does and
 * closes the finished game.
 */
public class NextPuzzleToPlayView extends LinearLayout {
    /**
     * Bound to the main looper, so the delayed fill always touches views on the UI thread,
     * whichever thread calls show().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearLayout entries;
    /**
     * The same map is handed to loadThumbnail on every fill and is emptied only by release().
     */
    private final HashMap<String, Bitmap> thumbnails = new HashMap<>();

    public NextPuzzleToPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        TextView title = new TextView(context);
        title.setText(R.string.next_puzzle_title);
        title.setTextColor(getResources().getColor(R.color.game_text, null));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        title.setPadding(dp(12), dp(6), dp(12), dp(6));
        addView(title);
        HorizontalScrollView scroller = new HorizontalScrollView(context);
        entries = new LinearLayout(context);
        entries.setOrientation(HORIZONTAL);
        scroller.addView(entries);
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Shows the strip after delayMs, one entry per PuzzleHistoryItem of recentPuzzles. Both game
     * screens pass (false, -1) as the last two arguments, which are not used.
     */
    public void show(long delayMs, ArrayList recentPuzzles, boolean b, long l) {
        // A copy of the list is posted, so changes the caller makes to its own list after show()
        // returns do not reach the delayed fill.
        final ArrayList items = new ArrayList(recentPuzzles);
        // Dropping earlier posts means calling show() twice in a row yields a single fill and a
        // single fade.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    fill(items);
                    AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                    fadeIn.setDuration(300);
                    // The fade starts just before the view becomes visible. If fill() throws,
                    // neither step runs, and the strip keeps whatever visibility it had.
                    startAnimation(fadeIn);
                    setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    AppLog.logException(ex);
                }
            }
        }, delayMs);
    }

    /**
     * Cancelling the handler first stops a show() still waiting on its delay from filling the row
     * after release.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        entries.removeAllViews();
        thumbnails.clear();
    }

    private void fill(ArrayList items) {
        // Old cells are removed first, so each show() replaces the row instead of adding to it.
        entries.removeAllViews();
        for (Object entry : items) {
            // The list is raw, so any entry that is not a PuzzleHistoryItem is skipped rather than
            // cast.
            if (!(entry instanceof PuzzleHistoryItem)) {
                continue;
            }
            final PuzzleHistoryItem item = (PuzzleHistoryItem) entry;
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(dp(8), dp(4), dp(8), dp(8));
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageBitmap(PuzzleListActivity.loadThumbnail(getContext(), item, thumbnails));
            cell.addView(image, new LayoutParams(dp(96), dp(64)));
            TextView title = new TextView(getContext());
            title.setTextColor(getResources().getColor(R.color.game_text, null));
            // The progress text is appended only for puzzles still in progress; finished ones show
            // just their title.
            title.setText(item.isInProgress()
                    ? item.getTitle() + " " + getResources().getString(R.string.home_progress, item.getProgress())
                    : item.getTitle());
            cell.addView(title);
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Activity activity = findActivity();
                    // The finished game is closed only when a hosting Activity exists and
                    // openPuzzle reports success; otherwise the tap leaves the game screen open.
                    if (activity != null && PuzzleListActivity.openPuzzle(activity, item)) {
                        activity.finish();
                    }
                }
            });
            entries.addView(cell);
        }
    }

    /**
     * Unwraps the context chain (for example a themed wrapper around the Activity) until it finds
     * an Activity. It returns null when the chain ends at a context that is not a wrapper.
     */
    private Activity findActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private int dp(int value) {
        return AppLog.dpToPx(getContext(), value);
    }
}
