/*
 * Refreshes load board results around the center of the visible map, using the equipment type and
 * radius from the app's settings, and shows a toast confirming the search.
 */
package app.ui;

import android.view.View;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.TrulosJobIntentService;

import app.route.map.MapUtils;
import app.settings.TrulosPrefsFragment;

/**
 * Implements the Trulo$ search button click listener; refreshes loadboards, toasts a message.
 */
public final class TruloadSearchClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public TruloadSearchClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        GoogleMap map = activity.googleMap;
        // Nothing happens until the map is ready.
        if (map != null) {
            LatLon location = MapUtils.toLatLon(map.getCameraPosition().target);
            String type = TrulosPrefsFragment.getEquipmentType(activity);
            int meters = TrulosPrefsFragment.getRefreshRadius(activity);
            // The setting value "all" becomes null, which places no equipment filter on the
            // request. The radius is converted from meters to whole miles, so 10000 m becomes
            // 6.21371 and is rounded to 6.
            TrulosJobIntentService.refreshLoadboards(activity, location, "all".equals(type) ? null : type, (int) Math.round(meters * 0.000621371), null);
            // The toast reports the radius in meters, as it is stored in settings, not the rounded
            // miles value sent to the service.
            Toast.makeText(activity, activity.getString(R.string.warning_truloads_searching, meters), Toast.LENGTH_SHORT).show();
        }
    }
}
