/*
 * Hosts every settings screen in the single R.id.template_fragment container. onCreate shows the
 * root SettingsFragment, or one screen named by an intent extra. Header clicks in a preference
 * list reach onPreferenceStartFragment, which swaps in the sub-screen and pushes it on the back
 * stack. Back and Up pop that stack, but first catch unsaved vehicle changes with a dialog. When
 * the stack empties they reset the title to originalTitle, and the current title is saved and
 * restored when the activity is recreated.
 */
package com.albetia.smarttruckroute4;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.albetia.smartbusroute4.R;

import app.ui.AccountFragment;
import app.settings.TtsSettingsFragment;
import app.settings.HazmatSettingsFragment;
import app.settings.PoiSettingsFragment;
import app.settings.RouteSettingsFragment;
import app.settings.SideMenuPreferencesFragment;
import app.settings.TruckStopsPreferenceFragment;
import app.settings.TrulosPrefsFragment;
import app.settings.VehiclePreferenceFragment;
import app.settings.DrivingAssistsFragment;
import app.settings.AboutFragment;
import app.settings.GeneralPreferencesFragment;
import app.settings.widget.DividerItemDecoration;
import app.ui.OdometerReportFragment;
import app.billing.ScrollingActivity;

public class SettingsActivity extends ScrollingActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback
{
    /**
     * Title shown at the bottom of the stack: the activity title, or the screen's own string when
     * onCreate opened a screen directly.
     */
    public CharSequence originalTitle;

    public SettingsActivity()
    {
    }

    /**
     * Calls the parent's onBackPressed rather than this class's override, so the unsaved-changes
     * check is not run again and the dialog does not reopen.
     */
    public void restoreTitle() {
        super.onBackPressed();
        if (getSupportFragmentManager().getBackStackEntryCount()==0)
            setTitle(originalTitle);
    }

