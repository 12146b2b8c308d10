/*
 * Row click handler in the route details list that calls showIftaDialog on the fragment that owns
 * the adapter.
 */
package app.ui;

import android.view.View;

import com.albetia.smarttruckroute4.RouteDetailsFragment;

public class RouteDetailsMenuClickListener extends RouteDetailsFragment.RouteViewHolderClickListener {
    public final RouteDetailsFragment.RouteDetailsAdapter adapter;
    /**
     * The adapter is kept only to reach its fragment, and the view holder goes to the superclass.
     */
    public RouteDetailsMenuClickListener(RouteDetailsFragment.RouteDetailsAdapter routeDetailsAdapter, RouteDetailsFragment.RouteDetailsViewHolder routeDetailsViewHolder) {
        super(routeDetailsViewHolder);
        this.adapter = routeDetailsAdapter;
    }

    @Override
    public void onClick(View view) {
        this.adapter.fragment.showIftaDialog();
    }
}
