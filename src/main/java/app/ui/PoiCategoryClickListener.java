/*
 * Handles a pick from the along-the-route category list. The chosen index selects a numeric
 * category code and a label string, and the label is shown on the activity's categoryLabel view. A
 * search for that code at the captured location is then started, and the code is saved as the last
 * category chosen. The index order must match the order of the item list the dialog was built
 * with.
 */
package app.ui;

import android.content.DialogInterface;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.POIsAlongTheRouteActivity;

import java.util.Objects;

import app.util.IntentFactory;
import app.route.map.MapUtils;

public final class PoiCategoryClickListener implements DialogInterface.OnClickListener {
    public final LatLng location;
    public final POIsAlongTheRouteActivity activity;

    public PoiCategoryClickListener(POIsAlongTheRouteActivity poIsAlongTheRouteActivity, LatLng latLng) {
        this.activity = poIsAlongTheRouteActivity;
        this.location = latLng;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        // Set in every case that reaches the search; the default case returns before it is read.
        int category;
        POIsAlongTheRouteActivity poIsAlongTheRouteActivity = this.activity;
        LatLng latLng = this.location;
        // A null activity throws here, before any label or search.
        Objects.requireNonNull(poIsAlongTheRouteActivity);
        // which is the tapped item's zero-based position; items 0 through 11 each pair one code
        // with one label string, for example item 3 gives code 9710 and the weigh-stations label.
        switch (which) {
            case 0:
                category = 721211;
                IntentFactory.showPoiCategoryLabel(poIsAlongTheRouteActivity, R.string.explore_poi_rv_campgrounds, poIsAlongTheRouteActivity.categoryLabel);
                break;
            case 1:
                category = 9522;
                IntentFactory.showPoiCategoryLabel(poIsAlongTheRouteActivity, R.string.explore_poi_truck_stops, poIsAlongTheRouteActivity.categoryLabel);
                break;
            case 2:
                category = 10000010;
                IntentFactory.showPoiCategoryLabel(poIsAlongTheRouteActivity, R.string.explore_poi_retail_outlets, poIsAlongTheRouteActivity.categoryLabel);
                break;
            case 3:
                category = 9710;
                IntentFactory.showPoiCategoryLabel(poIsAlongTheRouteActivity, R.string.explore_poi_weigh_stations, poIsAlongTheRouteActivity.categoryLabel);
                break;
            case 4:
                category = 5540;
                IntentFactory.showPoiCategoryLabel(poIsAlongTheRouteActivity, R.string.explore_poi_gas_stations, poIsAlongTheRouteActivity.categoryLabel);
                break;
            case 5:
                category = 10000002;
                IntentFactory.showPoiCategoryLabel(poIsAlongTheRouteActivity, R.string.explore_poi_cat_scales, poIsAlongTheRouteActivity.categoryLabel);
                break;
            case 6:
                category = 9720;
                IntentFactory.showPoiCategoryLabel(poIsAlongTheRouteActivity, R.string.explore_poi_truck_parking, poIsAlongTheRouteActivity.categoryLabel);
                break;
            case 7:
                category = 7897;
                IntentFactory.showPoiCategoryLabel(poIsAlongTheRouteActivity, R.string.explore_poi_rest_areas, poIsAlongTheRouteActivity.categoryLabel);
                break;
            case 8:
                category = 10000001;
                IntentFactory.showPoiCategoryLabel(poIsAlongTheRouteActivity, R.string.explore_poi_mile_markers, poIsAlongTheRouteActivity.categoryLabel);
                break;
            case 9:
                category = 10000003;
                IntentFactory.showPoiCategoryLabel(poIsAlongTheRouteActivity, R.string.explore_poi_truck_washes, poIsAlongTheRouteActivity.categoryLabel);
                break;
            case 10:
                category = 10000005;
                IntentFactory.showPoiCategoryLabel(poIsAlongTheRouteActivity, R.string.explore_poi_speed_cameras, poIsAlongTheRouteActivity.categoryLabel);
                break;
            case 11:
                category = 10000009;
                IntentFactory.showPoiCategoryLabel(poIsAlongTheRouteActivity, R.string.explore_poi_red_light_cameras, poIsAlongTheRouteActivity.categoryLabel);
                break;
            default:
                // Any other index, such as a negative button value, leaves the label, search and
                // saved preference untouched.
                return;
        }
        // The label is set before the search is started with the chosen code and the location
        // captured when the dialog was built.
        poIsAlongTheRouteActivity.poiLoader.searchAt(category, null, latLng, 0.0f);
        // Stores the code, not the index, under PREFS_LAST_CATEGORY_ALONG_THE_ROUTE, so reordering
        // the items would not change what a saved value means; apply writes asynchronously.
        MapUtils.getAppPreferences(poIsAlongTheRouteActivity).edit().putInt("PREFS_LAST_CATEGORY_ALONG_THE_ROUTE", category).apply();
    }
}
