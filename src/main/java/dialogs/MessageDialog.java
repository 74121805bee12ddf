package dialogs;

import android.app.Activity;
import android.util.DisplayMetrics;

// SKELETON (issue G fills it): a message with a header, a body and up to three buttons.
public class MessageDialog {

    public interface MessageDialogListener {
        void onDismissed();

        void onButtonClick(String button);
    }

    public MessageDialog(Activity activity, DisplayMetrics hostContext, MessageDialogListener listener) {
    }

    public void configureButtons(int negativeText, int negativeIcon, int neutralText, int positiveText, int positiveIcon, int a, int b, int c, int d) {
    }

    public void setHeaderText(String text) {
    }

    public void hideCloseButton() {
    }

    public void hideHeaderIcon() {
    }

    public void setBodyText(String text) {
    }

    public void show() {
    }

    public void dismiss() {
    }
}
