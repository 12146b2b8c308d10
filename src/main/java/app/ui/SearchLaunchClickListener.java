/*
 * Opens the search screen with the current map camera center passed as latitude and longitude
 * extras, and expects a result under request code 244. Clicks made before the map exists are
 * ignored.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.SearchActivity;

public final class SearchLaunchClickListener implements View.OnClickListener {
  public final MainActivity activity;


  @Override
  public final void onClick(View view) {
    MainActivity activity = this.activity;
    GoogleMap map = activity.googleMap;
    if (map != null) {
      CameraPosition cameraPosition = map.getCameraPosition();
      // The target is the center of the camera view, so the search starts where the map is
      // currently panned, not at the device location.
      LatLng target = cameraPosition.target;

      // launch search activity
      Intent searchIntent = new Intent(activity, SearchActivity.class)
          .putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_LAT", target.latitude)
          .putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_LON", target.longitude);
      activity.startActivityForResult(searchIntent, 244);
    }
  }

  public SearchLaunchClickListener(MainActivity activity) {
    this.activity = activity;
  }
}
