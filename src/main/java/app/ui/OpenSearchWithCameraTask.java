/*
 * Unless the activity is finishing, this Runnable starts the search activity for a result with
 * request code 250. When a map exists, it passes the map camera's center as the search location.
 */
package app.ui;

import android.content.Intent;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.SearchActivity;

import app.route.map.MapUtils;

public final class OpenSearchWithCameraTask implements Runnable {

	public final MainActivity activity;

	@Override
	public final void run() {
		boolean finished = MapUtils.isActivityFinished(activity);

		if (!finished) {
			Intent intent = new Intent(activity,SearchActivity.class);

			// Check if Google Map is null.
            if (activity.googleMap != null) {
                CameraPosition cameraPosition = activity.googleMap.getCameraPosition();
                LatLng cameraTarget = cameraPosition.target;

                // Pass the camera target as the search location.
                intent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_LAT", cameraTarget.latitude);
                intent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_LON", cameraTarget.longitude);
            }

            // Launch the search activity for a result.
			activity.startActivityForResult(intent, 250);
		}
	}

    public OpenSearchWithCameraTask(MainActivity activity) {
		super();

		this.activity = activity;
	}
}