    /**
     * Maps a header key to a new sub-screen; unknown keys return false, leaving the click
     * unhandled here.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref)
    {
        final Fragment fragment;
        switch (pref.getKey()) {
        case "pref_header_route": fragment = new RouteSettingsFragment(); break;
        case "pref_header_general": fragment = new GeneralPreferencesFragment(); break;
        case "pref_header_voice": fragment = new TtsSettingsFragment(); break;
        case "pref_header_driving_assists": fragment = new DrivingAssistsFragment(); break;
        case "pref_header_pois": fragment = new PoiSettingsFragment(); break;
        case "pref_header_vehicle": fragment = VehiclePreferenceFragment.newInstance(null); break;
        case "pref_header_side_menu":
            fragment = new SideMenuPreferencesFragment();
            break;
        case "pref_header_odometer_report":
            fragment = new OdometerReportFragment();
            break;
        case "pref_header_account":
            fragment = AccountFragment.newInstance(null);
            break;
        case "pref_header_about":
            fragment = new AboutFragment();
            break;
        default:
            return false;
        }

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Enter, exit, pop-enter and pop-exit animations, in that order.
        transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_down,
                R.anim.slide_in_up,
                R.anim.slide_out_left
        );
        // The preference key becomes the fragment tag; each push adds one unnamed back stack
        // entry, so one back press pops exactly one screen.
        transaction.replace(R.id.template_fragment, fragment, pref.getKey());
        transaction.addToBackStack(null);
        // Allows the commit after state is saved instead of throwing, at the risk of the change
        // being lost if the activity is restored.
        transaction.commitAllowingStateLoss();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        final FragmentManager manager = getSupportFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.template_fragment);

        // Offers three choices: save then go back, go back via refreshPreferences without saving,
        // or cancel and stay.
        if (fragment instanceof VehiclePreferenceFragment &&
                ((VehiclePreferenceFragment)fragment).hasUnsavedChanges(this)) {
            final Fragment vehFragment = fragment;
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage("Save changes to the current Vehicle Configuration?");
            alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ((VehiclePreferenceFragment)vehFragment).saveVehicle(SettingsActivity.this);
                    restoreTitle();
                }
            });
            // A null listener just dismisses the dialog, keeping the vehicle screen and its edits.
            alertBuilder.setNegativeButton(android.R.string.cancel, null);

            alertBuilder.setNeutralButton("Continue without saving", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ((VehiclePreferenceFragment)vehFragment).refreshPreferences();
                    restoreTitle();
                }
            });

            alertBuilder.show();
            return;
        }

        // Normal back: pops a screen or finishes the activity, resetting the title once the stack
        // is empty.
        super.onBackPressed();
        if (manager.getBackStackEntryCount()==0)
            setTitle(originalTitle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Read before the switch below, which may replace it with a screen's own title.
        originalTitle = getTitle();

        FragmentManager manager = getSupportFragmentManager();

        Fragment fragment = manager.findFragmentById(R.id.template_fragment);
        // After recreation the fragment manager has already restored the screen, so adding another
        // would stack a duplicate.
        if (fragment == null) {
            String tag = null;
            // The extra key is the package name plus ".prefs"; a missing or null value becomes ""
            // and falls to the root screen.
            String prefsExtraKey = getPackageName() + ".prefs";
            if (getIntent().hasExtra(prefsExtraKey))
                tag = getIntent().getStringExtra(prefsExtraKey);
            if (tag == null)
                tag = "";

            switch (tag) {
            // Example: the extra "pref_header_hazmat" adds HazmatSettingsFragment and sets
            // originalTitle to the pref_hazmat_title string; any other value adds the root list
            // with a null tag.
            default: fragment = new SettingsFragment(); tag = null; break;
            case "pref_header_route": fragment = new RouteSettingsFragment(); originalTitle = getString(R.string.pref_header_route); break;
            case "pref_header_driving_assists": fragment = new DrivingAssistsFragment(); originalTitle = getString(R.string.pref_header_driving_assists); break;
            case "pref_header_pois": fragment = new PoiSettingsFragment(); originalTitle = getString(R.string.pref_header_pois); break;
            case "pref_header_truck_stops": fragment = new TruckStopsPreferenceFragment(); originalTitle = getString(R.string.pref_header_truck_stops); break;
            case "pref_header_hazmat": fragment = new HazmatSettingsFragment(); originalTitle = getString(R.string.pref_hazmat_title); break;
            case "pref_header_trulos": fragment = new TrulosPrefsFragment(); originalTitle = getString(R.string.pref_header_trulos); break;
            }

            FragmentTransaction transaction = manager.beginTransaction();
            // Added without a back stack entry, so this first screen sits at a back stack count of
            // zero.
            transaction.add(R.id.template_fragment, fragment, tag);
            transaction.commit();
        }

        // Runs after the switch, so the saved title overrides whatever the switch chose.
        if (savedInstanceState != null)
            setTitle(savedInstanceState.getCharSequence("SettingsActivity.title"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId()== android.R.id.home) {
            FragmentManager manager = getSupportFragmentManager();
            // Finishes when there is nothing to pop, or when state is already saved and popping
            // would throw.
            if (manager.isStateSaved() || manager.getBackStackEntryCount()<=0) {
                finish();
            } else {
                Fragment fragment = manager.findFragmentById(R.id.template_fragment);
                if (fragment instanceof VehiclePreferenceFragment &&
                        ((VehiclePreferenceFragment)fragment).hasUnsavedChanges(this)) {
                    // Sends Up through onBackPressed so unsaved vehicle changes get the same
                    // dialog.
                    onBackPressed();
                    return true;
                }
                manager.popBackStack();
                // popBackStack is asynchronous, so the count still includes the entry being
                // popped; 1 means the bottom screen is about to show.
                if (manager.getBackStackEntryCount() == 1)
                    setTitle(originalTitle);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads back.
        outState.putCharSequence("SettingsActivity.title", getTitle());
    }

    /**
     * Root list of headers; clicks on headers that open a fragment are routed to
     * onPreferenceStartFragment.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat
    {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
        {
            addPreferencesFromResource(R.xml.pref_settings);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);
            getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
        }
    }
}
