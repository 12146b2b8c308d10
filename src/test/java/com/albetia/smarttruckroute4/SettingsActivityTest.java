package com.albetia.smarttruckroute4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.albetia.smartbusroute4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.settings.AboutFragment;
import app.settings.DrivingAssistsFragment;
import app.settings.GeneralPreferencesFragment;
import app.settings.HazmatSettingsFragment;
import app.settings.PoiSettingsFragment;
import app.settings.RouteSettingsFragment;
import app.settings.SideMenuPreferencesFragment;
import app.settings.TruckStopsPreferenceFragment;
import app.settings.TrulosPrefsFragment;
import app.settings.TtsSettingsFragment;
import app.settings.VehiclePreferenceFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    static SettingsActivity open(String header) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        if (header != null) intent.putExtra(RuntimeEnvironment.getApplication().getPackageName() + ".prefs", header);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static Fragment shown(SettingsActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity.getSupportFragmentManager().findFragmentById(R.id.template_fragment);
    }

    @Test
    public void headerExtraOpensItsScreen() {
        Object[][] headers = {
                {"pref_header_route", RouteSettingsFragment.class},
                {"pref_header_driving_assists", DrivingAssistsFragment.class},
                {"pref_header_pois", PoiSettingsFragment.class},
                {"pref_header_truck_stops", TruckStopsPreferenceFragment.class},
                {"pref_header_hazmat", HazmatSettingsFragment.class},
                {"pref_header_trulos", TrulosPrefsFragment.class}};
        for (Object[] header : headers) {
            SettingsActivity activity = open((String) header[0]);
            assertEquals((String) header[0], header[1], shown(activity).getClass());
        }
    }

    @Test
    public void rootHeadersOpenTheirScreens() {
        Object[][] headers = {
                {"pref_header_vehicle", VehiclePreferenceFragment.class},
                {"pref_header_general", GeneralPreferencesFragment.class},
                {"pref_header_voice", TtsSettingsFragment.class},
                {"pref_header_side_menu", SideMenuPreferencesFragment.class},
                {"pref_header_about", AboutFragment.class}};
        for (Object[] header : headers) {
            SettingsActivity activity = open(null);
            PreferenceFragmentCompat root = (PreferenceFragmentCompat) shown(activity);
            root.findPreference((String) header[0]).performClick();
            ShadowLooper.idleMainLooper();
            Fragment screen = shown(activity);
            assertEquals((String) header[0], header[1], screen.getClass());
            assertTrue(header[0] + " has a view", screen.getView() != null);
        }
    }
}
