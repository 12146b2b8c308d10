/*
 * Dialog button handler that resets the route and then clears the map controller's markers. Both
 * steps run in that order whichever button it is attached to.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.smarttruckroute4.MainActivity;

public final class ReloadClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        MainActivity mainActivity = this.activity;
        mainActivity.resetRoute();
        mainActivity.mapController.clearMarkers();
    }

    public ReloadClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
