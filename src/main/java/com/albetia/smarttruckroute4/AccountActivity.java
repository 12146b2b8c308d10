/*
 * Hosts an AccountFragment in the shared template layout with an up arrow in the toolbar. It
 * passes an optional show-plans flag from the launching intent into the fragment's arguments.
 */
package com.albetia.smarttruckroute4;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.albetia.smartbusroute4.R;

import app.billing.ScrollingActivity;
import app.ui.AccountFragment;

public class AccountActivity extends ScrollingActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        FragmentManager fm = getSupportFragmentManager();
        // The fragment is added only when the container is empty, so after a configuration change
        // the restored fragment is kept and a second one is not stacked on it.
        if (fm.findFragmentById(R.id.template_fragment) == null) {
            // The arguments stay null unless the launching intent carries the show-plans extra, so
            // newInstance receives null rather than a bundle holding false.
            Bundle args = null;
            if (getIntent().hasExtra("com.albetia.smartbusroute4.accountfragment.extra.show_plans")) {
                args = new Bundle();
                args.putBoolean("com.albetia.smartbusroute4.accountfragment.extra.show_plans", getIntent().getBooleanExtra("com.albetia.smartbusroute4.accountfragment.extra.show_plans", false));
            }
            Fragment f = AccountFragment.newInstance(args);
            FragmentTransaction backStackRecord = fm.beginTransaction();
            backStackRecord.add(R.id.template_fragment, f);
            backStackRecord.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A match on this platform item id finishes the activity instead of navigating to a
        // parent, and any other item falls through to the superclass.
        if (item.getItemId() == 16908332) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
