/*
 * Base for sliders that close on their own. A main-thread Handler holds one pending closer, and
 * every show, move and release of the thumb replaces it, so the timer always counts from the
 * latest event. The SeekBar works in 0..max-min, and the listener adds minValue back before
 * calling valueChanged, so subclasses see only real values. Dismissing by any route drops the
 * pending closer.
 */
package dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;

/**
 * A short-lived slider over the board: it closes itself durationMs after it was shown or last
 * moved, and stays open while the thumb is held. The board behind it is not dimmed, so the
 * player sees what the value does.
 */
abstract class SliderDialog extends GameDialog {
    /**
     * Bound to the main looper, so closer's dismiss runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long durationMs;
    /**
     * True while the thumb is held. restartCountdown posts nothing then, so the slider cannot
     * close under the player's finger.
     */
    private boolean tracking;

    private final Runnable closer = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    SliderDialog(Activity activity, long durationMs, TrayPosition trayPosition, int titleRes, final int minValue, int maxValue, int value) {
        super(activity, R.layout.dialog_slider);
        this.durationMs = durationMs;
        sizeTo(activity.getResources().getDisplayMetrics(), 0.45f);
        placeAwayFrom(trayPosition);
        Window window = dialog.getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.setCanceledOnTouchOutside(true);
        ((TextView) find(R.id.dialogHeaderText)).setText(titleRes);

        SeekBar seekBar = find(R.id.dialogSeekBar);
        // SeekBar progress starts at 0, so the range is shifted: for 20..100 the bar runs 0..80.
        seekBar.setMax(maxValue - minValue);
        // The start value is clamped first, then shifted. E.g. 50 with 20..100 sits at progress
        // 30, and 120 becomes progress 80.
        seekBar.setProgress(Math.max(minValue, Math.min(maxValue, value)) - minValue);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Every change restarts the timer before the subclass reacts.
                restartCountdown();
                valueChanged(progress + minValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                tracking = true;
                handler.removeCallbacks(closer);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                tracking = false;
                restartCountdown();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                handler.removeCallbacks(closer);
            }
        });
    }

    @Override
    public void show() {
        super.show();
        // Started after super.show(), because restartCountdown posts nothing while the dialog is
        // not showing.
        restartCountdown();
    }

    private void restartCountdown() {
        // Always cancels first, so at most one closer is pending.
        handler.removeCallbacks(closer);
        if (!tracking && dialog != null && dialog.isShowing()) {
            handler.postDelayed(closer, durationMs);
        }
    }

    /**
     * The new value, from minValue to maxValue.
     */
    abstract void valueChanged(int value);
}
