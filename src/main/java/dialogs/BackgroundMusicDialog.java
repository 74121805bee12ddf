/*
 * Shows the music choices as radio rows and stores the pick in Prefs before telling the listener.
 * fillRows reads the stored on flag and track name to check the current row. chooseTrack and
 * chooseOff write the preference, dismiss, then call the listener, so the listener already sees
 * the new value.
 */
package dialogs;

import android.app.Activity;
import android.view.View;

import tek.games.net.jigsawpuzzle.R;

import util.Prefs;

/**
 * Lets the player pick a music track (a res/raw name, stored under "inGameBackgroundMusicName")
 * or turn the music off ("isInGameBackgroundMusicOn" becomes "false").
 */
public class BackgroundMusicDialog extends ChoiceListDialog {

    public interface MusicDialogListener {
        void onMusicSelected(String musicName);

        void onMusicOff();
    }

    static final String PREF_MUSIC_NAME = "inGameBackgroundMusicName";
    static final String PREF_MUSIC_ON = "isInGameBackgroundMusicOn";

    /**
     * Parallel to LABELS: row i plays TRACKS[i] and shows LABELS[i], so both arrays must keep the
     * same length and order.
     */
    private static final String[] TRACKS = {"music_calm", "music_bright"};
    private static final int[] LABELS = {R.string.dialog_music_calm, R.string.dialog_music_bright};

    private MusicDialogListener listener;

    public BackgroundMusicDialog(Activity activity, MusicDialogListener listener) {
        super(activity, R.string.dialog_music_title);
        this.listener = listener;
    }

    @Override
    void fillRows() {
        Prefs prefs = Prefs.getInstance(activity);
        boolean musicOn = prefs.getBoolean(PREF_MUSIC_ON, true);
        // With no stored name the first track counts as current; music counts as on unless it was
        // turned off.
        String current = prefs.getString(PREF_MUSIC_NAME, TRACKS[0]);
        for (int i = 0; i < TRACKS.length; i++) {
            final String track = TRACKS[i];
            // A track row is checked only when music is on and it is the stored track, so with
            // music off only the off row is checked.
            addRow(LABELS[i], 0, musicOn && track.equals(current), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    chooseTrack(track);
                }
            });
        }
        addRow(R.string.dialog_music_off, 0, !musicOn, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseOff();
            }
        });
    }

    private void chooseTrack(String track) {
        if (activity != null) {
            // Only the name is written here; the activity check covers a click arriving after
            // release.
            Prefs.getInstance(activity).putString(PREF_MUSIC_NAME, track);
        }
        dismiss();
        if (listener != null) {
            listener.onMusicSelected(track);
        }
    }

    private void chooseOff() {
        if (activity != null) {
            Prefs.getInstance(activity).putString(PREF_MUSIC_ON, "false");
        }
        dismiss();
        if (listener != null) {
            listener.onMusicOff();
        }
    }

    @Override
    public void release() {
        super.release();
        // Clears the listener so late clicks do not call back into the game screen.
        listener = null;
    }
}
