/*
 * Builds the in-game menu in code and forwards each choice to the hosting activity. onCreateView
 * makes a full-size FrameLayout root holding a fixed-width ScrollView panel with one TextView per
 * GameAction, starting hidden. attachTo positions the panel and fades it in. closePanel hides it
 * and makes the root unclickable again, so taps reach the board. The fragment also tracks whether
 * the ghost image and preview are on, colouring their items, and carries the share, rate, home and
 * exit-confirmation actions the host calls.
 */
package menu;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

import actions.GameAction;
import actions.GameActionListener;
import dialogs.MessageDialog;
import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.activities.PuzzleListActivity;
import util.AppLog;

/**
 * The in-game menu. Its view fills the host's menu holder but stays out of the way until
 * attachTo opens the panel next to the options button; one item per GameAction calls the host's
 * GameActionListener.onAction. While the panel is open, a tap outside it closes it.
 */
public class OptionsMenuFragment extends Fragment {
    private static final String TAG = "OptionsMenuFragment";
    /**
     * Indexed by GameAction ordinal, so it needs one label per action, in the enum's order.
     */
    private static final int[] LABELS = {
            R.string.menu_sweep, R.string.menu_scatter, R.string.menu_auto_play,
            R.string.menu_preview_image, R.string.menu_ghost_image, R.string.menu_background_image,
            R.string.menu_music_sound, R.string.menu_magic_zoom, R.string.menu_tutorial,
            R.string.menu_hint, R.string.menu_share, R.string.menu_rate, R.string.menu_home,
            R.string.menu_exit };
    private static final int ITEM_COLOR = Color.WHITE;
    /**
     * Colour of a toggle item that is on (ghost image or preview).
     */
    private static final int CHECKED_COLOR = 0xFFFFC107;

    private FrameLayout root;
    private ScrollView panel;
    /**
     * Filled in onCreateView. items[0] stays null until then, which updateChecks tests.
     */
    private final TextView[] items = new TextView[GameAction.values().length];
    /**
     * Flipped by item taps and set by the host's calls. They only change item colours.
     */
    private boolean ghostImageOn = false, previewOn = false;
    /**
     * Non-null while the exit question is shown, so confirmExit never opens a second one.
     */
    private MessageDialog exitDialog;

