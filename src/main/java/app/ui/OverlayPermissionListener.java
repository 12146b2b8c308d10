/*
 * On click, checks whether the app can draw overlays. If it can, it records that the overlay
 * dialog is not shown. If it cannot, it marks the dialog as shown and opens the system
 * overlay-permission screen for this package, expecting a result with request code 258.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.util.IntentFactory;
import app.route.map.MapUtils;

import com.albetia.smarttruckroute4.MainActivity;

public final class OverlayPermissionListener implements DialogInterface.OnClickListener {
    public final MainActivity host;

    public OverlayPermissionListener(final MainActivity host) {
        this.host = host;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final MainActivity host = this.host;

        if (MapUtils.canDrawOverlays(host)) {
            host.isOverlayDialogShown = false;
        } else {
            host.isOverlayDialogShown = true;
            // The data URI has the form "package:" followed by the package name, which points the
            // settings screen at this app.
            host.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse(IntentFactory.newBuilder("package:").append(host.getPackageName())
                            .toString())), 258);
        }
    }
}
