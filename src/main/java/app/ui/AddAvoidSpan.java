/*
 * Clickable span on the info card that asks for confirmation and then adds the shown place as an
 * avoid. It passes the place to the fragment listener's onGeoPlaces. On success it clears the
 * fragment's request code and closes the card.
 */
package app.ui;

import android.content.DialogInterface;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.InfocardFragment;

/**
 * Add Avoid clickable span.
 */
public class AddAvoidSpan extends ClickableSpan  {
    public final InfocardFragment fragment;

    public AddAvoidSpan(InfocardFragment /* not null */ fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View /* not null */ widget) {
        final android.content.Context context = widget.getContext();

        AlertDialog.Builder /* not null */ builder = new AlertDialog.Builder(context);

        builder.setMessage(R.string.warning_add_avoid);
        builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The place is chosen in this priority order: the load's origin, then the
                // placemark's place, then the fragment's own place. A placemark without a place
                // gets one built from its position and target name.
                TeltaVex model_place = null;
                if (fragment.trulosLoad != null) {
                    model_place = fragment.trulosLoad.origin;
                } else {
                    if (fragment.placemark != null) {
                        model_place = fragment.placemark.teltaVex;
                        if (model_place == null) {
                            TeltaVex.Builder teltavexBuilder = new TeltaVex.Builder();
                            teltavexBuilder.position = fragment.placemark.position;
                            teltavexBuilder.name = fragment.placemark.targetName;
                            model_place = teltavexBuilder.build();
                        }
                    } else if (fragment.teltaVex != null) {
                        model_place = fragment.teltaVex;
                    }
                }

                // If none of the three sources is set, OK does nothing.
                if (model_place != null) {
                    // onGeoPlaces reports whether the avoid was added. The card is closed only on
                    // true, so a refused place leaves the card open with its request code intact.
                    boolean addedAvoid = fragment.listener.onGeoPlaces(new TeltaVex[]{ model_place });
                    if (addedAvoid) {
                        // clear routeId
                        fragment.requestCode = null;
                        fragment.listener.onClose();
                    }
                }
            }
        });
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton(android.R.string.cancel, null);

        builder.show();
    }
}
