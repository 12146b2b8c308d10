/*
 * Dialog button handler for the draw-over-other-apps permission. If the permission is already
 * granted, it goes on to checkEldStatus; otherwise it opens the system overlay-permission settings
 * for this package.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.route.map.MapUtils;
import com.albetia.smarttruckroute4.MainActivity;

public final class OverlayPermissionClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public OverlayPermissionClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity activity = this.activity;
        if (MapUtils.canDrawOverlays(activity)) {
            // The flag stays true while the user is away in system settings and is cleared once
            // the permission is found.
            activity.isOverlayDialogShown = false;
            activity.checkEldStatus();
        } else {
            activity.isOverlayDialogShown = true;
            // The result comes back to the activity under request code 257, which its result
            // handling must match.
            activity.startActivityForResult(
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName())),
                    257);
        }
    }
}
