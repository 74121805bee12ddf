/*
 * The base of the music and theme pickers: one layout with a header and a RadioGroup, half the
 * display wide. show clears the group and calls the subclass's fillRows, which adds each choice
 * through addRow. release dismisses and drops both the dialog and the activity.
 */
package dialogs;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tek.games.net.jigsawpuzzle.R;

import util.AppLog;

/**
 * A titled list of choices, one radio row each, with the current choice checked. The rows are
 * built anew on every show so they follow the stored choice.
 */
abstract class ChoiceListDialog extends GameDialog {

    ChoiceListDialog(Activity activity, int titleRes) {
        super(activity, R.layout.dialog_choice_list);
        sizeTo(activity.getResources().getDisplayMetrics(), 0.5f);
        ((TextView) find(R.id.dialogHeaderText)).setText(titleRes);
    }

    /**
     * Adds the rows through addRow.
     */
    abstract void fillRows();

    protected void addRow(int labelRes, int iconRes, boolean checked, View.OnClickListener onClick) {
        RadioGroup group = find(R.id.dialogChoiceGroup);
        RadioButton row = new RadioButton(activity);
        // Rows built in code have no id; a fresh one lets the group check this row by id.
        row.setId(View.generateViewId());
        row.setText(labelRes);
        int textColor = ContextCompat.getColor(activity, R.color.dialog_text);
        row.setTextColor(textColor);
        row.setButtonTintList(ColorStateList.valueOf(textColor));
        if (iconRes != 0) {
            // The icon goes at the row's right end; iconOfSize sets the bounds that
            // setCompoundDrawables needs.
            row.setCompoundDrawables(null, null, iconOfSize(iconRes), null);
        }
        row.setOnClickListener(onClick);
        group.addView(row);
        if (checked) {
            // Checked after addView, because the group can only check a child it contains.
            group.check(row.getId());
        }
    }

    @Override
    public void show() {
        try {
            if (dialog != null && !dialog.isShowing()) {
                RadioGroup group = find(R.id.dialogChoiceGroup);
                // clearCheck comes first so the group keeps no checked id of a removed row;
                // rebuilding is skipped while the list is on screen.
                group.clearCheck();
                group.removeAllViews();
                fillRows();
            }
        } catch (Exception ex) {
            // A failed rebuild is logged and the dialog still shows.
            AppLog.logException(ex);
        }
        super.show();
    }

    /**
     * Dismisses the dialog and drops it; show does nothing afterwards.
     */
    public void release() {
        dismiss();
        dialog = null;
        activity = null;
    }
}