    /**
     * The display metrics size the panel; only the density and the screen size are kept, so the
     * fragment can be recreated from its arguments.
     */
    public static OptionsMenuFragment newInstance(DisplayMetrics metrics) {
        OptionsMenuFragment fragment = new OptionsMenuFragment();
        Bundle args = new Bundle();
        // With null metrics nothing is stored, so dp falls back to the resources' density and
        // attachTo's height to 400dp.
        if (metrics != null) {
            args.putFloat("density", metrics.density);
            args.putInt("heightPixels", metrics.heightPixels);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = new FrameLayout(inflater.getContext());
        panel = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE0263238);
        background.setCornerRadius(dp(8));
        panel.setBackground(background);
        panel.addView(list);

        for (final GameAction action : GameAction.values()) {
            TextView item = new TextView(inflater.getContext());
            // Label looked up by ordinal, matching the items[] slot filled below.
            item.setText(LABELS[action.ordinal()]);
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            item.setTextColor(ITEM_COLOR);
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(dp(16), 0, dp(16), 0);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClick(action);
                }
            });
            // Each row is 44dp tall; attachTo sizes the panel from this same figure.
            list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
            items[action.ordinal()] = item;
        }

        // 220dp wide, the same width attachTo uses to place the panel left of the anchor.
        root.addView(panel, new FrameLayout.LayoutParams(dp(220), ViewGroup.LayoutParams.WRAP_CONTENT));
        // Setting a listener makes the root clickable. The closePanel call below turns that off
        // again, so until attachTo runs, taps pass through to the board.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closePanel(false);
            }
        });
        // Starts hidden; the panel appears only through attachTo.
        closePanel(false);
        // Applies toggle state set before the view existed, e.g. by an earlier fadeInMenu.
        updateChecks();
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes an open exit question along with the view.
        if (exitDialog != null) {
            exitDialog.dismiss();
            exitDialog = null;
        }
        // With these null, attachTo and closePanel do nothing until the view is recreated.
        root = null;
        panel = null;
    }

    private boolean isMenuShowing() {
        return panel != null && panel.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the panel beside the anchor (on the side with more room), or closes it when it is
     * already open.
     */
    public void attachTo(View anchor) {
        try {
            if (root == null || anchor == null) {
                return;
            }
            if (isMenuShowing()) {
                closePanel(true);
                return;
            }
            int[] rootAt = new int[2];
            int[] anchorAt = new int[2];
            root.getLocationInWindow(rootAt);
            anchor.getLocationInWindow(anchorAt);
            // Anchor position relative to the root, because the margins are measured from the
            // root's top-left corner.
            int anchorLeft = anchorAt[0] - rootAt[0];
            int anchorTop = anchorAt[1] - rootAt[1];
            int width = dp(220);
            // Before layout the root's height is 0, so the stored screen height, or 400dp without
            // one, is used instead.
            int maxHeight = root.getHeight() > 0 ? root.getHeight() : getArguments().getInt("heightPixels", dp(400));

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // If the anchor's centre is right of the root's middle, the panel opens to its left,
            // clamped at 0; otherwise it opens to its right. E.g. root 1080 wide, anchor at 1000
            // with width 80: centre 1040 > 540, so leftMargin = max(1000 - 220dp, 0).
            if (anchorLeft + anchor.getWidth() / 2 > root.getWidth() / 2) {
                params.leftMargin = Math.max(anchorLeft - width, 0);
            } else {
                params.leftMargin = anchorLeft + anchor.getWidth();
            }
            // Full list height, 44dp per action, capped at the available height; the ScrollView
            // scrolls the rest. E.g. 14 actions at density 2 give 1232px, cut to 1000 on a 1000px
            // root.
            int height = Math.min(dp(44) * items.length, maxHeight);
            params.height = height;
            // Aligns the top with the anchor but moves the panel up so it ends inside the root,
            // and never above 0.
            params.topMargin = Math.max(Math.min(anchorTop, maxHeight - height), 0);
            panel.setLayoutParams(params);
            panel.setVisibility(View.VISIBLE);
            // From now on, a tap on the root outside the panel reaches its click listener and
            // closes the panel.
            root.setClickable(true);
            AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
            fadeIn.setDuration(200);
            panel.startAnimation(fadeIn);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * The ghost image is on: its item shows checked.
     */
    public void fadeInMenu() {
        ghostImageOn = true;
        updateChecks();
    }

    /**
     * The ghost image is off: its item shows unchecked and an open panel fades out.
     */
    public void fadeOutMenu() {
        ghostImageOn = false;
        updateChecks();
        closePanel(true);
    }

    /**
     * The preview window is closed: its item shows unchecked and the panel hides at once.
     */
    public void hideMenu() {
        previewOn = false;
        updateChecks();
        closePanel(false);
    }

    /**
     * Sends the puzzle's image (with the app's name) to another app through the chooser.
     */
    public void share() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, getString(R.string.app_name)));
            // puzzleImagePath comes from the activity's launch intent. Without a file at that
            // path, only the text is sent.
            String imagePath = activity.getIntent().getStringExtra("puzzleImagePath");
            if (imagePath != null && new File(imagePath).isFile()) {
                try {
                    // The authority is the package name plus ".files", which must match the app's
                    // FileProvider. A path outside its roots throws IllegalArgumentException, and
                    // the share goes ahead as text only.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", new File(imagePath));
                    send.setType("image/png");
                    send.putExtra(Intent.EXTRA_STREAM, uri);
                    // Lets the receiving app read the content URI.
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (IllegalArgumentException ex) {
                    AppLog.logException(ex);
                }
            }
            activity.startActivity(Intent.createChooser(send, getString(R.string.menu_share)));
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Opens the game's store page in the store app, or on the web when no store app is there.
     * Both game screens pass true, which is not used.
     */
    public void rate(boolean unused) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String id = activity.getPackageName();
        try {
            try {
                // Tries the store app first; the return skips the web fallback when it opened.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
                return;
            } catch (ActivityNotFoundException ex) {
                AppLog.logDebug(TAG, "no store app");
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Back to the home screen; finishAffinity closes the game so back does not return to it.
     */
    public void goHome() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        try {
            AppLog.logDebug(TAG, "goHome");
            activity.startActivity(new Intent(activity, PuzzleListActivity.class));
            activity.overridePendingTransition(R.anim.activity_slide_to_right, R.anim.activity_leave_to_right);
            // Finishes this activity and those below it in the task, so the newly started list
            // screen is left on top.
            ActivityCompat.finishAffinity(activity);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    /**
     * Asks whether to leave the puzzle, then goes home. fromBackKey: the back key with the panel
     * open only closes the panel. Both game screens pass true as the second argument, which is
     * not used.
     */
    public void confirmExit(boolean fromBackKey, boolean unused) {
        try {
            // Back with the panel open only closes it; a second back then asks the question.
            if (fromBackKey && isMenuShowing()) {
                closePanel(true);
                return;
            }
            closePanel(false);
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // A question already showing is left as it is.
            if (exitDialog != null) {
                return;
            }
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            exitDialog = new MessageDialog(activity, metrics, new MessageDialog.MessageDialogListener() {
                @Override
                public void onDismissed() {
                    exitDialog = null;
                }

                @Override
                public void onButtonClick(String button) {
                    // Cleared before dismiss, so the field is null however the dismiss callback
                    // runs.
                    MessageDialog dialog = exitDialog;
                    exitDialog = null;
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Only a "Positive" answer goes home; any other button just closes the
                    // question.
                    if ("Positive".equalsIgnoreCase(button)) {
                        goHome();
                    }
                }
            });
            exitDialog.configureButtons(R.string.exit_stay, -1, -1, -1, -1, -1, R.string.exit_leave, -1, -1);
            exitDialog.setHeaderText(getString(R.string.exit_title));
            exitDialog.hideHeaderIcon();
            exitDialog.setBodyText(getString(R.string.exit_message));
            exitDialog.show();
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void onItemClick(GameAction action) {
        try {
            // The two toggles flip here before the host acts, so their colour shows the new state
            // at once.
            if (action == GameAction.PREVIEW_IMAGE) {
                previewOn = !previewOn;
            }
            if (action == GameAction.GHOST_IMAGE) {
                ghostImageOn = !ghostImageOn;
            }
            updateChecks();
            // The panel closes on every choice, toggles included.
            closePanel(false);
            Activity activity = getActivity();
            // A host that is not a GameActionListener gets no call, but the toggle has still
            // flipped.
            if (activity instanceof GameActionListener) {
                ((GameActionListener) activity).onAction(action);
            }
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    private void closePanel(boolean fade) {
        if (panel == null || root == null) {
            return;
        }
        root.setClickable(false);
        // Only a visible panel fades; it is set GONE right after either way.
        if (fade && panel.getVisibility() == View.VISIBLE) {
            AlphaAnimation fadeOut = new AlphaAnimation(1.0F, 0.0F);
            fadeOut.setDuration(200);
            panel.startAnimation(fadeOut);
        }
        panel.setVisibility(View.GONE);
    }

    private void updateChecks() {
        // items[0] serves as the sign that onCreateView has built the rows.
        if (items[0] != null) {
            items[GameAction.GHOST_IMAGE.ordinal()].setTextColor(ghostImageOn ? CHECKED_COLOR : ITEM_COLOR);
            items[GameAction.PREVIEW_IMAGE.ordinal()].setTextColor(previewOn ? CHECKED_COLOR : ITEM_COLOR);
        }
    }

    private int dp(int value) {
        // Prefers the density stored in the arguments; without it, the current resources decide.
        // E.g. 44dp at density 2.75 gives 121px.
        float density = getArguments() != null ? getArguments().getFloat("density", 0f) : 0f;
        if (density <= 0f) {
            density = getResources().getDisplayMetrics().density;
        }
        return Math.round(value * density);
    }
}
