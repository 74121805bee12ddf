/*
 * Lists the background themes as radio rows with their tray images, placed away from the tray.
 * fillRows checks the row whose name matches getSelectedTheme. choose stores the name in Prefs,
 * dismisses, and then passes the BackgroundTheme to the listener.
 */
package dialogs;

import android.app.Activity;
import android.view.View;

import tek.games.net.jigsawpuzzle.R;
import tek.games.net.jigsawpuzzle.ui.components.BackgroundTheme;
import tek.games.net.jigsawpuzzle.ui.components.TrayPosition;

import util.Prefs;

/**
 * Lets the player pick the board's and the tray's background. The choice is stored by theme name
 * under "inGameBackgroundTheme"; the first theme is the default.
 */
public class BackgroundThemeDialog extends ChoiceListDialog {

    public interface BackgroundThemeListener {
        void onThemeSelected(BackgroundTheme theme);
    }

    static final String PREF_THEME = "inGameBackgroundTheme";

    /**
     * A fixed list: index 0 is the fallback in getSelectedTheme, and LABELS must follow the same
     * order.
     */
    private static final BackgroundTheme[] THEMES = {
            new BackgroundTheme("wood", "#5D4037", 255, R.drawable.tray_bg_wood),
            new BackgroundTheme("night", "#1C262B", 255, R.drawable.tray_bg_dark),
            new BackgroundTheme("sand", "#D7C08A", 230, R.drawable.tray_bg_sand)
    };
    private static final int[] LABELS = {
            R.string.dialog_theme_wood, R.string.dialog_theme_night, R.string.dialog_theme_sand
    };

    private BackgroundThemeListener listener;

    public BackgroundThemeDialog(Activity activity, TrayPosition trayPosition, BackgroundThemeListener listener) {
        super(activity, R.string.dialog_theme_title);
        this.listener = listener;
        placeAwayFrom(trayPosition);
    }

    /**
     * The stored theme, or the default when none (or an unknown one) is stored; never null.
     */
    public BackgroundTheme getSelectedTheme() {
        // After release the activity is null and the empty name matches nothing, so the default is
        // returned.
        String name = activity != null ? Prefs.getInstance(activity).getString(PREF_THEME, "") : "";
        for (BackgroundTheme theme : THEMES) {
            // Example: a stored "night" returns the second theme, while a stored "forest" matches
            // none and falls through to "wood".
            if (theme.getName().equals(name)) {
                return theme;
            }
        }
        return THEMES[0];
    }

    @Override
    void fillRows() {
        String selected = getSelectedTheme().getName();
        for (int i = 0; i < THEMES.length; i++) {
            final BackgroundTheme theme = THEMES[i];
            // Each row shows the theme's inventory image as its icon, sized by iconOfSize.
            addRow(LABELS[i], theme.getInventoryImage(), theme.getName().equals(selected), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    choose(theme);
                }
            });
        }
    }

    private void choose(BackgroundTheme theme) {
        if (activity != null) {
            // Stored before the listener runs, so a later getSelectedTheme already returns this
            // theme.
            Prefs.getInstance(activity).putString(PREF_THEME, theme.getName());
        }
        dismiss();
        if (listener != null) {
            listener.onThemeSelected(theme);
        }
    }

    @Override
    public void release() {
        super.release();
        // Clears the listener so late clicks do not call back into the game screen.
        listener = null;
    }
}
