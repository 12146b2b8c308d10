/*
 * Dialog button handler for the draw-over-other-apps permission. If MapUtils reports that the
 * permission is already granted, it only clears isOverlayDialogShown. Otherwise it sets the flag
 * and opens the system overlay-permission screen for this app with request code 258, so the
 * activity can recognise the result when the user returns.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import app.route.map.MapUtils;
import com.albetia.smarttruckroute4.MainActivity;
import app.util.IntentFactory;

import java.util.Objects;

public final class OverlayPermissionClickListener2 implements DialogInterface.OnClickListener {

	public final MainActivity activity;

	public OverlayPermissionClickListener2(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		MainActivity activity = this.activity;
		Objects.requireNonNull(activity);
		if (MapUtils.canDrawOverlays(activity)) {
			activity.isOverlayDialogShown = false;
		}
		else {
			activity.isOverlayDialogShown = true;
			// The uri is "package:" followed by the app's package name, which points the settings
			// screen at this app alone.
			activity.startActivityForResult(
				new Intent(
					Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse(IntentFactory.newBuilder("package:").append(activity.getPackageName()).toString())
				),
				258
			);
		}
	}
}
