/*
 * Handles confirmation of a main-activity route dialog: it always resets the current route and,
 * when a route was supplied, sends a routing error email built from the captured search text,
 * vehicle and limits.
 */
package app.ui;

import android.content.DialogInterface;

import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.MainActivity.MainActivityReceiver;

/**
 * Implements the main activity dialog click listener; resets the route and, when a route is given, sends
 * a routing error email.
 */
public final class RouteConfirmClickListener implements DialogInterface.OnClickListener {

    public final MainActivityReceiver receiver;
    public final Route route;
    public final String filterText;
    public final Vehicle vehicle;
    /**
     * The limits are boxed Float values, so they may be null, and they are passed to the email as
     * given.
     */
    public final Float minLimit, maxLimit;

    public RouteConfirmClickListener(MainActivityReceiver receiver, Route route, String filterText, Vehicle vehicle, Float minLimit, Float maxLimit) {
        this.receiver = receiver;
        this.route = route;
        this.filterText = filterText;
        this.vehicle = vehicle;
        this.minLimit = minLimit;
        this.maxLimit = maxLimit;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The reset runs first and regardless of the button pressed, so the route is cleared even
        // when no email is sent.
        receiver.activity.resetRoute();
        if (route != null) {
            MainActivity.sendRouteErrorEmail(receiver.activity, filterText, route, vehicle, minLimit, maxLimit);
        }
    }
}
