/*
 * Clickable span in the info card that queues a restrictions query through
 * MapShapesJobIntentService for the card's current place. Once the query is queued, it hides the
 * card's restrictions view. The place is chosen in the same order as in AirMileRadiusSpan, which
 * differs from the order RemovePlaceSpan uses.
 */
package app.ui;

import android.text.style.ClickableSpan;
import android.view.View;

import app.teltavex.Placemark;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.TrulosLoad;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.services.MapShapesJobIntentService;

public class ShapesSpan extends ClickableSpan {
    public final InfocardFragment fragment;

    public ShapesSpan(InfocardFragment infocardFragment) {
        this.fragment = infocardFragment;
    }

    @Override
    public void onClick(View view) {
        TeltaVex teltaVex;
        // The place is chosen from the load origin first, then the placemark (or its position),
        // then teltaVex.
        TrulosLoad trulosLoad = this.fragment.trulosLoad;
        if (trulosLoad != null) {
            teltaVex = trulosLoad.origin;
        } else {
            Placemark placemark = this.fragment.placemark;
            if (placemark != null) {
                teltaVex = placemark.teltaVex;
                if (teltaVex == null) {
                    TeltaVex.Builder builder = new TeltaVex.Builder();
                    builder.position = placemark.position;
                    teltaVex = builder.build();
                }
            } else {
                teltaVex = this.fragment.teltaVex != null ? this.fragment.teltaVex : null;
            }
        }
        try {
            // The distance passed is 804.67, half of the 1609.34 meters-per-mile factor
            // AirMileRadiusSpan uses. Nothing happens when no place is found or when
            // enqueueQueryRestrictions returns false.
            if (teltaVex == null || !MapShapesJobIntentService.enqueueQueryRestrictions(view.getContext(), teltaVex.position, 804.67d)) {
                return;
            }
            // The view is hidden only after the query was accepted.
            this.fragment.restrictionsView.setVisibility(8);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }
}
