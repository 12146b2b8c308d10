/*
 * Hosts a FavoritesFragment whose callbacks end up here: a click returns the place and its
 * favorite as the activity result, and a long click opens EditFavoriteActivity for them. The
 * export and import menu items queue work on GeoPlacesJobIntentService, and import first asks the
 * system document picker for a text file. The service reports back through local broadcasts.
 * csvReceiver, registered only between onStart and onStop, turns the export result into a share
 * chooser and the import result into a toast.
 */
package com.albetia.smarttruckroute4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import app.billing.ScrollingActivity;
import app.route.map.Favorite;
import app.ui.FavoritesFragment;
import app.util.IntentFactory;

import java.io.File;

/**
 * Lists the saved favorites and returns the picked one to the caller; a long click opens the
 * favorite for editing. The menu exports them to a CSV file that is then shared, or imports one.
 */
public class FavoritesActivity extends ScrollingActivity
        implements FavoritesFragment.OnFavoritesListener {

    /** Shows the export and import results that GeoPlacesJobIntentService broadcasts. */
    public final BroadcastReceiver csvReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An export result carries the written file's path; an empty or null one means the
            // export failed.
            if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_export_csv_filename")) {
                String fileName = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_export_csv_filename");
                if (TextUtils.isEmpty(fileName)) {
                    Toast.makeText(FavoritesActivity.this, R.string.warning_export_csv_error, Toast.LENGTH_SHORT).show();
                } else {
                    // FileProvider turns the path into a content uri under this authority, and the
                    // read grant lets the app chosen in the chooser open it.
                    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(FavoritesActivity.this, "com.albetia.smartbusroute4.provider", new File(fileName)))
                            .setType("text/csv")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), getString(R.string.app_favorites)));
                }
            } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_import_csv")) {
                // An error message, when present, replaces the counts; otherwise the toast shows
                // the imported and merged counts, each 0 when its extra is missing.
                String error = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_import_csv_error_msg");
                Toast.makeText(FavoritesActivity.this, error != null ? error : getString(R.string.warning_import_csv_result,
                        intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_import_csv", 0),
                        intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_import_csv_merged", 0)), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    public void onFavoriteClick(TeltaVex teltaVex, Favorite favorite) {
        Intent data = new Intent();
        // The keys are the search result keys, which both callers read back.
        data.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT", teltaVex);
        data.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_FAVORITE_RESULT", favorite);
        // RESULT_OK with both extras is the only result set here; leaving with the up button or
        // back sets none.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onFavoriteLongClick(TeltaVex teltaVex, Favorite favorite) {
        // The long click passes the place and favorite under the service's result keys rather than
        // the search keys used for a click.
        startActivity(new Intent(this, EditFavoriteActivity.class)
                .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex", teltaVex)
                .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite", favorite));
    }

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
        // After recreation the fragment manager already holds the fragment, so a new one is added
        // only the first time.
        Fragment fragment = fragmentManager.findFragmentById(R.id.template_fragment);
        if (fragment == null) {
            fragment = new FavoritesFragment();
            fragmentManager.beginTransaction().add(R.id.template_fragment, fragment).commit();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Results that arrive while the screen is stopped are not received here, so they show no
        // toast or chooser.
        LocalBroadcastManager.getInstance(this).registerReceiver(csvReceiver,
                IntentFactory.createFilter("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service"));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Must pair with the registration in onStart, since the same receiver instance would
        // otherwise stay registered after the screen stops.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(csvReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_favorites, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.action_favorites_export) {
            // Export and import use the same job id 2147475647, as does the optimize action in
            // ViaActivity; JobIntentService expects one id for each service class.
            JobIntentService.enqueueWork(getApplicationContext(), GeoPlacesJobIntentService.class, 2147475647,
                    IntentFactory.createIntent(getApplicationContext(), GeoPlacesJobIntentService.class,
                            "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.export_csv"));
            return true;
        } else if (item.getItemId() == R.id.action_favorites_import) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("text/*"), 1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or a result without data queues no import.
        super.onActivityResult(requestCode, resultCode, data);
        // The picked file is read by the service through the uri the document picker granted.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null) {
            JobIntentService.enqueueWork(getApplicationContext(), GeoPlacesJobIntentService.class, 2147475647,
                    IntentFactory.createIntent(getApplicationContext(), GeoPlacesJobIntentService.class,
                            "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.import_csv")
                            .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_uri", data.getData()));
        }
    }
}
