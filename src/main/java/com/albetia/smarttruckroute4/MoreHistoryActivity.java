/*
 * Shows the place history in a MoreHistoryFragment and hands the chosen entry back to the calling
 * activity. A selection puts the TeltaVex and its Favorite into the result intent with RESULT_OK,
 * then closes the screen. The menu's clear action asks for confirmation. If the user accepts, it
 * deletes the history through GeoPlacesJobIntentService and closes without setting a result, as
 * the up button also does.
 */
package com.albetia.smarttruckroute4;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import app.billing.ScrollingActivity;
import app.ui.MoreHistoryFragment;
import app.route.map.Favorite;

public class MoreHistoryActivity extends ScrollingActivity
        implements MoreHistoryFragment.OnMoreHistoryListener {

    /**
     * Called by the fragment; both extras are written, favorite included even when it is null.
     */
    @Override
    public void onHistoryItemSelected(TeltaVex teltaVex, Favorite favorite) {
        // Add Geo Place to Intent result
        Intent data = new Intent();
        data.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT", teltaVex);
        data.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_FAVORITE_RESULT", favorite);
        setResult(RESULT_OK, data);
        finish();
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
        // On recreation the restored fragment is reused; a new one is added only when the
        // container is empty, so the list is not added twice.
        Fragment fragment = fragmentManager.findFragmentById(R.id.template_fragment);
        if (fragment == null) {
            fragment = new MoreHistoryFragment();
            fragmentManager.beginTransaction().add(R.id.template_fragment, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_more_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Up closes the screen; with no setResult call the caller sees the default canceled
        // result.
        if (id == android.R.id.home) {
            finish();
            return true;

        } else if (id == R.id.action_clear_history) {
            // History is deleted only after the user confirms in this dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.explore_clear_history_ask_title);
            builder.setMessage(R.string.explore_clear_history_ask_message);
            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // History removal is handed to the service, and then the screen closes with no
                    // result set.
                    GeoPlacesJobIntentService.deleteHistory(MoreHistoryActivity.this);
                    finish();
                }
            });
            // A null listener makes "no" simply dismiss the dialog and keep the history.
            builder.setNegativeButton(android.R.string.no, null);
            builder.show();
            return true;
        }
        // Items other than up and clear fall through to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
