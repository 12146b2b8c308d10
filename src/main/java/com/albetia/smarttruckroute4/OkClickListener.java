/*
 * Handles OK on the saved-report dialog shown by ReportSaveListener, reading that listener's save
 * flag and its InfocardFragment. When save is set, it redisplays the card's current content,
 * choosing the first match in a fixed priority. Otherwise it clears the fragment's request code
 * and tells the fragment's listener to close.
 */
package com.albetia.smarttruckroute4;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.albetia.smartbusroute4.R;

public class OkClickListener implements DialogInterface.OnClickListener {

    public final ReportSaveListener listener;

    public OkClickListener(ReportSaveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The priority runs trulosLoad, then a restriction with teltaVex, then do-not-enter with
        // teltaVex, then a placemark, then a bare teltaVex; if none is set, nothing is shown.
        if (listener.save) {
            if (listener.fragment.trulosLoad != null) {
                listener.fragment.showTrulosLoad(listener.fragment.trulosLoad);
            } else if (listener.fragment.restriction != null && listener.fragment.teltaVex != null) {
                listener.fragment.showRestriction(listener.fragment.teltaVex, listener.fragment.restriction);
            } else if (listener.fragment.isDoNotEnter && listener.fragment.teltaVex != null) {
                listener.fragment.showDoNotEnter(listener.fragment.teltaVex);
            } else if (listener.fragment.placemark != null) {
                listener.fragment.showPlacemark(listener.fragment.placemark, listener.fragment.amenities);
            } else if (listener.fragment.teltaVex != null) {
                // A teltaVex with the rollover icon gets its own view; one without a poiId is
                // shown as a favorite, and any other is shown with its amenities and icon.
                if (listener.fragment.iconRes == R.drawable.vec_ic_truck_rollover) {
                    listener.fragment.showTruckRollover(listener.fragment.teltaVex);
                } else if (TextUtils.isEmpty(listener.fragment.teltaVex.poiId)) {
                    listener.fragment.showTeltaVexFavorite(listener.fragment.teltaVex, listener.fragment.favorite);
                } else {
                    listener.fragment.showTeltaVexWithIcon(listener.fragment.teltaVex, listener.fragment.amenities, listener.fragment.iconRes);
                }
            }
        } else {
            // Without save the card closes, and requestCode is cleared before onClose is called.
            listener.fragment.requestCode = null;
            listener.fragment.listener.onClose();
        }
    }
}
