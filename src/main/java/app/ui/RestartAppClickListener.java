/*
 * Dialog button handler that restarts the app. It schedules MainActivity to launch about one
 * second later through AlarmManager, then ends the process.
 */
package app.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.albetia.smarttruckroute4.MainActivity;

public final class RestartAppClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public RestartAppClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity activity = this.activity;

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // RTC uses wall-clock time without waking the device; FLAG_CANCEL_CURRENT with the
            // fixed request code replaces an earlier pending restart, and FLAG_IMMUTABLE meets
            // newer Android's explicit mutability requirement.
            alarmManager.set(AlarmManager.RTC,
                    System.currentTimeMillis() + 1000,
                    PendingIntent.getActivity(
                            activity.getApplicationContext(),
                            123456,
                            new Intent(activity.getApplicationContext(), MainActivity.class),
                            PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    )
            );
        }
        // The process exits even when no alarm service was found; in that case the app closes
        // without relaunching.
        System.exit(0);

    }
}
