/*
 * Handles taps on the four avatar images in the chooser dialog. The tapped view's id picks one of
 * four marker drawables, which is set on the owning fragment's map-avatar image preference, and
 * the dialog is then closed.
 */
package app.settings;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.preferences.widget.ImageViewPreference;

public class AvatarChooserClickListener implements View.OnClickListener {

    public final GeneralPreferencesFragment fragment;
    /**
     * The dialog this listener closes. It must be created before the listener, which is why
     * GeneralPreferencesFragment calls builder.create() first.
     */
    public final AlertDialog dialog;

    public AvatarChooserClickListener(final GeneralPreferencesFragment fragment,
                                      final AlertDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.avatar_chooser_1:
                ((ImageViewPreference) fragment.findPreference("PREFS_MAP_AVATAR"))
                        .setImageResource(R.drawable.ic_marker_current_position_avatar_1);
                break;
            case R.id.avatar_chooser_2:
                ((ImageViewPreference) fragment.findPreference("PREFS_MAP_AVATAR"))
                        .setImageResource(R.drawable.ic_marker_current_position_avatar_2);
                break;
            case R.id.avatar_chooser_3:
                ((ImageViewPreference) fragment.findPreference("PREFS_MAP_AVATAR"))
                        .setImageResource(R.drawable.ic_marker_current_position_avatar_3);
                break;
            case R.id.avatar_chooser_4:
                ((ImageViewPreference) fragment.findPreference("PREFS_MAP_AVATAR"))
                        .setImageResource(R.drawable.ic_marker_current_position_avatar_4);
                break;
        }
        // Runs after every click, including an id that matches no case, so the dialog closes even
        // when the image is unchanged.
        dialog.dismiss();
    }
}
