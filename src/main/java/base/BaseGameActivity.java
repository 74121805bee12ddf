package base;

import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;

// SKELETON (issue G fills it): the base of both game screens.
public class BaseGameActivity extends FragmentActivity {

    protected boolean canStart() {
        return true;
    }

    /**
     * What the options menu and the dialogs size and place themselves by.
     */
    protected DisplayMetrics getHostContext() {
        return getResources().getDisplayMetrics();
    }
}
