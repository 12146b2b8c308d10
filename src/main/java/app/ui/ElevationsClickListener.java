/*
 * Row click handler in the route details list that opens the elevations screen. It acts only when
 * its activity is a RouteDetailsActivity. It passes that activity's navInfo route step as an extra
 * when present and starts the screen for a result with request code 246.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.teltavex.RouteStep;
import com.albetia.smarttruckroute4.ElevationsActivity;
import com.albetia.smarttruckroute4.RouteDetailsActivity;
import com.albetia.smarttruckroute4.RouteDetailsFragment;

import java.util.Objects;

public class ElevationsClickListener extends RouteDetailsFragment.RouteViewHolderClickListener {
    public final Activity activity;
    /**
     * The adapter argument is not stored. Only the view holder is handed to the superclass.
     */
    public ElevationsClickListener(RouteDetailsFragment.RouteDetailsAdapter routeDetailsAdapter, RouteDetailsFragment.RouteDetailsViewHolder routeDetailsViewHolder, Activity activity2) {
        super(routeDetailsViewHolder);
        this.activity = activity2;
    }

    @Override
    public void onClick(View view) {
        Activity activity2 = this.activity;
        if (activity2 instanceof RouteDetailsActivity) {
            RouteDetailsActivity routeDetailsActivity = (RouteDetailsActivity) activity2;
            Objects.requireNonNull(routeDetailsActivity);
            Intent intent = new Intent(routeDetailsActivity, ElevationsActivity.class);
            RouteStep routeStep = routeDetailsActivity.navInfo;
            if (routeStep != null) {
                // Without navInfo the screen is started with no extra at all.
                intent.putExtra("com.albetia.smartbusroute4.RouteDetailsActivity.extra_nav_info", routeStep);
            }
            // PoiAlongRouteClickListener uses this same request code for its screen.
            routeDetailsActivity.startActivityForResult(intent, 246);
        }
    }
}
