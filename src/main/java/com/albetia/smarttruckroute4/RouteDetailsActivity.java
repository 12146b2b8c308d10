package com.albetia.smarttruckroute4;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import com.albetia.smartbusroute4.R;

import app.billing.ScrollingActivity;
import app.teltavex.RouteStep;

/**
 * Shows the route summary above the list of route steps. A picked step is returned to the caller,
 * and a result from the POIs or elevations screens is passed on unchanged.
 */
public class RouteDetailsActivity extends ScrollingActivity
        implements RouteDetailsFragment.OnItemClickListener {

    /**
     * The navigation state when the screen was opened; null when no route is being navigated.
     */
    public RouteStep navInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_details);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        navInfo = getIntent().getParcelableExtra("com.albetia.smartbusroute4.RouteDetailsActivity.extra_nav_info");

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager already holds both fragments, so they are added
        // only the first time.
        if (fragmentManager.findFragmentById(R.id.route_summary_fragment) == null) {
            fragmentManager.beginTransaction().add(R.id.route_summary_fragment, new RouteSummaryFragment()).commit();
        }
        RouteDetailsFragment detailsFragment = (RouteDetailsFragment) fragmentManager.findFragmentById(R.id.route_details_fragment);
        if (detailsFragment == null) {
            detailsFragment = new RouteDetailsFragment();
            fragmentManager.beginTransaction().add(R.id.route_details_fragment, detailsFragment).commit();
        }
        // The list marks the current step and counts the remaining distance from it.
        detailsFragment.navigationState = navInfo;
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent data = new Intent();
        data.putExtra("com.albetia.smartbusroute4.RouteDetailsActivity.extra_route_details_result", position);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A place picked on the POIs screen goes back to the map, which started this screen with
        // the same request code 246.
        if (requestCode == 246 && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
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
