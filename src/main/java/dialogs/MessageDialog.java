/*
 * A general message box built from dialog_message. The constructor wires the three action buttons
 * to report their names, the close button to dismiss, and every dismissal to onDismissed. Callers
 * then set the header and body text and call configureButtons to relabel or hide buttons before
 * show.
 */
package dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import tek.games.net.jigsawpuzzle.R;

import util.AppLog;

/**
 * A message with a header, a body and up to three buttons. A button press reports the button's
 * name ("Negative", "Neutral" or "Positive", left to right) and leaves closing to the listener;
 * the close button, back and dismiss() close it, and every close fires onDismissed once.
 */
public class MessageDialog extends GameDialog {

    public interface MessageDialogListener {
        void onDismissed();

        void onButtonClick(String button);
    }

    private final MessageDialogListener listener;

    public MessageDialog(Activity activity, DisplayMetrics metrics, MessageDialogListener listener) {
        super(activity, R.layout.dialog_message);
        this.listener = listener;
        // Wider than the pickers: 80% of the display width, still capped at dialog_max_width.
        sizeTo(metrics, 0.8f);
        bindButton(R.id.dialogButtonNegative, "Negative");
        bindButton(R.id.dialogButtonNeutral, "Neutral");
        bindButton(R.id.dialogButtonPositive, "Positive");
        find(R.id.dialogCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The dismiss listener fires for the close button, for back and for any dismiss() call
        // alike, so onDismissed is the one closing hook.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // The listener may be passed as null, so both callbacks check it.
                if (MessageDialog.this.listener != null) {
                    MessageDialog.this.listener.onDismissed();
                }
            }
        });
    }

    private void bindButton(int id, final String name) {
        find(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Each button reports the name bound to it; for example, the right button
                    // reports "Positive".
                    listener.onButtonClick(name);
                }
            }
        });
    }

    /**
     * The three buttons, left to right, each as (text resource, icon resource, a third value that
     * every caller passes as -1 and that is not used); -1 leaves that part out, and a button with
     * neither text nor icon is hidden.
     */
    public void configureButtons(int leftText, int leftIcon, int leftUnused, int middleText, int middleIcon, int middleUnused, int rightText, int rightIcon, int rightUnused) {
        configureButton(R.id.dialogButtonNegative, leftText, leftIcon);
        configureButton(R.id.dialogButtonNeutral, middleText, middleIcon);
        configureButton(R.id.dialogButtonPositive, rightText, rightIcon);
    }

    private void configureButton(int id, int textRes, int iconRes) {
        try {
            Button button = find(id);
            // -1 in both parts hides the button. Example: (a text, -1) shows text with no icon,
            // and (-1, an icon) shows an icon with empty text.
            if (textRes == -1 && iconRes == -1) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(textRes != -1 ? activity.getString(textRes) : "");
            // The icon goes on the left; null clears an icon set by an earlier call.
            button.setCompoundDrawables(iconRes != -1 ? iconOfSize(iconRes) : null, null, null, null);
            // Made visible again so a button hidden by an earlier call comes back.
            button.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            AppLog.logException(ex);
        }
    }

    public void setHeaderText(String text) {
        TextView header = find(R.id.dialogHeaderText);
        header.setText(text);
    }

    public void hideCloseButton() {
        find(R.id.dialogCloseButton).setVisibility(View.GONE);
    }

    public void hideHeaderIcon() {
        find(R.id.dialogHeaderIcon).setVisibility(View.GONE);
    }

    public void setBodyText(String text) {
        TextView body = find(R.id.dialogBodyText);
        body.setText(text);
        // Setting a body also shows the body view.
        body.setVisibility(View.VISIBLE);
    }
}
