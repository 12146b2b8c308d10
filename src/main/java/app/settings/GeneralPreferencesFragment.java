/*
 * Shows and manages the general settings screen: it loads the preference XML, mirrors stored
 * values into the widgets, and reacts to clicks and value changes. Counts and sync outcomes arrive
 * asynchronously: clicks and changes hand work to GeoPlacesJobIntentService or
 * TripStatsJobIntentService, and the local broadcast receiver, registered in onCreate and removed
 * in onDestroy, writes the results back into summaries, switches and the shared progress dialog.
 * The value-change listener is registered only between onResume and onPause, and onResume replays
 * it for several keys so the screen reflects stored data each time it returns. A wrong-typed
 * stored value is caught and the matching widget is reset to its default.
 */
package app.settings;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import app.lookup.IndeterminateProgressDialog;
import app.route.map.MapUtils;
import app.settings.widget.DividerItemDecoration;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.preferences.widget.ImageViewPreference;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import com.albetia.smarttruckroute4.util.BootCompletedReceiver;

import java.util.Date;

public class GeneralPreferencesFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Zero is both the starting value of the cached counts and the fallback when a count extra is
     * read. A count must exceed it before a clear action offers confirmation.
     */
    public static final int DEFAULT_COUNT = 0;

    /**
     * Last history count broadcast by the geo-places service. It stays 0 until the query fired
     * from onResume is answered, so a click before then shows the nothing-to-clear toast.
     */
    public long mHistoryCount = DEFAULT_COUNT;
    /**
     * Same role as mHistoryCount for favorites, refreshed by the favorites-count query.
     */
    public long mFavoritesCount = DEFAULT_COUNT;

    /**
     * Progress dialog shared by the sync flows. onActivityResult and the two sync-switch changes
     * create it; the receiver dismisses it and sets it to null when a sync outcome arrives.
     */
    public IndeterminateProgressDialog mProgressDialog;

    /**
     * Receives service results over LocalBroadcastManager. The geo-places extras are checked in
     * order (history count, favorites count, Google API outcome), and only the first one present
     * is handled.
     */
    public final BroadcastReceiver mGeoPlacesReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final FragmentActivity activity = getActivity();
            // Results arriving after the activity finished are dropped, because the code below
            // needs a live activity for strings, toasts and preferences.
            if (MapUtils.isActivityFinished(activity)) return;

            final String action = intent.getAction();
            if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service".equals(action)) {
                if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_history_count")) {
                    mHistoryCount = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_history_count",
                            DEFAULT_COUNT);
                    // The formatted count is built once and used both inside the summary and as
                    // the text to highlight, so the large-size span covers exactly the number
                    // shown. For a count of 12, the resource formats 12, that text is placed into
                    // the summary string, and the same text is enlarged.
                    final String verbatimHistoryCount = getString(
                                R.string.format_number_integer_with_separator, mHistoryCount);
                    final String summary = getString(R.string.pref_clear_history_summary,
                            verbatimHistoryCount);
                    findPreference("PREFS_CLEAR_HISTORY").setSummary(MapUtils.highlightText(summary,
                            verbatimHistoryCount, SettingsPrefs.largeSizeSpan));
                } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorites_count")) {
                    mFavoritesCount = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorites_count",
                            DEFAULT_COUNT);
                    final String verbatimFavoritesCount = getString(
                            R.string.format_number_integer_with_separator, mFavoritesCount);
                    final String summary = getString(R.string.pref_clear_favorites_summary,
                            verbatimFavoritesCount);
                    findPreference("PREFS_CLEAR_FAVORITES").setSummary(MapUtils.highlightText(summary,
                            verbatimFavoritesCount, SettingsPrefs.largeSizeSpan));
                } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_from_google_api")) {
                    // A pending-intent extra means the service needs a user step. That activity is
                    // started with request code 240, which onActivityResult handles by retrying
                    // the sync or unchecking the switch.
                    if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_pending_intent")) {
                        // Start the resolution activity supplied by the service.
                        final Intent pendingIntent = intent.getParcelableExtra(
                                "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_pending_intent");
                        if (pendingIntent != null) {
                            startActivityForResult(pendingIntent, 240);
                        }
                    } else {
                        // A missing error code reads as -2, the same as the explicit do-nothing
                        // code. Such a broadcast leaves the switch untouched but still closes the
                        // progress dialog below.
                        final int geoplacesErrorCode = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code",
                                -2);
                        switch (geoplacesErrorCode) {
                            // Codes 0 and -1 both check the favorites-sync switch. Any other code
                            // except -2 unchecks it and shows a toast; code 7, for example, is
                            // formatted into the auto-sync error text.
                            case 0:
                            case -1:
                                final SwitchPreferenceCompat preference = findPreference(
                                        "PREFS_USE_SYNC_FAVORITES");
                                preference.setChecked(true);
                                break;
                            case -2:
                                break;
                            default:
                                final SwitchPreferenceCompat pref = findPreference("PREFS_USE_SYNC_FAVORITES");
                                pref.setChecked(false);
                                Toast.makeText(activity, getString(R.string.warning_auto_sync_error,
                                        geoplacesErrorCode), Toast.LENGTH_SHORT).show();
                        }
                    }
                    // Every Google API outcome reaches this point, including the pending-intent
                    // case, so the dialog closes whichever branch ran. The null check covers
                    // outcomes that arrive when no dialog was shown.
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                }
            } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_from_google_api")
                    && mProgressDialog != null) {
                // The odometer sync outcome closes the dialog; the odometer report screen asks for
                // sign-in or what to do with an existing backup when it opens.
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    };

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Loads the screen from pref_general. Every key string passed to findPreference in this
        // class refers to a preference defined there.
        addPreferencesFromResource(R.xml.pref_general);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.pref_header_general);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Added here because the preference list view exists only once the fragment's view has
        // been created.
        getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

            // Only request 240, started by the receiver for the Google API resolution, is handled;
            // every other code does nothing here.
            switch (requestCode) {
                case 240:
                    // If DriveHelper.isResultOk accepts the returned data, the sync is started
                    // again under a fresh progress dialog, which the receiver closes on the next
                    // outcome. Otherwise the favorites-sync switch is turned off.
                    if (shared.drive.api.DriveHelper.isResultOk(data)) {
                            final FragmentActivity activity = getActivity();
                            // This return leaves the whole method, so no dialog is shown on a
                            // finishing activity.
                            if (MapUtils.isActivityFinished(activity)) return;
                            mProgressDialog = IndeterminateProgressDialog.show(activity, null,
                                    getString(R.string.warning_enabling_auto_sync),
                                    false, null);
                            mProgressDialog.setCanceledOnTouchOutside(false);
                            GeoPlacesJobIntentService.sync(activity);
                    } else {
                        final SwitchPreferenceCompat preference = findPreference("PREFS_USE_SYNC_FAVORITES");
                        preference.setChecked(false);
                    }
                    break;
                default:
                    break;
            }
    }

    @Override
    public boolean onPreferenceTreeClick(final Preference preference) {

        final FragmentActivity activity = getActivity();
        // With a finished activity, no dialog or toast is attempted and the click goes straight to
        // default handling.
        if (MapUtils.isActivityFinished(activity)) {
            return super.onPreferenceTreeClick(preference);
        }

        final String key = preference.getKey();
        // Every case continues to the super call at the end, so the return value is always the
        // default handling's. Keys not listed here get only that handling.
        switch (key) {
            case "PREFS_ADVANCE": {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.pref_advance_warning_title);
                builder.setMessage(R.string.pref_advance_warning_msg);
                // Non-cancelable, with outside taps disabled, so only OK or Cancel closes the
                // warning.
                builder.setCancelable(false);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The button can fire after the fragment is detached. isAdded guards
                        // getParentFragmentManager, which throws for a fragment not attached to a
                        // manager.
                        if (isAdded()) {
                            final FragmentManager fragmentManager = getParentFragmentManager();
                            final FragmentTransaction fragmentTransaction =
                                    fragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.anim.slide_in_right,
                                    R.anim.slide_out_down, R.anim.slide_in_up, R.anim.slide_out_left);
                            // Replaces the template container with the advanced screen under the
                            // tag PREFS_ADVANCE. addToBackStack lets Back restore this fragment,
                            // using the last two animations set above for that pop.
                            fragmentTransaction.replace(R.id.template_fragment,
                                    new AdvancedSettingsFragment(), "PREFS_ADVANCE");
                            fragmentTransaction.addToBackStack(null);
                            fragmentTransaction.commit();
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, null);
                final Dialog askDialog = builder.create();
                askDialog.setCanceledOnTouchOutside(false);
                askDialog.show();
                break;
            }
            case "PREFS_MAP_AVATAR":
                final FragmentActivity parentActivity = getActivity();
                if (MapUtils.isActivityFinished(parentActivity)) break;
                final AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
                builder.setTitle(R.string.pref_map_avatar_choose);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setNeutralButton(R.string.pref_map_avatar_use_default, new DefaultAvatarClickListener(this));
                // The dialog is created before the chooser listener so the listener can hold it
                // and dismiss it after a pick.
                final AlertDialog alertDialog = builder.create();

                final View.OnClickListener listener = new AvatarChooserClickListener(this, alertDialog);

                // The ScrollView serves only as the parent for inflating layout parameters.
                // Because attachToRoot is false, the chooser layout is not added to it, and the
                // dialog shows the layout directly.
                final ScrollView scrollView = new ScrollView(parentActivity);
                final LayoutInflater inflater = alertDialog.getLayoutInflater();
                final View dialogLayout = inflater.inflate(R.layout.content_avatar_chooser, scrollView, false);
                // All four images share one listener, which tells them apart by view id.
                dialogLayout.findViewById(R.id.avatar_chooser_1).setOnClickListener(listener);
                dialogLayout.findViewById(R.id.avatar_chooser_2).setOnClickListener(listener);
                dialogLayout.findViewById(R.id.avatar_chooser_3).setOnClickListener(listener);
                dialogLayout.findViewById(R.id.avatar_chooser_4).setOnClickListener(listener);
                alertDialog.setView(dialogLayout);
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
                break;
            case "PREFS_CLEAR_HISTORY":
                // Confirmation is offered only when the last broadcast count is above zero.
                // Otherwise, including before any count has arrived, a toast is shown instead.
                if (mHistoryCount > DEFAULT_COUNT) {
                    final AlertDialog.Builder clearHistoryBuilder = new AlertDialog.Builder(activity);
                    clearHistoryBuilder.setTitle(R.string.pref_clear_history_ask_title);
                    clearHistoryBuilder.setMessage(R.string.pref_clear_history_ask_message);
                    clearHistoryBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog can outlive the fragment's attachment, so a null context
                            // skips the work.
                            final Context context = getContext();
                            if (context == null) return;
                            // Deleting and then querying makes the service broadcast the new
                            // count. The receiver writes that count into mHistoryCount and the
                            // summary.
                            GeoPlacesJobIntentService.deleteHistory(context);
                            GeoPlacesJobIntentService.queryHistoryCount(context);
                        }
                    });
                    clearHistoryBuilder.setNegativeButton(android.R.string.no, null);
                    clearHistoryBuilder.show();
                } else {
                    Toast.makeText(activity, R.string.pref_clear_history_toast, Toast.LENGTH_SHORT).show();
                }
                break;
            case "PREFS_CLEAR_FAVORITES":
                if (mFavoritesCount > DEFAULT_COUNT) {
                    final AlertDialog.Builder clearFavoritesBuilder = new AlertDialog.Builder(activity);
                    clearFavoritesBuilder.setTitle(R.string.pref_clear_favorites_ask_title);
                    clearFavoritesBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final Context context = getContext();
                            if (context == null) return;
                            // Removes favorites locally, pushes the change up only when favorites
                            // sync is enabled, then asks for the count so the receiver refreshes
                            // the summary and mFavoritesCount.
                            GeoPlacesJobIntentService.updateRemoveFavorites(context);
                            if (SettingsPrefs.isSyncFavoritesEnabled(context)) {
                                GeoPlacesJobIntentService.syncUp(context);
                            }
                            GeoPlacesJobIntentService.queryFavoritesCount(context);
                        }
                    });
                    clearFavoritesBuilder.setNegativeButton(android.R.string.no, null);
                    clearFavoritesBuilder.show();
                } else {
                    Toast.makeText(activity, R.string.pref_clear_favorites_toast, Toast.LENGTH_SHORT).show();
                }
                break;
            case "PREFS_12_24_HOUR_FORMAT":
                try {
                    // Opens the system date settings. A device with no handler throws
                    // ActivityNotFoundException, which is turned into a toast.
                    startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, R.string.error_no_app_available, Toast.LENGTH_LONG).show();
                }
                break;
        }

        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause, so value changes are handled only while the
        // screen is in the foreground.
        final SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Replays the listener for these keys to bring the widgets in line with stored values. The
        // two clear keys read no value; they trigger the count queries whose answers fill their
        // summaries.
        onSharedPreferenceChanged(prefs, "PREFS_MAP_AVATAR");
        onSharedPreferenceChanged(prefs, "PREFS_NIGHT_MAP_ONLY");
        onSharedPreferenceChanged(prefs, "PREFS_USE_PICTURE_IN_PICTURE_MODE");
        onSharedPreferenceChanged(prefs, "PREFS_USE_METRIC");
        onSharedPreferenceChanged(prefs, "PREFS_SHOW_TIMEZONE");
        onSharedPreferenceChanged(prefs, "PREFS_CLEAR_HISTORY");
        onSharedPreferenceChanged(prefs, "PREFS_CLEAR_FAVORITES");

        final Context context = getContext();
        if (context != null) {
            final Preference advancePreference = getPreferenceScreen().findPreference("PREFS_ADVANCE");
            boolean showAdvance = false;
            try {
                // Read from MapUtils.getAppPreferences rather than the screen's preferences. A
                // missing value keeps the entry hidden.
                showAdvance = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_ADVANCE", false);
            } catch (ClassCastException e) {
                // A non-boolean stored value keeps the entry hidden.
            }
            advancePreference.setVisible(showAdvance);

            final boolean hasPipFeature;
            // Picture-in-picture exists from Android O onward. Older versions, and devices without
            // the system feature, hide the switch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                hasPipFeature = context.getPackageManager()
                        .hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
            } else {
                hasPipFeature = false;
            }
            getPreferenceScreen().findPreference("PREFS_USE_PICTURE_IN_PICTURE_MODE")
                    .setVisible(hasPipFeature);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        if (context != null) {
            // Registered in onCreate and removed in onDestroy, so results still arrive while the
            // fragment is paused or stopped. The receiver checks the activity itself before
            // acting.
            final IntentFilter filter = new IntentFilter(
                    "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
            filter.addAction("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service");
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(mGeoPlacesReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        final Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(mGeoPlacesReceiver);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs,
                                          final String key) {
        // The activity is the context for every case, and a detached fragment ignores the change.
        final Context c = getActivity();
        if (c == null) return;
        try {
            switch (key) {
                case "PREFS_MAP_AVATAR":
                    // Only a missing value sets the default marker here; a stored string leaves
                    // the widget as it is. A non-string value throws ClassCastException, and the
                    // catch block sets the default marker as well.
                    final String currentAvatarUri = prefs.getString(key, null);
                    if (currentAvatarUri == null) {
                        ((ImageViewPreference) findPreference("PREFS_MAP_AVATAR"))
                                .setImageResource(R.drawable.ic_marker_current_position);
                    }
                    break;
                case "PREFS_NIGHT_MAP_ONLY":
                    // Each bare getBoolean only checks the stored type. A non-boolean value throws
                    // ClassCastException, and the catch block resets that switch to the same
                    // default passed here.
                    prefs.getBoolean(key, false);
                    break;
                case "PREFS_USE_NORTH_UP":
                    prefs.getBoolean(key, false);
                    break;
                case "PREFS_USE_PICTURE_IN_PICTURE_MODE":
                    prefs.getBoolean(key, false);
                    break;
                case "PREFS_USE_METRIC":
                    prefs.getBoolean(key, false);
                    break;
                case "PREFS_ALTERNATE_ROAD_NAMES":
                    prefs.getBoolean(key, false);
                    break;
                case "PREFS_SHOW_TIMEZONE": {
                    final Context context = getContext();
                    if (context == null) break;
                    // The summary shows the current time formatted with or without the timezone,
                    // depending on the switch. It is computed on each change and each onResume,
                    // not updated live.
                    final java.text.DateFormat timeFormat = MapUtils
                            .getTimeFormat(context, prefs.getBoolean(
                                    "PREFS_SHOW_TIMEZONE", false));
                    final String currentTimeForTimeZone = timeFormat.format(new Date());
                    final Preference preference = findPreference("PREFS_SHOW_TIMEZONE");
                    preference.setSummary(currentTimeForTimeZone);
                    break;
                }
                case "PREFS_SHOW_STATE_ODOMETER":
                    prefs.getBoolean(key, false);
                    break;
                case "PREFS_SHOW_BOTH_ODOMETERS":
                    prefs.getBoolean(key, false);
                    break;
                case "PREFS_USE_ZOOMCONTROLS":
                    prefs.getBoolean(key, true);
                    break;
                case "PREFS_USE_AUTOZOOM":
                    prefs.getBoolean(key, true);
                    break;
                case "PREFS_USE_AUTOZOOM_MORE":
                    prefs.getBoolean(key, false);
                    break;
                case "PREFS_USE_AUTOZOOM_LESS":
                    prefs.getBoolean(key, false);
                    break;
                case "PREFS_SMOOTH_MAP2":
                    prefs.getBoolean(key, false);
                    break;
                case "PREFS_USE_ANDROID_WEAR":
                    prefs.getBoolean(key, false);
                    break;
                case "PREFS_AUTO_START": {
                    final boolean use = prefs.getBoolean(key, false);
                    final PackageManager pm = c.getPackageManager();
                    // Enables or disables the boot receiver component, so startup on boot follows
                    // the switch. DONT_KILL_APP keeps the running process alive during the change.
                    pm.setComponentEnabledSetting(new ComponentName(c, BootCompletedReceiver.class),
                            (use ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED), PackageManager.DONT_KILL_APP);
                    break;
                }
                case "PREFS_CLEAR_HISTORY":
                    GeoPlacesJobIntentService.queryHistoryCount(c);
                    break;
                case "PREFS_CLEAR_FAVORITES":
                    GeoPlacesJobIntentService.queryFavoritesCount(c);
                    break;
                case "PREFS_USE_SYNC_FAVORITES": {
                    final boolean enabled = prefs.getBoolean(key, false);
                    // Turning sync on shows the progress dialog that the receiver closes on the
                    // Google API outcome; turning it off calls disableSync with no dialog. This
                    // key is not replayed in onResume, so the dialog appears only on a real
                    // change.
                    if (enabled) {
                        mProgressDialog = IndeterminateProgressDialog.show(c, null,
                                getString(R.string.warning_enabling_auto_sync),
                                false, null);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        GeoPlacesJobIntentService.sync(c);
                    } else {
                        GeoPlacesJobIntentService.disableSync(c);
                    }
                    break;
                }
                case "PREFS_USE_SYNC_ODOMETER": {
                    final boolean enabled2 = prefs.getBoolean(key, false);
                    // This dialog is only shown here. The receiver dismisses it on the odometer
                    // sync result, which is flagged as from the Google API.
                    if (enabled2) {
                        mProgressDialog = IndeterminateProgressDialog.show(c, null,
                                getString(R.string.warning_enabling_auto_sync),
                                false, null);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        TripStatsJobIntentService.enqueueEnableSync(c);
                    }
                    break;
                }
                case "PREFS_FORCE_GPS_PROVIDER2": {
                    // Warns that the app will restart. The dialog cannot be closed any way other
                    // than pressing OK.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(c);
                    builder.setMessage(getString(R.string.warning_factory_reset_restart, getString(android.R.string.ok)));
                    builder.setCancelable(false);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            final Activity activity = getActivity();
                            if (!MapUtils.isActivityFinished(activity)) {
                                final AlarmManager alarmManager = (AlarmManager)
                                        activity.getSystemService(Context.ALARM_SERVICE);
                                if (alarmManager != null) {
                                    // Schedules MainActivity about 1000 ms later through
                                    // AlarmManager. FLAG_CANCEL_CURRENT replaces an earlier
                                    // pending intent with the same request code. System.exit(0)
                                    // then ends the process whether or not the alarm was set.
                                    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
                                            PendingIntent.getActivity(activity.getApplicationContext(),
                                                    123456, new Intent(activity.getApplicationContext(),
                                                            MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                                }
                            }
                            System.exit(0);
                        }
                    });
                    final Dialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    // falls through
                }
                case "PREFS_SURVEY_PARTICIPATION2":
                    prefs.getBoolean(key, true);
                    // Removes PREFS_LAST_ENTRANCE_SURVEY from the app preferences whenever this
                    // switch changes; the catch block does the same when it resets the switch.
                    MapUtils.getAppPreferences(c).edit().remove("PREFS_LAST_ENTRANCE_SURVEY").apply();
                    break;
            }
        } catch (ClassCastException e) {
            // Load default value of this key.
            final Preference pref = findPreference(key);
            switch (key) {
                case "PREFS_NIGHT_MAP_ONLY":
                    ((SwitchPreferenceCompat) pref).setChecked(false);
                    break;
                case "PREFS_USE_PICTURE_IN_PICTURE_MODE":
                    ((SwitchPreferenceCompat) pref).setChecked(false);
                    break;
                case "PREFS_SHOW_STATE_ODOMETER":
                    ((SwitchPreferenceCompat) pref).setChecked(false);
                    break;
                case "PREFS_SHOW_BOTH_ODOMETERS":
                    ((SwitchPreferenceCompat) pref).setChecked(false);
                    break;
                case "PREFS_USE_ZOOMCONTROLS":
                    ((SwitchPreferenceCompat) pref).setChecked(true);
                    break;
                case "PREFS_USE_AUTOZOOM":
                    ((SwitchPreferenceCompat) pref).setChecked(true);
                    break;
                case "PREFS_USE_AUTOZOOM_MORE":
                    ((SwitchPreferenceCompat) pref).setChecked(false);
                    break;
                case "PREFS_USE_AUTOZOOM_LESS":
                    ((SwitchPreferenceCompat) pref).setChecked(false);
                    break;
                case "PREFS_SMOOTH_MAP2":
                    ((SwitchPreferenceCompat) pref).setChecked(false);
                    break;
                case "PREFS_USE_ANDROID_WEAR":
                    ((SwitchPreferenceCompat) pref).setChecked(false);
                    break;
                case "PREFS_USE_METRIC":
                    ((SwitchPreferenceCompat) pref).setChecked(false);
                    break;
                case "PREFS_ALTERNATE_ROAD_NAMES":
                    ((SwitchPreferenceCompat) pref).setChecked(false);
                    break;
                case "PREFS_AUTO_START":
                    ((SwitchPreferenceCompat) pref).setChecked(false);
                    break;
                case "PREFS_SURVEY_PARTICIPATION2":
                    ((SwitchPreferenceCompat) pref).setChecked(true);
                    MapUtils.getAppPreferences(c).edit().remove("PREFS_LAST_ENTRANCE_SURVEY").apply();
                    break;
                case "PREFS_SHOW_TIMEZONE":
                    ((SwitchPreferenceCompat) pref).setChecked(false);
                    break;
                case "PREFS_USE_NORTH_UP":
                    ((SwitchPreferenceCompat) pref).setChecked(false);
                    break;
                case "PREFS_USE_SYNC_FAVORITES":
                // Both sync switches reset to off, which matches the false default both are read
                // with above.
                case "PREFS_USE_SYNC_ODOMETER":
                    ((SwitchPreferenceCompat) pref).setChecked(false);
                    break;
                case "PREFS_FORCE_GPS_PROVIDER2":
                    ((SwitchPreferenceCompat) pref).setChecked(true);
                    break;
                case "PREFS_MAP_AVATAR":
                    ((ImageViewPreference) pref).setImageResource(R.drawable.ic_marker_current_position);
                    break;
            }
        }
    }
}
