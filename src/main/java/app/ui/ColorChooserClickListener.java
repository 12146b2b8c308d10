/*
 * Sets the pending color of the Edit Favorite dialog from whichever color swatch was tapped, and
 * redraws the icon button with that tint. It then recomputes whether the dialog has unsaved
 * changes and closes both the color and icon pickers. All state is read from and written to the
 * EditFavoriteFragment passed in, so this listener keeps none of its own.
 */
package app.ui;

import android.content.Context;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.albetia.smartbusroute4.R;

/**
 * Implements the color chooser dialog click listener; sets the right color in the Edit Favorite dialog.
 */
public class ColorChooserClickListener implements View.OnClickListener {

    /**
     * This is the edit dialog's fragment, not a dialog. Its pending values are written here and
     * later compared with its saved values.
     */
    public final EditFavoriteFragment colorDialog;

    public ColorChooserClickListener(EditFavoriteFragment dialog) {
        colorDialog = dialog;
    }

    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        // A view id that matches no case leaves pendingColor as it was, but the icon is still
        // redrawn and the dirty flag still recomputed below.
        switch (view.getId()) {
            case R.id.color_chooser_black:
                colorDialog.pendingColor = ContextCompat.getColor(context, R.color.colorBlack);
                break;
            case R.id.color_chooser_blue:
                colorDialog.pendingColor = ContextCompat.getColor(context, R.color.colorBlue);
                break;
            case R.id.color_chooser_cyan:
                colorDialog.pendingColor = ContextCompat.getColor(context, R.color.colorCyan);
                break;
            case R.id.color_chooser_green:
                colorDialog.pendingColor = ContextCompat.getColor(context, R.color.colorGreen);
                break;
            case R.id.color_chooser_grey:
                colorDialog.pendingColor = ContextCompat.getColor(context, R.color.colorDarkerGrey);
                break;
            case R.id.color_chooser_purple:
                colorDialog.pendingColor = ContextCompat.getColor(context, R.color.colorPurple);
                break;
            case R.id.color_chooser_red:
                colorDialog.pendingColor = ContextCompat.getColor(context, R.color.colorRed);
                break;
            case R.id.color_chooser_yellow:
                colorDialog.pendingColor = ContextCompat.getColor(context, R.color.colorYellow);
                break;
        }
        // The image is set again before the tint so the button shows the pending icon with the new
        // color filter.
        colorDialog.iconButton.setImageResource(colorDialog.pendingIconRes);
        colorDialog.iconButton.setColorFilter(colorDialog.pendingColor);
        // The dialog is dirty if any of the six text watchers saw an edit, or the icon, color or
        // avoid value differs from its saved value. For example, choosing the saved color again
        // with no other edits leaves every term false, so the dialog reads as not dirty.
        colorDialog.listener.setDirty(colorDialog.watchers[0].changed || colorDialog.watchers[1].changed ||
                colorDialog.watchers[2].changed || colorDialog.watchers[3].changed ||
                colorDialog.watchers[4].changed || colorDialog.watchers[5].changed ||
                colorDialog.savedIconRes != colorDialog.pendingIconRes ||
                colorDialog.savedColor != colorDialog.pendingColor ||
                colorDialog.savedAvoid != colorDialog.pendingAvoid);
        // Both pickers are dismissed, which returns the user to the Edit Favorite dialog itself.
        colorDialog.colorDialog.dismiss();
        colorDialog.iconDialog.dismiss();
    }
}
