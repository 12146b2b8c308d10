/*
 * Button listener that opens this app's system notification settings and then clears the
 * activity's dialogBuilder.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.albetia.smarttruckroute4.MainActivity;

public final class OpenNotificationSettingsListener implements DialogInterface.OnClickListener {

	public final MainActivity activity;

	@Override
	public final void onClick(DialogInterface dialog, int which) {

        Intent intent = new Intent();

		// API 26 and later have notification channels, so there the intent targets one channel's
		// settings by package and channel id. Older versions open the app-level screen, passing
		// package and uid extras.
		if (Build.VERSION.SDK_INT >= 26) {
            intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "com.albetia.smartbusroute4.2");
        } else {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
		}

		// If startActivity throws because no activity can handle the intent, dialogBuilder is left
		// set.
		activity.startActivity(intent);
        activity.dialogBuilder = null;
	}

	public OpenNotificationSettingsListener(MainActivity activity) {
		super();

		this.activity = activity;
	}
}
