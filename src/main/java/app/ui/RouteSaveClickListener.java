package app.ui;

import android.content.DialogInterface;

import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.MainActivity;

/**
 * Dialog button listener that sends a route error email with the route, vehicle and the two values
 * it was built with.
 */
public final class RouteSaveClickListener implements DialogInterface.OnClickListener {
    public final MainActivity.MainActivityReceiver activity;
    public final Route route;
    public final String label;
    public final Vehicle vehicle;
    public final Float fromValue;
    public final Float toValue;

    public RouteSaveClickListener(MainActivity.MainActivityReceiver activity, Route route, String label, Vehicle vehicle, Float fromValue, Float toValue) {
        this.activity = activity;
        this.route = route;
        this.label = label;
        this.vehicle = vehicle;
        this.fromValue = fromValue;
        this.toValue = toValue;
    }

    /***
     * this method is invoked when the user presses a button on a dialog
     * @param dialog dialog invoking this listener
     * @param which which button on the dialog was pressed, e.g. DialogInterface.BUTTON_POSITIVE
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Without a route no email is sent and the press only closes the dialog.
        if (route != null) {
            MainActivity.sendRouteErrorEmail(activity.mainActivity, label, route, vehicle, fromValue, toValue);
        }
    }
}
