/*
 * Opens Street View for the place currently selected on the main map, or shows a short warning
 * when no place is selected.
 */
package app.ui;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.StreetViewActivity;

/**
 * Implements the street view click listener; starts Street View activity.
 */
public final class StreetViewClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public StreetViewClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // A toast is shown instead of launching, because the Street View screen is started with
        // the selected place as an extra.
        if (activity.selectedPlace == null) {
            Toast.makeText(activity, R.string.warning_street_view_unavailable, Toast.LENGTH_SHORT).show();
        }
        else {
            // The selected place and the activity's street view binder are both passed as intent
            // extras.
            activity.startActivity(new Intent(activity, StreetViewActivity.class)
                    .putExtra("com.albetia.smartbusroute4.StreetViewActivity.extra.teltaVex", activity.selectedPlace)
                    .putExtra("com.albetia.smartbusroute4.StreetViewActivity.extra.info", activity.streetViewBinder));
        }
    }
}
