/*
 * Dialog button handler for the overlay permission prompt. If the app may already draw overlays,
 * it clears the activity's overlay-dialog flag and rechecks the ELD status. Otherwise it sets the
 * flag and opens the system overlay permission screen for this package.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.albetia.smarttruckroute4.MainActivity.BoundServiceConnection;

import app.route.map.MapUtils;

public final class OverlayPermissionListener2 implements DialogInterface.OnClickListener {
    public final BoundServiceConnection /* not null */ activity;

    public OverlayPermissionListener2(final BoundServiceConnection /* not null */ activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int button_id) {
        // The permission is checked at click time, because the user may have granted it while the
        // dialog was open.
        if (MapUtils.canDrawOverlays(activity.activity)) {
            activity.activity.isOverlayDialogShown = false;
            activity.activity.checkEldStatus();
        } else {
            // The flag is set before the settings screen starts, so the activity can tell that it
            // is waiting for the overlay result.
            activity.activity.isOverlayDialogShown = true;
            final Intent intent = new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.activity.getPackageName()));
            // The result returns to the activity's onActivityResult with request code 257.
            activity.activity.startActivityForResult(intent, 257);
        }
    }
}
