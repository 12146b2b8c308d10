/*
 * Opens the search screen centered on the current map camera target when the search control is
 * long-pressed.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.SearchActivity;

/**
 * Implements the search long click listener; starts the search activity at the map camera target.
 */
public final class SearchLongClickListener implements View.OnLongClickListener {

    public final MainActivity activity;

    public SearchLongClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Stays false while the map is not ready, so the long press is left unconsumed and the
        // view's usual handling can run.
        boolean ret = false;
        GoogleMap googleMap = activity.googleMap;
        if (googleMap != null) {
            // The search is centered on the point at the middle of the visible map, not on the
            // device location.
            LatLng cameraTarget = googleMap.getCameraPosition().target;

            Intent placesIntent = new Intent(activity, SearchActivity.class);
            placesIntent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_LAT", cameraTarget.latitude);
            placesIntent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_LON", cameraTarget.longitude);

            // This flag is added to the search request on every long press.
            placesIntent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_FROM", true);

            // Launch search activity
            activity.startActivityForResult(placesIntent, 265);

            // The long press is consumed once the search has been launched. The result returns to
            // the activity under the request code above.
            ret = true;
        }
        return ret;
    }
}
