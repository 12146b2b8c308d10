/*
 * List-dialog item handler. The tapped index selects an entry of the search_ranges array, which is
 * parsed as an int into searchRange. The range label is then reformatted for metric or imperial
 * units, and the POI fragment searches again at the stored location with the range converted to
 * meters.
 */
package app.ui;

import android.content.DialogInterface;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.NearbyPoisActivity;

public class SearchRangeClickListener implements DialogInterface.OnClickListener {

	public final NearbyPoisActivity activity;
	public final LatLng latLng;

	public SearchRangeClickListener(NearbyPoisActivity activity, LatLng latLng) {
		this.activity = activity;
		this.latLng = latLng;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.searchRange = Integer.parseInt(activity.getResources().getStringArray(R.array.search_ranges)[which]);
		activity.rangeText.setText(NearbyPoisActivity.formatRange(activity, activity.useMetric, activity.searchRange));
		activity.poiFragment.searchAt(activity.poiCategory, activity.chainId, latLng, NearbyPoisActivity.toMeters(activity.useMetric, activity.searchRange));
		dialog.dismiss();
	}
}
