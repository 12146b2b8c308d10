/*
 * Button handler that lets the user pick a POI category from a list dialog for the activity's
 * current location. Nothing happens while that location is null. The tapped item goes to
 * PoiCategoryClickListener together with the location captured here.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.POIsAlongTheRouteActivity;

public final class PoiCategoryClickListener2 implements View.OnClickListener {

	public final POIsAlongTheRouteActivity activity;

	public PoiCategoryClickListener2(POIsAlongTheRouteActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		POIsAlongTheRouteActivity activity = this.activity;
		LatLng location = activity.location;
		if (location == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.explore_select_category);
		// The location is captured at click time, so later location updates do not change the
		// search started from this dialog.
		builder.setItems(R.array.explore_pois, new PoiCategoryClickListener(activity, location));
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
}
