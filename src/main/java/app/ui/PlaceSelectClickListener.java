/*
 * Dialog button handler that starts showing the route to the chosen place and then moves the map
 * camera. The camera is centred on the last known location when there is one.
 */
package app.ui;

import android.content.DialogInterface;
import android.location.Location;

import app.route.map.MapUtils;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.MainActivity;

public final class PlaceSelectClickListener implements DialogInterface.OnClickListener {
    public final MainActivity.EntranceSurvey owner;
    public final TeltaVex place;

    public PlaceSelectClickListener(MainActivity.EntranceSurvey owner, TeltaVex place) {
        this.owner = owner;
        this.place = place;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        MainActivity.EntranceSurvey owner = this.owner;
        TeltaVex place = this.place;
        owner.activity.beginRouteDisplay(place);
        Location location = Application.getLastLocation();
        // With no last location, the same call is made with null latitude and longitude, keeping
        // every other camera argument identical.
        if (location != null) {
            // The zero bearing and tilt, the -2.0 argument and both true flags are the same in
            // both branches; only the coordinates differ.
            MapUtils.moveCamera(
                    owner.activity.googleMap,
                    location.getLatitude(),
                    location.getLongitude(),
                    0.0F,
                    0.0F,
                    -2.0F,
                    true,
                    true);
        } else {
            MapUtils.moveCamera(
                    owner.activity.googleMap,
                    null,
                    null,
                    0.0F,
                    0.0F,
                    -2.0F,
                    true,
                    true);
        }
    }
}
