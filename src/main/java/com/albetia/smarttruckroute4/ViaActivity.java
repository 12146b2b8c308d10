package com.albetia.smarttruckroute4;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.FragmentManager;

import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import app.billing.ScrollingActivity;
import app.lookup.DoubleEditTextDialogHelper;
import app.teltavex.RouteRepository;
import app.ui.ViaSaveDialogShowListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user edit the vias and destination of the route, and returns the edited list to the
 * caller. An itinerary passed in the via bundle extra replaces the current route's places.
 */
public class ViaActivity extends ScrollingActivity {

    public ViaFragment viaFragment;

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
        FragmentManager fragmentManager = getSupportFragmentManager();
        viaFragment = (ViaFragment) fragmentManager.findFragmentById(R.id.template_fragment);
        // After recreation the fragment manager already holds the fragment, with its own saved
        // list, so the extra is only read the first time.
        if (viaFragment == null) {
            viaFragment = new ViaFragment();
            // commitNow runs the fragment's onCreate, which builds the adapter filled below.
            fragmentManager.beginTransaction().add(R.id.template_fragment, viaFragment).commitNow();
            Bundle viaBundle = getIntent().getBundleExtra("com.albetia.smartbusroute4.viaactivity.extra_via_bundle");
            if (viaBundle != null) {
                viaBundle.setClassLoader(TeltaVex.class.getClassLoader());
                TeltaVex destination = viaBundle.getParcelable("com.albetia.smartbusroute4.viaactivity.extra_via_destination");
                if (destination != null) {
                    // The vias come first and the destination last, the order the adapter keeps.
                    List<TeltaVex> places = new ArrayList<>();
                    List<TeltaVex> vias = viaBundle.getParcelableArrayList("com.albetia.smartbusroute4.viaactivity.extra_via_list");
                    if (vias != null) {
                        places.addAll(vias);
                    }
                    places.add(destination);
                    viaFragment.adapter.loadPlaces(places);
                }
                viaFragment.itineraryLabel = viaBundle.getString("com.albetia.smartbusroute4.viaactivity.extra_via_itinerary_label");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_via, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_via_done) {
            // An empty list has no destination to return, so the screen just closes.
            if (viaFragment.adapter.getItemCount() > 0) {
                setResult(RESULT_OK, viaFragment.buildResultIntent());
            }
            finish();
            return true;
        } else if (id == R.id.action_via_save) {
            showSaveDialog();
            return true;
        } else if (id == R.id.action_via_optimize) {
            // The service answers with the whole list, destination included, in its new order.
            Route route = RouteRepository.getInstance2().getRoute();
            if (route != null) {
                Intent intent = new Intent(this, GeoPlacesJobIntentService.class)
                        .setAction("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.optimize_via")
                        .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_teltavex", route.startPlace)
                        .putParcelableArrayListExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_geoplaces",
                                new ArrayList<>(viaFragment.adapter.places));
                JobIntentService.enqueueWork(getApplicationContext(), GeoPlacesJobIntentService.class, 2147475647, intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for an itinerary name. The Save button is wired on show by ViaSaveDialogShowListener,
     * so an empty name keeps the dialog open.
     */
    public final void showSaveDialog() {
        if (viaFragment.saveDialog != null) {
            viaFragment.saveDialog.dialog.cancel();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.manage_via_save);
        builder.setPositiveButton(R.string.action_save, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        DoubleEditTextDialogHelper saveDialog = new DoubleEditTextDialogHelper(dialog);
        viaFragment.saveDialog = saveDialog;
        dialog.setOnShowListener(new ViaSaveDialogShowListener(viaFragment));
        saveDialog.keyEditText.setHint(R.string.manage_via_save_hint);
        saveDialog.keyEditText.setInputType(EditorInfo.TYPE_CLASS_TEXT);
        saveDialog.valueEditText.setVisibility(View.GONE);
        if (viaFragment.itineraryLabel != null) {
            saveDialog.keyEditText.append(viaFragment.itineraryLabel);
        }
        dialog.show();
    }
}
