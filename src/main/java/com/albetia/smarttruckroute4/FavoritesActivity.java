package com.albetia.smarttruckroute4;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;

import app.billing.ScrollingActivity;
import app.route.map.Favorite;
import app.ui.FavoritesFragment;

/**
 * Lists the saved favorites and returns the picked one to the caller; a long click opens the
 * favorite for editing.
 */
public class FavoritesActivity extends ScrollingActivity
        implements FavoritesFragment.OnFavoritesListener {

    @Override
    public void onFavoriteClick(TeltaVex teltaVex, Favorite favorite) {
        Intent data = new Intent();
        // The keys are the search result keys, which both callers read back.
        data.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT", teltaVex);
        data.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_FAVORITE_RESULT", favorite);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onFavoriteLongClick(TeltaVex teltaVex, Favorite favorite) {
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
        Fragment fragment = fragmentManager.findFragmentById(R.id.template_fragment);
        // After recreation the fragment manager already holds the fragment, so a new one is added
        // only the first time.
        if (fragment == null) {
            fragment = new FavoritesFragment();
            fragmentManager.beginTransaction().add(R.id.template_fragment, fragment).commit();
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
