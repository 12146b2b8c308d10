/*
 * Dialog button handler that opens the app's what's-new web page through MapUtils.openUrl, passing
 * error_no_app_available as the error message resource. It then cancels the dialog.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import app.route.map.MapUtils;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;

public final class WhatsNewClickListener implements DialogInterface.OnClickListener {
    public final MainActivity.MainActivityReceiver receiver;

    public WhatsNewClickListener(MainActivity.MainActivityReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Activity activity = this.receiver.activity;
        MapUtils.openUrl(
                activity,
                activity.getString(R.string.app_website_whats_new),
                R.string.error_no_app_available);
        dialog.cancel();
    }
}
