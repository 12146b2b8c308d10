/*
 * Maps the position chosen in a POI category list to a fixed category id. It then opens the
 * nearby-POI screen from the fragment, passing that id and the fragment's map center as extras and
 * asking for a result with request code 241.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.route.map.MapUtils;

import com.albetia.smarttruckroute4.NearbyPoisActivity;
import com.albetia.smarttruckroute4.SearchPoiFragment;

public class PoiCategoryDialogListener implements DialogInterface.OnClickListener {
    public final SearchPoiFragment fragment;

    public PoiCategoryDialogListener(final SearchPoiFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        int poiCategoryId;
        // Positions 0 to 11 each have their own id. Any other value returns without opening
        // anything, including the negative button constants a dialog can send.
        switch (which) {
            case 0:
                poiCategoryId = 721211;
                break;
            case 1:
                poiCategoryId = 9522;
                break;
            case 2:
                poiCategoryId = 10000010;
                break;
            case 3:
                poiCategoryId = 9710;
                break;
            case 4:
                poiCategoryId = 5540;
                break;
            case 5:
                poiCategoryId = 10000002;
                break;
            case 6:
                poiCategoryId = 9720;
                break;
            case 7:
                poiCategoryId = 7897;
                break;
            case 8:
                poiCategoryId = 10000001;
                break;
            case 9:
                poiCategoryId = 10000003;
                break;
            case 10:
                poiCategoryId = 10000005;
                break;
            case 11:
                poiCategoryId = 10000009;
                break;
            default:
                return;
        }

        // The screen is started from the fragment rather than the activity, so the result goes
        // back to the fragment. Nothing starts when MapUtils reports the activity as finished.
        final Activity activity = fragment.getActivity();
        if (!MapUtils.isActivityFinished(activity)) {
            fragment.startActivityForResult(new Intent(activity, NearbyPoisActivity.class)
                            .putExtra("com.albetia.smartbusroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", poiCategoryId)
                            .putExtra("com.albetia.smartbusroute4.NearbyPoisActivity.EXTRA_PARAM_MAP_CENTER", fragment.mapCenter),
                    241);
        }
    }
}
