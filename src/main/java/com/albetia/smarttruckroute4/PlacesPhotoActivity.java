package com.albetia.smarttruckroute4;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.albetia.smartbusroute4.R;

import app.billing.ScrollingActivity;
import app.ui.PlacesPhotoFragment;

/**
 * Shows the photos of a place. The place and its photo list come as extras and are handed to the
 * fragment as its arguments.
 */
public class PlacesPhotoActivity extends ScrollingActivity {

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
            fragment = new PlacesPhotoFragment();
            // The fragment reads the same extra keys from its arguments.
            fragment.setArguments(getIntent().getExtras());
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
