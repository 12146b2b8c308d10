/*
 * Shows a per-region odometer report in a list and lets the user clear, share, back up and restore
 * that data and reach the IFTA page. A loader fills the report, and the adapter and the share
 * action both read the shared cursor, where each row holds a region name and a distance and the
 * last row holds the total. Backup actions and data changes go to TripStatsJobIntentService as
 * queued work, and the service's results return as local broadcasts. The receiver is registered
 * only between onStart and onStop, so results that arrive while the fragment is stopped are not
 * handled. The receiver and the options menu share the backup menu icon, the progress dialog and
 * the registration flag.
 */
package app.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import shared.drive.api.DriveHelper;
import app.teltavex.RouteRepository;
import app.lookup.DoubleEditTextDialogHelper;
import app.lookup.IndeterminateProgressDialog;
import app.route.map.MapUtils;
import app.settings.SettingsPrefs;
import app.util.IntentFactory;

import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Objects;

/**
 * Runs the report screen; its nested adapter and every dialog callback read and write the fields
 * below, so all state lives on this fragment instance.
 */
public class OdometerReportFragment extends Fragment {

    public RecyclerView recyclerView;
    public ImageView iftaIcon;
    /**
     * Holds the metric preference from when the view was created; it is passed as the unit flag to
     * formatDistance for every row, and onResume compares it with the current preference to decide
     * whether to redraw.
     */
    public Boolean iftaEnabled;

    /**
     * Kept so that the broadcast receiver and the disable-backup action can swap the cloud icon
     * later; it stays null until onCreateOptionsMenu has run, so any use outside the menu code
     * needs a null check.
     */
    public MenuItem backupMenuItem;
    /**
     * Report rows read by the adapter and the share export; its last row carries the total
     * distance, and null means there is nothing to show or share yet.
     */
    public Cursor cursor;
    /**
     * Cached total, which is the distance in the cursor's last row; null until a bind or the share
     * action reads it, and used as the denominator for each region's percentage.
     */
    public Double totalOdometer;
    /**
     * At most one progress dialog is tracked; any code that shows a new one dismisses the old one
     * first, and the sync result broadcast dismisses it and sets the field back to null.
     */
    public IndeterminateProgressDialog progressDialog;

    /**
     * Handles two broadcast actions: account registration results and trip-stats sync results,
     * which together drive the registration flag, the backup icon and the backup conflict dialogs.
     */
    public final BroadcastReceiver syncResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentActivity activity = getActivity();
            // Broadcasts can arrive while the activity is finishing, and showing toasts or dialogs
            // then would fail, so the receiver does nothing in that case.
            if (MapUtils.isActivityFinished(activity)) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case "com.albetia.smartbusroute4.services.broadcast.account_intent_service":
                    // The registration result counts only when its extra is present; a missing
                    // extra leaves the state as it is, and getBooleanExtra's false default is not
                    // reached in that case.
                    if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_set_registration_result")) {
                        boolean result = intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_set_registration_result", false);
                        if (result) {
                            Toast.makeText(activity, R.string.warning_registration_success, Toast.LENGTH_SHORT).show();
                            // Saves registration as 1 in preferences and sets the flag in memory
                            // at once, so showIftaDialog takes the registered path without waiting
                            // for the next onResume.
                            SettingsPrefs.setUserRegistered(context, 1);
                            syncRegistered = true;
                        } else {
                            Toast.makeText(activity, R.string.warning_registration_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case "com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service":
                    // Trip-stats broadcasts are handled only when they carry the Google API result
                    // extra; that branch then checks, in this order, for a pending intent, for
                    // existing backup data, and otherwise for an error code.
                    if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_from_google_api")) {
                        if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_pending_intent")) {
                            Intent pendingIntent = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_pending_intent");
                            if (pendingIntent != null) {
                                // Request code 240 must match the check in onActivityResult, which
                                // starts the enable-sync work again once the user has resolved the
                                // request.
                                startActivityForResult(pendingIntent, 240);
                            }
                        } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_existing_data")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                            builder.setMessage("There is odometer data from a previous backup.\n\n" +
                                    "You can COMBINE the backup data with the current odometer data on your device.\n\n" +
                                    "Or you can RESTORE the backup data and overwrite the current odometer data on your device.\n\n" +
                                    "Or you can UPLOAD your current odometer data on your device and overwrite the data on the backup.\n\n" +
                                    "*All operations will not affect IFTA.");

