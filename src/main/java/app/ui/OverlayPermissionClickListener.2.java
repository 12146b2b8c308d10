package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.route.map.MapUtils;
import com.albetia.smarttruckroute4.MainActivity;

/**
 * Implements the overlay permission dialog click listener; continues if overlays are allowed, otherwise
 * launches the overlay permission settings screen.
 */
public final class OverlayPermissionClickListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public OverlayPermissionClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (MapUtils.canDrawOverlays(activity)) {
            activity.isOverlayDialogShown = false;
            activity.checkEldStatus();
        }
        else {
            activity.isOverlayDialogShown = true;
            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            // The return from settings is delivered with request code 257.
            activity.startActivityForResult(settingsIntent, 257);
        }
    }
}
