/*
 * Chooses where the search starts, from the position in the nav info extra or else the app's last
 * known location. It then attaches PoiCategoryClickListener2 to the category label and adds a
 * POIsAlongTheRouteFragment once. When the fragment reports a pick through onPoiSelected, the
 * place, its amenities and its icon resource go back under the search result keys, and the screen
 * closes.
 */
package com.albetia.smarttruckroute4;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.smartbusroute4.R;

import app.billing.ScrollingActivity;
import app.teltavex.RouteStep;
import app.ui.PoiCategoryClickListener2;
import app.route.map.MapUtils;

/**
 * Lists points of interest of one category along the route ahead, and returns the picked one to
 * the caller. Tapping the category label offers the categories.
 */
public class POIsAlongTheRouteActivity extends ScrollingActivity
        implements POIsAlongTheRouteFragment.OnPoiSelectedListener {

    public TextView categoryLabel;
    /**
     * Where the search starts: the navigation position when one was passed, else the last known
     * location, else null.
     */
    public LatLng location;
    public POIsAlongTheRouteFragment poiLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pois_along_the_route);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A missing extra, or one without a position, falls through to the last known location.
        RouteStep navInfo = getIntent().getParcelableExtra("com.albetia.smartbusroute4.RouteDetailsActivity.extra_nav_info");
        if (navInfo != null && navInfo.position != null) {
            location = MapUtils.toLatLng(navInfo.position);
        } else {
            // When no location is known either, the field stays null.
            Location lastLocation = Application.getLastLocation();
            if (lastLocation != null) {
                location = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
        }

        categoryLabel = findViewById(R.id.pois_along_the_route_category);
        // The listener is given this activity, which lets it reach the label and the fragment.
        categoryLabel.setOnClickListener(new PoiCategoryClickListener2(this));

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager already holds the fragment, so a new one is added
        // only the first time.
        poiLoader = (POIsAlongTheRouteFragment) fragmentManager.findFragmentById(R.id.pois_along_the_route_fragment);
        if (poiLoader == null) {
            poiLoader = new POIsAlongTheRouteFragment();
            fragmentManager.beginTransaction().add(R.id.pois_along_the_route_fragment, poiLoader).commit();
        }
    }

    @Override
    public void onPoiSelected(TeltaVex place, PoiAmenities amenities, int placeIconRes) {
        final Intent intent = new Intent();
        intent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT", place);
        intent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_AMENITIES_RESULT", amenities);
        // The icon is passed as a resource id so the caller can show the same marker without
        // knowing the category.
        intent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT", placeIconRes);
        // RESULT_OK is set only on a pick; leaving with the up button sets no result.
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