                            // UPLOAD path: the first click only opens a warning dialog, and the
                            // service work is queued only from that warning's own button.
                            DialogInterface.OnClickListener upListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Checked again on each click because a dialog can outlive its
                                    // activity; the same guard is repeated in every nested
                                    // listener below.
                                    FragmentActivity activity = getActivity();
                                    if (MapUtils.isActivityFinished(activity)) {
                                        return;
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                    builder.setTitle("Warning!");
                                    builder.setMessage("Uploading will permanently erase the odometer data on your backup and replace it with odometer data from your device!");

                                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            FragmentActivity activity = getActivity();
                                            if (MapUtils.isActivityFinished(activity)) {
                                                return;
                                            }

                                            // Clears the autosync-complete flag before enabling
                                            // sync again, which lets the service's enable-sync run
                                            // treat the device data as the data to upload.
                                            SettingsPrefs.setOdometerAutosyncComplete(activity, false);

                                            TripStatsJobIntentService.enqueueEnableSync(activity);
                                        }
                                    };

                                    builder.setNeutralButton("UPLOAD", listener);

                                    builder.setNegativeButton(android.R.string.cancel, null);
                                    builder.show();
                                }
                            };

                            // Button slots are neutral for UPLOAD, negative for RESTORE and
                            // positive for COMBINE; the slot only sets placement, since each
                            // listener does its own work.
                            builder.setNeutralButton("UPLOAD", upListener);

                            // RESTORE path: after confirmation it queues the restore_sync action,
                            // which the warning text describes as overwriting device data with the
                            // backup.
                            DialogInterface.OnClickListener downListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FragmentActivity activity = getActivity();
                                    if (MapUtils.isActivityFinished(activity)) {
                                        return;
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                    builder.setTitle("Warning!");
                                    builder.setMessage("Restoring will permanently erase your current odometer data on your device and replace it with odometer data from the backup!");

                                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            FragmentActivity activity = getActivity();
                                            if (MapUtils.isActivityFinished(activity)) {
                                                return;
                                            }

                                            Context applicationContext = activity.getApplicationContext();
                                            // Uses the application context so the queued work does
                                            // not keep a reference to an activity that may be
                                            // destroyed; every enqueue in this class passes the
                                            // same job id.
                                            Intent intent = IntentFactory.createIntent(applicationContext, TripStatsJobIntentService.class,
                                                    "com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.restore_sync");
                                            JobIntentService.enqueueWork(applicationContext, TripStatsJobIntentService.class,
                                                    2147482647, intent);
                                        }
                                    };

                                    builder.setNeutralButton("RESTORE", listener);

                                    builder.setNegativeButton(android.R.string.cancel, null);
                                    builder.show();
                                }
                            };

                            builder.setNegativeButton("RESTORE", downListener);

                            // COMBINE path: after confirmation it queues merge_sync, which the
                            // warning text describes as summing both data sets and writing the
                            // result back to the backup.
                            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    FragmentActivity activity = getActivity();
                                    if (MapUtils.isActivityFinished(activity)) {
                                        return;
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                    builder.setTitle("Warning!");
                                    builder.setMessage("Combining will sum up your current odometer data on your device with the odometer data from the backup!\n\nThe backup will then be replaced with the result.");

                                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            FragmentActivity activity = getActivity();
                                            if (MapUtils.isActivityFinished(activity)) {
                                                return;
                                            }

                                            // Merge all data between sync & local, overwrite sync
                                            Context applicationContext = activity.getApplicationContext();
                                            Intent intent = IntentFactory.createIntent(applicationContext, TripStatsJobIntentService.class,
                                                    "com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.merge_sync");
                                            JobIntentService.enqueueWork(applicationContext, TripStatsJobIntentService.class,
                                                    2147482647, intent);
                                        }
                                    };

                                    builder.setNeutralButton("COMBINE", listener);

                                    builder.setNegativeButton(android.R.string.cancel, null);
                                    builder.show();
                                }
                            };

                            builder.setPositiveButton("COMBINE", listener);
                            // Not cancelable and not dismissed on an outside tap, so the dialog
                            // closes only through one of its three buttons.
                            builder.setCancelable(false);
                            AlertDialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            dialog.show();
                        } else {
                            // A default of -2 marks a missing error code: no toast and no
                            // preference change. Codes 0 and -1 turn on odometer sync and show the
                            // cloud icon, and any other code, for example 5, shows the sync error
                            // toast with that number.
                            int extra = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.result_error_code", -2);
                            if (extra == 0 || extra == -1) {
                                IntentFactory.putBoolean(context, "PREFS_USE_SYNC_ODOMETER",
                                        true);
                                if (backupMenuItem != null) {
                                    backupMenuItem.setIcon(R.drawable.vec_ic_cloud);
                                }
                            } else if (extra != -2) {
                                Toast.makeText(activity, getString(R.string.warning_auto_sync_error, extra), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Runs after every branch of the Google API result, so the "Enabling auto
                        // backup…" dialog from the menu or from onActivityResult always closes
                        // once the service answers.
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Span objects reused across all rows: italic for region names and percentages, bold for the
     * total row, and a 1.2 size factor for distances.
     */
    public final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    public final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.2f);
    /**
     * Gates showIftaDialog: true sends the user to the IFTA flow, false sends them to
     * registration. It is set by onResume from preferences and by a successful registration
     * broadcast.
     */
    public boolean syncRegistered;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.app_odometer_report);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }

        // Only request 240, raised by the receiver's pending-intent branch, is handled; if the
        // result is OK, enable-sync is queued again behind a new progress dialog.
        if (requestCode == 240 && DriveHelper.isResultOk(data)) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = IndeterminateProgressDialog.show(activity, null,
                    "Enabling auto backup…", false, null);
            progressDialog.setCanceledOnTouchOutside(false);
            TripStatsJobIntentService.enqueueEnableSync(activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the fragment's menu would not be inflated, and backupMenuItem would never
        // be set.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_odometer_report, menu);

        // The IFTA item is forced visible whatever the menu resource declares.
        menu.findItem(R.id.action_ifta).setVisible(true);

        Context context = getContext();
        backupMenuItem = menu.findItem(R.id.action_backup_odo);
        if (context != null) {
            // If sync was left enabled, creating the menu also queues enable-sync, so each time
            // the menu is built the backup is brought up to date.
            if (SettingsPrefs.isSyncOdometerEnabled(context)) {
                backupMenuItem.setIcon(R.drawable.vec_ic_cloud);
                TripStatsJobIntentService.enqueueEnableSync(context);
            } else {
                backupMenuItem.setIcon(R.drawable.vec_ic_cloud_queue);
            }
        }
    }

    /**
     * Builds the list and the IFTA button, then starts loader 6; RegionDistanceCursorCallbacks
     * gets this fragment and the context.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_odometer_report, container, false);
        Context context = v.getContext();

        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        ReportAdapter reportAdapter = new ReportAdapter(context);
        recyclerView.setAdapter(reportAdapter);

        // Read here, before onResume runs, so the unboxing in onResume always finds a value.
        iftaEnabled = SettingsPrefs.isUseMetric(context);
        View iftaContainer = v.findViewById(R.id.odo_ifta_container);
        iftaContainer.setVisibility(View.VISIBLE);
        iftaIcon = (ImageView) v.findViewById(R.id.odo_ifta);
        iftaIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showIftaDialog();
            }
        });

        LoaderManager lm = LoaderManager.getInstance(this);
        Loader loader = lm.initLoader(6,
                null, new RegionDistanceCursorCallbacks(this, context));
        // forceLoad starts the load now instead of waiting for the loader to decide whether it
        // needs fresh content.
        loader.forceLoad();

        return v;
    }

    /**
     * Destroys loader 6 so that a later onCreateView starts a fresh one instead of reattaching
     * callbacks for the old view.
     */
    @Override
    public void onDestroyView() {
        LoaderManager lm = LoaderManager.getInstance(this);
        lm.destroyLoader(6);

        super.onDestroyView();
    }

    /**
     * Every handled item returns true, even when its case breaks early on a missing activity or
     * missing data; only unknown ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        FragmentActivity activity = getActivity();
        switch (item.getItemId()) {
            // Clearing asks for confirmation first, then queues delete_tripstats; this screen is
            // not updated here, so any refresh has to come through the loader.
            case R.id.action_clear: {
                if (activity == null) {
                    break;
                }

                AlertDialog.Builder dialog = IntentFactory.createAlertBuilder(activity, R.string.warning_reset_state_odometers);
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Context context = getContext();
                        if (context != null) {
                            Context applicationContext = context.getApplicationContext();
                            Intent intent = IntentFactory.createIntent(applicationContext, TripStatsJobIntentService.class,
                                    "com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.delete_tripstats");
                            JobIntentService.enqueueWork(applicationContext, TripStatsJobIntentService.class,
                                    2147482647, intent);
                        }
                    }
                });
                dialog.setNegativeButton(android.R.string.cancel, null);
                dialog.show();
                break;
            }

            case R.id.action_ifta: {

                showIftaDialog();
                break;
            }

            case R.id.action_backup_odo: {
                if (activity == null) {
                    break;
                }

                // The saved preference decides the direction: enabled offers to turn backup off,
                // disabled offers to turn it on.
                boolean enabled = SettingsPrefs.isSyncOdometerEnabled(activity);
                if (enabled) {
                    AlertDialog.Builder dialog = IntentFactory.createAlertBuilder(activity, R.string.explore_disable_sync_odometers_ask_message);
                    dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Context activity = getActivity();
                            if (activity != null) {
                                // Writes the preference directly and changes the icon before
                                // queuing disable_sync, so the UI shows backup as off without
                                // waiting for the service.
                                SharedPreferences prefs = MapUtils.getAppPreferences(activity);
                                prefs.edit().putBoolean("PREFS_USE_SYNC_ODOMETER",
                                        false).apply();
                                backupMenuItem.setIcon(R.drawable.vec_ic_cloud_queue);

                                Context applicationContext = activity.getApplicationContext();
                                Intent intent = IntentFactory.createIntent(applicationContext, TripStatsJobIntentService.class,
                                        "com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.disable_sync");
                                JobIntentService.enqueueWork(applicationContext, TripStatsJobIntentService.class,
                                        2147482647, intent);
                            }
                        }
                    });
                    dialog.setNegativeButton(android.R.string.no, null);
                    dialog.show();
                } else {
                    AlertDialog.Builder dialog = IntentFactory.createAlertBuilder(activity, R.string.explore_enable_sync_odometers_ask_message);
                    dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Enabling shows a modal progress dialog that only the receiver's
                            // Google API branch dismisses; any earlier dialog is dismissed first
                            // so none is left on screen.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                progressDialog = IndeterminateProgressDialog.show(activity, null,
                                        "Enabling auto backup…", false, null);
                                progressDialog.setCanceledOnTouchOutside(false);
                                TripStatsJobIntentService.enqueueEnableSync(activity);
                            }
                        }
                    });
                    dialog.setNegativeButton(android.R.string.no, null);
                    dialog.show();
                }
                break;
            }

            case R.id.action_share: {
                FragmentActivity dActivity = getActivity();
                if (MapUtils.isActivityFinished(dActivity)) {
                    break;
                }

                // Sharing needs loaded rows: a null cursor gives an error toast, and a total of
                // null or zero gives the no-data toast.
                if (cursor == null) {
                    Toast.makeText(dActivity, R.string.pref_odometer_error, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Reads the total from the last row if no bind has cached it yet; this moves the
                // cursor, which is why moveToFirstSafe runs again before the export loop.
                if (totalOdometer == null && cursor.moveToLast()) {
                    totalOdometer = cursor.getDouble(cursor.getColumnIndexOrThrow("_data7"));
                }
                if (totalOdometer == null || totalOdometer == 0) {
                    Toast.makeText(dActivity, R.string.pref_odometer_no_data, Toast.LENGTH_SHORT).show();
                    break;
                }

                // Row count is taken before the loop so that the row at position count - 1 can be
                // recognised as the total row.
                int count = cursor.getCount();
                if (!MapUtils.moveToFirstSafe(cursor)) {
                    Toast.makeText(dActivity, R.string.pref_odometer_error, Toast.LENGTH_SHORT).show();
                    break;
                }

                // The export is written to a fixed file name in the app's external cache, so each
                // share overwrites the previous file before it is handed out through FileProvider.
                File odometerTempFile = new File(dActivity.getExternalCacheDir(), getString(R.string.pref_odometer_file));
                OutputStreamWriter stream = null;
                try {
                    stream = new OutputStreamWriter(new FileOutputStream(odometerTempFile));

                    // CRLF ends every line, including the subject header written first.
                    String divider = "\r\n";

                    String text;
                    stream.write(getString(R.string.pref_odometer_subject) + divider);
                    String location, distanceMetric, distanceImperial, percent;
                    double distance;
                    // Cannot be null here because of the check above; it is the denominator for
                    // each region's percentage.
                    double total = (totalOdometer == null) ? 0.0d : totalOdometer;
                    double totalDistance;
                    do {
                        distance = cursor.getDouble(cursor.getColumnIndexOrThrow("_data7"));
                        // The last row is written as the total line with 100%, or with an empty
                        // percentage when the total is not positive.
                        if (cursor.getPosition() == count - 1) {
                            location = getString(R.string.pref_odometer_total);

                            totalDistance = distance;
                            distanceMetric = MapUtils.formatDistance(dActivity, distance, true, true, true).toString();
                            distanceImperial = MapUtils.formatDistance(dActivity, distance, false, true, true).toString();
                            percent = totalDistance > 0 ? "100%" : "";

                            text = getString(R.string.pref_odometer_row, location, distanceMetric,
                                    distanceImperial, percent);
                            stream.write(text + divider);
                            // In a do-while, continue jumps to the moveToNext condition, which is
                            // false after the last row, so the loop ends here.
                            continue;
                        }

                        location = cursor.getString(cursor.getColumnIndexOrThrow("_data10"));
                        if (TextUtils.isEmpty(location)) {
                            location = getString(R.string.pref_odometer_unknown_location);
                        }

                        distanceMetric = MapUtils.formatDistance(dActivity, distance, true, true, true).toString();
                        distanceImperial = MapUtils.formatDistance(dActivity, distance, false, true, true).toString();
                        // Example: a region with 30 and a total of 120 gives (30 / 120) * 100 = 25
                        // through the percent format string.
                        percent = total > 0 ? getString(R.string.format_number_percent,
                                (distance / total) * 100) : "";
                        text = getString(R.string.pref_odometer_row, location, distanceMetric,
                                distanceImperial, percent);
                        stream.write(text + divider);
                    } while (cursor.moveToNext());
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(dActivity, R.string.pref_odometer_error, Toast.LENGTH_SHORT).show();
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Sends the file as a text/plain stream with the subject also used as the body; if
                // no app can handle ACTION_SEND, a toast is shown instead.
                try {
                    startActivity(Intent.createChooser(new Intent()
                                    .setAction(Intent.ACTION_SEND)
                                    .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pref_odometer_subject))
                                    .putExtra(Intent.EXTRA_TEXT, getString(R.string.pref_odometer_subject))
                                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(dActivity,
                                            "com.albetia.smartbusroute4.provider", odometerTempFile))
                                    .setType("text/plain")
                            , getString(R.string.pref_odometer_share)));
                } catch (android.content.ActivityNotFoundException ex) {
                    ex.printStackTrace();
                    Toast.makeText(dActivity,
                            R.string.error_no_app_available, Toast.LENGTH_SHORT).show();
                }

                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context == null) {
            return;
        }

        // Picks up a unit change made in settings while the fragment was away, and redraws every
        // row only when the value really changed.
        Boolean nowMetric = SettingsPrefs.isUseMetric(context);
        if (iftaEnabled.booleanValue() != nowMetric.booleanValue()) {
            iftaEnabled = nowMetric;
            try {
                // A missing adapter would trip requireNonNull, and that exception is caught and
                // logged, so the refresh is skipped without crashing.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                Objects.requireNonNull(adapter);
                adapter.notifyDataSetChanged();
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }

        // The registration preference is reloaded on each resume; only the value 1 counts as
        // registered, and null or any other value clears the flag.
        Integer userRegistered = SettingsPrefs.getUserRegistered(context);
        if (userRegistered != null && userRegistered == 1) {
            syncRegistered = true;

            Context applicationContext = context.getApplicationContext();
            // Registered users get a sync update queued on every resume, with the param_now extra
            // set to true.
            Intent intent2 = new Intent(applicationContext, TripStatsJobIntentService.class)
                    .setAction("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.update_sync_tripstats")
                    .putExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra.param_now", true);
            JobIntentService.enqueueWork(applicationContext, TripStatsJobIntentService.class,
                    2147482647, intent2);

            // The IFTA icon reflects the saved IFTA setting only for registered users; otherwise
            // it is left as the layout set it.
            if (SettingsPrefs.isIftaEnabled(context)) {
                iftaIcon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_ifta_decal, null));
            } else {
                iftaIcon.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_ifta_decal_disabled, null));
            }
        } else {
            syncRegistered = false;
        }
    }

    /**
     * Registered here and unregistered in onStop so the receiver only handles results while the
     * fragment is visible.
     */
    @Override
    public void onStart() {
        super.onStart();

        Context context = getContext();
        if (context == null) {
            return;
        }

        IntentFilter syncTripStatsFilter = new IntentFilter();
        syncTripStatsFilter.addAction("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service");
        syncTripStatsFilter.addAction("com.albetia.smartbusroute4.services.broadcast.account_intent_service");
        LocalBroadcastManager.getInstance(context).registerReceiver(syncResultReceiver, syncTripStatsFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        Context context = getContext();
        if (context == null) {
            return;
        }

        LocalBroadcastManager.getInstance(context).unregisterReceiver(syncResultReceiver);
    }

    /**
     * Opens one of three flows depending on the registration flag and the IFTA setting; it is
     * reached from both the menu item and the IFTA icon.
     */
    public final void showIftaDialog() {

        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }

        if (syncRegistered) {
            if (SettingsPrefs.isIftaEnabled(activity)) {
                // Registered with IFTA on: opens the IFTA web page, whose address is built from a
                // hashed serial, and shows an error toast if no app can open the URL.
                String uri = getString(R.string.app_website_ifta, RouteRepository.getInstance2().getHashedSerial("ttt"));
                MapUtils.openUrl(activity, uri, R.string.error_no_app_available);
            } else {
                // Registered with IFTA off: offers to turn IFTA on, and on confirmation updates
                // the setting and the icon together.
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                dialog.setMessage(R.string.warning_ifta_disabled);
                dialog.setNegativeButton(android.R.string.cancel, null);
                dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Activity activity = getActivity();
                        if (MapUtils.isActivityFinished(activity)) {
                            return;
                        }

                        SettingsPrefs.enableIfta(activity);
                        iftaIcon.setImageDrawable(MapUtils.getTintedDrawable(activity, R.drawable.vec_ic_ifta_decal, null));
                    }
                });
                dialog.show();
            }
        } else {
            // Not registered: a first dialog asks whether to register, and a second collects a
            // phone number.
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setMessage(R.string.warning_registration_ifta);
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.setPositiveButton(R.string.action_register, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    FragmentActivity dialogActivity = getActivity();
                    if (MapUtils.isActivityFinished(dialogActivity)) {
                        return;
                    }

                    Activity activity = getActivity();
                    if (MapUtils.isActivityFinished(activity)) {
                        return;
                    }

                    AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                    dialog.setTitle(R.string.warning_registration_title);
                    dialog.setMessage(R.string.flavors_warning_registration_body);
                    // The positive button is added with no listener here; the dialog's show
                    // listener receives both the fragment and the helper.
                    dialog.setPositiveButton(R.string.action_register, (DialogInterface.OnClickListener) null);
                    dialog.setNegativeButton(android.R.string.cancel, null);

                    AlertDialog d = dialog.create();

                    // The helper wraps the dialog's two text fields; only the key field is used,
                    // set up for phone input, and the value field is hidden.
                    DoubleEditTextDialogHelper dialogHelper = new DoubleEditTextDialogHelper(d);
                    d.setOnShowListener(new PhoneDialogShowListener(OdometerReportFragment.this, dialogHelper));
                    dialogHelper.keyEditText.setHint(R.string.warning_registration_phone_hint);
                    dialogHelper.keyEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                    dialogHelper.valueEditText.setVisibility(View.GONE);
                    dialogHelper.getWindow().setSoftInputMode(3);
                    dialogHelper.dialog.show();
                }
            });
            dialog.show();
        }
    }

    /**
     * Holds the four views of one report row so that binding does not look them up again.
     */
    public static class ReportViewHolder extends RecyclerView.ViewHolder {
        public final TextView regionText;
        public final TextView distanceText;
        public final TextView percentageText;
        public final ImageView dividerView;

        public ReportViewHolder(View v) {
            super(v);

            regionText = (TextView) v.findViewById(R.id.odo_report_region);
            distanceText = (TextView) v.findViewById(R.id.odo_report_dist);
            percentageText = (TextView) v.findViewById(R.id.odo_report_percentage);
            dividerView = (ImageView) v.findViewById(R.id.odo_report_divider);
        }
    }

    /**
     * Non-static so that it can read the fragment's cursor, total, unit flag and spans; it has no
     * data of its own apart from the context.
     */
    public class ReportAdapter extends RecyclerView.Adapter {

        public final Context context;

        public ReportAdapter(Context context) {
            this.context = context;
        }

        /**
         * Row count follows the cursor directly, including the total row, and is zero while there
         * is no cursor.
         */
        @Override
        public int getItemCount() {
            if (cursor != null) {
                return cursor.getCount();
            }
            return 0;
        }

        /**
         * The last position draws the total, and every other position draws a region with its
         * share of that total.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ReportViewHolder h = (ReportViewHolder) holder;

            // Each bind moves the cursor to its position first, because other code, such as the
            // total lookup, leaves the cursor somewhere else.
            if (cursor == null ||
                    position < 0 || position >= cursor.getCount() ||
                    !cursor.moveToPosition(position)) {
                return;
            }

            double distance = cursor.getDouble(cursor.getColumnIndexOrThrow("_data7"));
            // The last row's distance becomes the cached total; a total of zero or less hides the
            // whole row, divider included.
            if (position == cursor.getCount() - 1) {
                totalOdometer = distance;
                if (totalOdometer > 0) {
                    String text = getString(R.string.pref_odometer_total);
                    h.regionText.setText(MapUtils.highlightText(text, text, boldSpan));
                    h.distanceText.setText(MapUtils.formatDistance(context, distance, iftaEnabled, true, true, boldSpan, sizeSpan));
                    h.percentageText.setText(MapUtils.highlightText("100%", "100%", boldSpan));
                    h.regionText.setVisibility(View.VISIBLE);
                    h.distanceText.setVisibility(View.VISIBLE);
                    h.percentageText.setVisibility(View.VISIBLE);
                    h.dividerView.setVisibility(View.VISIBLE);
                } else {
                    h.regionText.setVisibility(View.GONE);
                    h.distanceText.setVisibility(View.GONE);
                    h.percentageText.setVisibility(View.GONE);
                    h.dividerView.setVisibility(View.GONE);
                }
                return;
            }

            // An empty or null region name is shown as the unknown-location string, still in
            // italics.
            String location = cursor.getString(cursor.getColumnIndexOrThrow("_data10"));
            if (TextUtils.isEmpty(location)) {
                String text = getString(R.string.pref_odometer_unknown_location);
                h.regionText.setText(MapUtils.highlightText(text, text, italicSpan));
            } else {
                h.regionText.setText(MapUtils.highlightText(location, location, italicSpan));
            }

            h.distanceText.setText(MapUtils.formatDistance(context, distance, iftaEnabled, true, true, sizeSpan));

            // A region row can be bound before the total row, so the total is read from the last
            // row on demand; the cursor is repositioned again on the next bind.
            if (totalOdometer == null && cursor.moveToLast()) {
                totalOdometer = cursor.getDouble(cursor.getColumnIndexOrThrow("_data7"));
            }
            // Example: 45 out of a total of 180 gives 25 through the percent format; without a
            // positive total the percentage text is cleared.
            if (totalOdometer != null && totalOdometer > 0) {
                String text = getString(R.string.format_number_percent, (distance / totalOdometer) * 100);
                h.percentageText.setText(MapUtils.highlightText(text, text, italicSpan));
            } else {
                h.percentageText.setText(null);
            }

            // Only the total row shows the divider; it is hidden here because recycled views may
            // still have it visible from a total row.
            h.dividerView.setVisibility(View.GONE);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_odometer_report, parent, false);
            return new ReportViewHolder(v);
        }
    }

}
