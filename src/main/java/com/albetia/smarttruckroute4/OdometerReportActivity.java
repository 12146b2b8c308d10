/*
 * Hosts the odometer report fragment in the shared template layout under a toolbar with an Up
 * button. Pressing Up finishes the activity.
 */
package com.albetia.smarttruckroute4;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.appcompat.app.ActionBar;

import androidx.fragment.app.FragmentManager;

import com.albetia.smartbusroute4.R;

import app.billing.ScrollingActivity;
import app.ui.OdometerReportFragment;

public class OdometerReportActivity extends ScrollingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final FragmentManager fragMgr = getSupportFragmentManager();
        // After recreation the fragment manager restores the fragment itself, so a new one is
        // added only when none exists.
        if (fragMgr.findFragmentById(R.id.template_fragment) == null) {
            final OdometerReportFragment fragment = new OdometerReportFragment();
            final FragmentTransaction transaction = fragMgr.beginTransaction();
            transaction.add(R.id.template_fragment, fragment);
            transaction.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
