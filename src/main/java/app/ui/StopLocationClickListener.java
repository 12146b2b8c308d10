/*
 * A dialog button handler that drops the high-accuracy location request and, when the location
 * service is bound, restarts tracking with both arguments set to zero.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

public final class StopLocationClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public StopLocationClickListener(final MainActivity a) {
        activity = a;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        final MainActivity a = activity;
        a.highAccuracyRequested = false;
        LocationUpdateService.LocationBinder binder = a.locationBinder;
        // The binder is null while the service is not bound; in that case only the flag changes.
        if (null != binder) {
            binder.startTracking(0L, 0L);
        }
    }
}
