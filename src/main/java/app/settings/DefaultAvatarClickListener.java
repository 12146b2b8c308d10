/*
 * When the dialog button it is attached to is pressed, resets the fragment's map-avatar image
 * preference to the default current-position marker; the which argument is ignored, so any button
 * wired to it does the same.
 */
package app.settings;

import android.content.DialogInterface;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.preferences.widget.ImageViewPreference;

public class DefaultAvatarClickListener implements DialogInterface.OnClickListener {

    public final GeneralPreferencesFragment fragment;

    public DefaultAvatarClickListener(final GeneralPreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        ((ImageViewPreference) fragment.findPreference("PREFS_MAP_AVATAR"))
                .setImageResource(R.drawable.ic_marker_current_position);
    }
}
