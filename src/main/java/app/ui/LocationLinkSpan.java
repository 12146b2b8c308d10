package app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.InfocardFragment;

/**
 * Clickable link that opens the report composer for the location of the item shown in the {@link InfocardFragment}.
 */
public class LocationLinkSpan extends ClickableSpan {
    /**
     * Any of the fragment's via, load or place may be null; the click does nothing when none of
     * them is set.
     */
    public final InfocardFragment fragment;

    public LocationLinkSpan(InfocardFragment /* not null */ fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View /* not null */ widget) {
        LatLon location = null;

        // The order decides which location wins when more than one is set: a via point first, then
        // the load origin, then the place.
        if (fragment.placemark != null) {
            location = fragment.placemark.position;
        } else if (fragment.trulosLoad != null) {
            location = fragment.trulosLoad.origin.position;
        } else if (fragment.teltaVex != null) {
            location = fragment.teltaVex.position;
        }

        if (location != null) {
            fragment.showReport(location);
        }
    }
}
