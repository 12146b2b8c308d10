package com.albetia.smarttruckroute4;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;

import app.billing.ScrollingActivity;
import app.route.map.MapUtils;

/**
 * Shows Street View at a place, or at a known panorama when one is passed. In pinpoint mode the
 * panorama the user ends on is returned to the caller.
 */
public class StreetViewActivity extends ScrollingActivity implements OnStreetViewPanoramaReadyCallback {

    public TeltaVex teltaVex;
    public StreetViewJobIntentService.StreetViewPosition info;
    public boolean pinpoint;
    public StreetViewPanorama panorama;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        final Intent intent = getIntent();
        teltaVex = intent.getParcelableExtra("com.albetia.smartbusroute4.StreetViewActivity.extra.teltaVex");
        info = intent.getParcelableExtra("com.albetia.smartbusroute4.StreetViewActivity.extra.info");
        pinpoint = intent.getBooleanExtra("com.albetia.smartbusroute4.StreetViewActivity.extra.pinpoint", false);

        // The panorama fragment is a framework fragment, so it lives in the framework manager.
        FragmentManager fragmentManager = getFragmentManager();
        MyStreetViewPanoramaFragment fragment = (MyStreetViewPanoramaFragment) fragmentManager.findFragmentById(R.id.template_fragment);
        if (fragment == null) {
            fragment = new MyStreetViewPanoramaFragment();
            fragmentManager.beginTransaction().add(R.id.template_fragment, fragment).commit();
        }
        fragment.getStreetViewPanoramaAsync(this);
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
        panorama = streetViewPanorama;
        // A known panorama id is the exact view; otherwise the panorama nearest the place is shown.
        if (info != null && info.panoId != null) {
            panorama.setPosition(info.panoId);
        } else if (info != null && info.location != null) {
            panorama.setPosition(info.location);
        } else if (teltaVex != null && teltaVex.position != null) {
            panorama.setPosition(MapUtils.toLatLng(teltaVex.position));
        }
    }

    @Override
    public void finish() {
        // In pinpoint mode the caller gets the panorama shown last, whichever way the screen is
        // left.
        if (pinpoint && panorama != null) {
            StreetViewPanoramaLocation location = panorama.getLocation();
            if (location != null) {
                setResult(RESULT_OK, new Intent().putExtra("com.albetia.smartbusroute4.StreetViewActivity.extra.result.panoramainfo",
                        new StreetViewJobIntentService.StreetViewPosition(location.panoId, location.position,
                                panorama.getPanoramaCamera().bearing)));
            }
        }
        super.finish();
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
