/*
 * Opens the "what's new" web page, whose address comes from a string resource, using the activity
 * held by the receiver. It passes an error string for when no app can open the page, then cancels
 * the dialog.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import app.route.map.MapUtils;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;

public final class WhatsNewDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity.MainActivityReceiver host;

    public WhatsNewDialogListener(final MainActivity.MainActivityReceiver host) {
        this.host = host;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        final Activity activity = host.owner;
        MapUtils.openUrl(activity, activity.getString(R.string.app_website_whats_new), R.string.error_no_app_available);
        dialog.cancel();
    }
}
