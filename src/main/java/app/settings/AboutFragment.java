/*
 * Builds the About settings screen. On each resume it fills in the version, serial, memory and
 * storage summaries, and it routes preference clicks to dialogs, system settings pages, email or
 * SMS intents, or a registration check. Three quick taps on the app entry turn on the stored
 * advanced-features flag, and a main-thread handler resets the tap count after a one-second pause.
 * Registration check results arrive as local broadcasts, and the receiver that handles them is
 * registered only between onStart and onStop. The registering flag, shared with
 * RegisterCancelListener, records whether a registration dialog is open so a second one is not
 * stacked. Feedback can go out as an SMS, as an email carrying device and preference details, or
 * through an in-app dialog whose Send button FeedbackDialogShowListener wires up.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.albetia.route_lib.model.LatLon;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;

import app.teltavex.RouteRepository;
import app.lookup.DoubleEditTextDialogHelper;
import app.settings.widget.DividerItemDecoration;
import app.route.map.MapUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Preference fragment for the about screen
 */
public class AboutFragment extends PreferenceFragmentCompat {

    /**
     * Bound to the main looper, so resetTapsTask runs on the UI thread, the same thread that
     * updates tapCount and toast in click handling.
     */
    public final Handler handler = new Handler(android.os.Looper.getMainLooper());
    /**
     * Runs one second after the latest tap that did not finish the gesture. Zeroing tapCount means
     * each of the three taps must come within a second of the one before, and cancelling the toast
     * removes the stale remaining-taps hint.
     */
    public final Runnable resetTapsTask = new Runnable() {
        @Override
        public void run() {
            tapCount = 0;
            if (toast != null) {
                toast.cancel();
            }
        }
    };
    /**
     * Created on the second tap and reused after that, so each new hint replaces the last one
     * instead of queueing. It stays null until then, which is why every cancel is guarded.
     */
    public Toast toast;
    /**
     * Counts taps on the app entry toward the three needed to enable advanced features. Only
     * resetTapsTask and a completed gesture set it back to zero.
     */
    public int tapCount;
    /**
     * Mirrors the stored advanced-features flag, reloaded in onResume. Once it is true, further
     * taps on the app entry do nothing.
     */
    public boolean advancedEnabled;

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        // Inflates the about preference hierarchy; the keys that onResume and
        // onPreferenceTreeClick look up are resolved against it.
        addPreferencesFromResource(R.xml.pref_about);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();
        if (activity != null) {
            // Skipped when the fragment is not attached to an activity.
            activity.setTitle(R.string.pref_header_about);
        }
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Draws separator lines between the preference rows.
        getListView().addItemDecoration(new DividerItemDecoration(view.getContext()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides any tap hint still on screen when the user leaves this page.
        if (toast != null) {
            toast.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final Context context = getContext();
        if (context == null) {
            return;
        }

        // The summaries are rebuilt on every resume, so the memory and storage figures match the
        // moment the user returns to the screen.
        final Preference versionPref = findPreference("PREFS_ABOUT_VERSION");
        versionPref.setSummary(MapUtils.getAppVersionLabel(context));

        final Preference serialPref = findPreference("PREFS_ABOUT_SERIAL");
        serialPref.setSummary(MapUtils.getFormattedCode());

        showMemoryUsage(context, findPreference("PREFS_ABOUT_MEM_USAGE"));
        showStorageUsage(context, findPreference("PREFS_ABOUT_STORAGE_USAGE"));

        boolean enabled;
        // getBoolean throws ClassCastException if a value of another type is stored under this
        // key; that case is treated as disabled instead of crashing the screen.
        try {
            enabled = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_ADVANCE", false);
        } catch (final ClassCastException ignore) {
            enabled = false;
        }

        advancedEnabled = enabled;
    }

    @Override
    public void onStart() {
        super.onStart();

        final Context context = getContext();
        if (context == null) {
            return;
        }

        final IntentFilter intentFilter = new IntentFilter("com.albetia.smartbusroute4.services.broadcast.account_intent_service");
        // Paired with the unregister in onStop. Registration results are acted on only while the
        // fragment is started and able to show dialogs.
        LocalBroadcastManager.getInstance(context).registerReceiver(registrationReceiver, intentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        final Context context = getContext();
        if (context == null) {
            return;
        }

        // Skipped when there is no context, which mirrors the guard used when registering.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(registrationReceiver);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("MagicNumber")
    @Override
    @SuppressLint("ShowToast")
    public boolean onPreferenceTreeClick(final Preference preference) {
        final FragmentActivity activity = getActivity();
        // Without a live activity there is nothing to show dialogs on, so the click goes straight
        // to the default handling.
        if (MapUtils.isActivityFinished(activity)) {
            return super.onPreferenceTreeClick(preference);
        }

        final String key = preference.getKey();
        switch (key) {
            case "PREFS_ABOUT_CONTACT":

                final AlertDialog.Builder builder2 = new AlertDialog.Builder(activity);
                builder2.setTitle(R.string.pref_contact_ask);
                // Item positions map to contact channels: 0 sends an SMS, 1 sends an email, and 2
                // opens the in-app feedback dialog. Any other index does nothing.
                builder2.setItems(R.array.support_via, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The item click can arrive after the activity has gone away, so the
                        // activity is fetched and checked again here rather than reusing the outer
                        // one.
                        final FragmentActivity current = getActivity();
                        if (MapUtils.isActivityFinished(current)) {
                            return;
                        }

                        switch (which) {
                            case 0:
                                sendFeedbackSms(current);
                                break;
                            case 1:
                                sendFeedbackEmail(current);
                                break;
                            case 2:
                                showFeedbackDialog(current);
                                break;
                            default:
                                break;
                        }
                    }
                });
                builder2.show();
                break;

            case "PREFS_ABOUT_REGISTER":

                // Nothing comes back from this call. registrationReceiver reacts when a broadcast
                // on the account-service action carries the check-result extra.
                AccountJobIntentService.enqueueCheckRegistration(activity, 100);
                break;

            case "PREFS_ABOUT_VISIT":

                // Website
                MapUtils.openUrl(activity, getString(R.string.app_website), R.string.error_no_app_available);
                break;

            case "PREFS_ABOUT_APP":

                // enable advance features hidden menu
                if (!advancedEnabled) {
                    // Drops the pending reset first, so only the newest tap's one-second window is
                    // live.
                    handler.removeCallbacks(resetTapsTask);
                    if (++tapCount >= 3) {
                        tapCount = 0;
                        if (toast != null) {
                            toast.cancel();
                        }
                        advancedEnabled = true;
                        // Persisting the flag means later visits skip the gesture, because
                        // onResume reloads advancedEnabled from this key.
                        MapUtils.getAppPreferences(activity).edit().putBoolean("PREFS_SHOW_ADVANCE", true).apply();

                        final AlertDialog.Builder builder5 = new AlertDialog.Builder(activity);
                        builder5.setTitle(R.string.pref_enabled_advance_title);
                        builder5.setMessage(R.string.pref_enabled_advance_msg);
                        builder5.setPositiveButton(android.R.string.ok, null);
                        builder5.show();
                    } else {
                        // The first tap shows no hint. From the second tap on, the remaining count
                        // picks both the plural form and the number displayed.
                        if (tapCount > 1) {
                            if (toast == null) {
                                toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
                            }
                            toast.setText(activity.getResources().getQuantityString(R.plurals.pref_taps_to_advance, 3 - tapCount, 3 - tapCount));
                            toast.show();
                        }

                        // Re-arms the reset; it fires only if no further tap arrives within 1000
                        // ms.
                        handler.postDelayed(resetTapsTask, 1000L);
                    }
                }
                break;

            case "PREFS_ABOUT_MEM_USAGE":

                showMemoryUsage(activity, preference);
                break;

            case "PREFS_ABOUT_STORAGE_USAGE":

                showStorageUsage(activity, preference);
                break;

            case "PREFS_ABOUT_SINGLEDATEANDTIMEPICKER_LICENSE":

                // open licenses
                final FragmentActivity licenseActivity = getActivity();
                if (!MapUtils.isActivityFinished(licenseActivity)) {
                    // Joins six license texts with a blank line between each. getText is used so
                    // that styling and links in the string resources are kept.
                    final CharSequence licenses = TextUtils.concat(
                            licenseActivity.getText(R.string.pref_material_design_icons_body),
                            "\n\n",
                            licenseActivity.getText(R.string.pref_community_icons_body),
                            "\n\n",
                            licenseActivity.getText(R.string.pref_singledateandtimepicker_body),
                            "\n\n",
                            licenseActivity.getText(R.string.pref_hsv_alpha_color_picker_body),
                            "\n\n",
                            licenseActivity.getText(R.string.pref_picasso_body),
                            "\n\n",
                            licenseActivity.getText(R.string.pref_ripple_background_body));

                    final AlertDialog.Builder builder4 = new AlertDialog.Builder(licenseActivity);
                    builder4.setTitle(R.string.pref_software_licenses_title);
                    builder4.setMessage(licenses);
                    builder4.setCancelable(false);
                    builder4.setPositiveButton(android.R.string.ok, null);
                    final AlertDialog alertDialog = builder4.show();
                    // The message view exists only once the dialog is shown, so clickable links
                    // are enabled after show(). The instanceof check also covers a null result.
                    final View msgView = alertDialog.findViewById(android.R.id.message);
                    if (msgView instanceof TextView) {
                        ((TextView) msgView).setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }
                break;

            case "PREFS_ABOUT_TOS":

                // open tos
                final FragmentActivity activity1 = getActivity();
                if (!MapUtils.isActivityFinished(activity1)) {
                    final AlertDialog.Builder builder3 = new AlertDialog.Builder(activity1);
                    builder3.setTitle(R.string.pref_tos_title);
                    builder3.setMessage(R.string.pref_tos_body);
                    builder3.setCancelable(false);
                    builder3.setPositiveButton(android.R.string.ok, null);
                    builder3.show();
                }
                break;

            case "PREFS_ABOUT_LOCATION_PERMISSIONS":

                // app info
                try {
                    // Opens the system app-details page for this package, where permissions can be
                    // reviewed. Devices that have no such screen get a toast instead.
                    final Intent appInfoIntent = new Intent()
                            .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.fromParts("package", activity.getPackageName(), null));
                    startActivity(appInfoIntent);
                } catch (final ActivityNotFoundException ignore) {
                    Toast.makeText(activity, R.string.error_no_feature_support, Toast.LENGTH_SHORT).show();
                }
                break;

            case "PREFS_ABOUT_DATA_USAGE":

                // data usage
                try {
                    // Targets the Settings app's data-usage activity by its explicit class name.
                    // Where that activity does not exist, startActivity throws and a toast is
                    // shown.
                    final Intent usageIntent = new Intent()
                            .setComponent(new ComponentName(
                                    "com.android.settings",
                                    "com.android.settings.Settings$DataUsageSummaryActivity"));
                    startActivity(usageIntent);
                } catch (final ActivityNotFoundException ignore) {
                    Toast.makeText(activity, R.string.error_no_feature_support, Toast.LENGTH_SHORT).show();
                }
                break;

            // suggests a program to friend
            case "PREFS_ABOUT_TELL_A_FRIEND":

                final FragmentActivity friendActivity = getActivity();
                if (!MapUtils.isActivityFinished(friendActivity)) {
                    final String subject = getString(R.string.pref_tell_a_friend_mail_subject);
                    final String body = getString(R.string.pref_tell_a_friend_mail_body);

                    final Intent intent = new Intent(Intent.ACTION_SENDTO);
                    // The recipient list holds a single empty address, so the user enters the
                    // friend's address in the mail app.
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(Intent.EXTRA_TEXT, body);

                    // Create a selector to only open via Email
                    final Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
                    selectorIntent.setData(Uri.parse("mailto:"));
                    intent.setSelector(selectorIntent);

                    try {
                        // The chooser lets the user pick among the apps the mailto selector
                        // allows. If none exists, a long toast is shown.
                        startActivity(Intent.createChooser(
                                intent,
                                getString(R.string.pref_tell_a_friend_mail_choose)));
                    } catch (final android.content.ActivityNotFoundException ignore) {
                        Toast.makeText(friendActivity, R.string.error_no_app_available, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            default:
                break;
        }

        // Every case, whether handled above or not, still hands the click on to the superclass.
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * Shows this process's private memory beside the system's available and total memory. Any
     * exception along the way, including one from indexing the process-info array, falls back to
     * the unavailable summary.
     */
    public final void showMemoryUsage(final Context context, final Preference memUsage) {
        try {
            // A null service is handled separately and also leads to the unavailable summary.
            final ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (actManager == null) {
                memUsage.setSummary(R.string.pref_mem_usage_unavailable_summary);
            } else {
                final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                actManager.getMemoryInfo(memInfo);
                final long totalMem = memInfo.totalMem;
                final long availMem = memInfo.availMem;

                // Queries only the current process id, so the array is expected to hold one entry
                // for this app.
                final Debug.MemoryInfo[] myMemInfo = actManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
                // getTotalPrivateDirty and getTotalPrivateClean report kilobytes, so their sum is
                // scaled to bytes. For example, 20,000 KB dirty plus 5,000 KB clean gives
                // 25,600,000 bytes.
                final long privateMem = (myMemInfo[0].getTotalPrivateDirty() + myMemInfo[0].getTotalPrivateClean()) * 1024L;

                final String privateStr = MapUtils.formatFileSize(privateMem);
                final String availStr = MapUtils.formatFileSize(availMem);
                final String totalStr = MapUtils.formatFileSize(totalMem);

                final CharSequence memSummary = getString(R.string.pref_mem_usage_summary, privateStr, availStr, totalStr);
                // Each of the three formatted sizes is enlarged to 110% wherever it appears in the
                // summary text.
                final CharSequence sizeHighlighted = MapUtils.highlightAllText(memSummary, new CharSequence[]{privateStr, availStr, totalStr}, new RelativeSizeSpan(1.1f));

                // The available figure is tinted with the restriction color only when the system
                // does not report low memory. When lowMemory is true, only the size emphasis is
                // kept.
                final CharSequence memHighlighted;
                // if memory is low
                if (memInfo.lowMemory) {
                    memHighlighted = sizeHighlighted;
                } else {
                    memHighlighted = MapUtils.highlightText(sizeHighlighted, availStr, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorRestriction)));
                }

                memUsage.setSummary(memHighlighted);
            }
        } catch (final Exception ignore) {
            memUsage.setSummary(R.string.pref_mem_usage_unavailable_summary);
        }
    }

    /**
     * Reports four figures in this order as the summary's arguments: the app's data directory
     * size, its cache size (internal plus external cache directories), free space, and total
     * space. Unlike showMemoryUsage, it has no try block.
     */
    public final void showStorageUsage(final Context context, final Preference storageUsage) {
        final ApplicationInfo applicationInfo = context.getApplicationInfo();
        // StatFs describes the whole filesystem that holds dataDir, so total and available space
        // are for that volume, not for this app alone.
        final StatFs statFs = new StatFs(applicationInfo.dataDir);
        final long totalSpace = statFs.getTotalBytes();
        final long availableSpace = statFs.getAvailableBytes();
        // The data and cache sizes come from MapUtils.getDirectorySize on the respective
        // directories and are added separately.
        final long dataSpace = MapUtils.getDirectorySize(new File(applicationInfo.dataDir));
        final long cacheSize = MapUtils.getDirectorySize(context.getCacheDir());
        final long cacheSpace = cacheSize + MapUtils.getDirectorySize(context.getExternalCacheDir());

        final String localTotal = MapUtils.formatFileSize(totalSpace);
        final String localFree = MapUtils.formatFileSize(availableSpace);
        final String localData = MapUtils.formatFileSize(dataSpace);
        final String localCache = MapUtils.formatFileSize(cacheSpace);

        final CharSequence localSummary = getString(R.string.pref_storage_usage_summary, localData, localCache, localFree, localTotal);

        // Each of the four sizes is enlarged to 110% in the summary, as in the memory summary.
        final CharSequence storageHighlighted = MapUtils.highlightAllText(
                localSummary,
                new CharSequence[]{localData, localCache, localFree, localTotal},
                new RelativeSizeSpan(1.1f));

        storageUsage.setSummary(storageHighlighted);
    }

    /**
     * Returns true only when the dialog was actually shown; callers store this in registering.
     * False means the activity was finished and nothing opened.
     */
    public static boolean showRegistrationDialog(final AboutFragment fragment) {
        boolean ret = false;

        final FragmentActivity activity = fragment.getActivity();
        if (!MapUtils.isActivityFinished(activity)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.warning_registration_title);
            builder.setMessage(R.string.flavors_warning_registration_body);
            builder.setCancelable(false);
            // The positive button gets no listener here. The RegistrationDialogListener attached
            // on show receives the fragment and the helper.
            builder.setPositiveButton(R.string.action_register, null);
            // Cancel goes through RegisterCancelListener, which clears registering so a later
            // check result can open the dialog again.
            builder.setNegativeButton(android.R.string.cancel, new RegisterCancelListener(fragment));

            final AlertDialog dialog = builder.create();
            final DoubleEditTextDialogHelper helper = new DoubleEditTextDialogHelper(dialog);
            dialog.setOnShowListener(new RegistrationDialogListener(fragment, helper));

            // Only the first of the helper's two edit fields is used, as a phone-number input; the
            // second is hidden.
            helper.keyEditText.setHint(R.string.warning_registration_phone_hint);
            helper.keyEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            helper.valueEditText.setVisibility(View.GONE);
            // Keeps the soft keyboard closed when the dialog opens, until the user taps the field.
            helper.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // The dialog cannot be dismissed by an outside touch or by back, so it closes only
            // through its buttons.
            helper.dialog.setCanceledOnTouchOutside(false);
            helper.dialog.show();
            ret = true;
        }

        return ret;
    }

    /**
     * Whether a registration dialog is currently shown
     */
    public boolean registering;
    /**
     * Handles two kinds of account-service results: a registration-check status code, and the
     * outcome of setting a registration.
     */
    public final BroadcastReceiver registrationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final FragmentActivity activity = getActivity();
            if (MapUtils.isActivityFinished(activity)) {
                return;
            }

            final String action = intent.getAction();
            // Guards against broadcasts without an action or with another action, even though the
            // filter already limits delivery.
            if (action == null || !"com.albetia.smartbusroute4.services.broadcast.account_intent_service".equals(action)) {
                return;
            }

            final String checkRegistration = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_is_registration_required_result";
            if (intent.hasExtra(checkRegistration)) {
                // -1 appears only when the extra exists but is not an int. Like any code not
                // listed below, it leads to the failure toast.
                final int code = intent.getIntExtra(checkRegistration, -1);
                switch (code) {
                    // 200 means registration is needed. The registration dialog opens unless one
                    // is already showing.
                    case HttpURLConnection.HTTP_OK:
                        if (!registering) {
                            registering = showRegistrationDialog(AboutFragment.this);
                        }
                        break;
                    default:
                        Toast.makeText(activity, R.string.warning_registration_fail, Toast.LENGTH_SHORT).show();
                        break;
                    // 401 means the device is already registered. The registered flag is stored as
                    // 1, and the user is asked whether to register anew.
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        if (!registering) {
                            SettingsPrefs.setUserRegistered(context, 1);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setMessage(R.string.warning_registration_already);
                            builder.setCancelable(false);
                            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // user canceled
                                    registering = false;
                                }
                            });

                            builder.setPositiveButton(R.string.action_register_new, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // register again
                                    registering = showRegistrationDialog(AboutFragment.this);
                                }
                            });
                            final AlertDialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(false);
                            // Set before show() so that a repeated result arriving while this
                            // dialog is up does not open another one.
                            registering = true;
                            dialog.show();
                        }
                        break;
                    // 404 only shows a toast and leaves registering unchanged.
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        // user not subscribed
                        Toast.makeText(activity, R.string.warning_registration_not_subscribed, Toast.LENGTH_SHORT).show();
                        break;
                }

                // Returns so that a broadcast carrying a check result is never read as a
                // set-registration result as well.
                return;
            }

            final String registerUser = "com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_set_registration_result";
            if (intent.hasExtra(registerUser)) {
                final boolean registered = intent.getBooleanExtra(registerUser, false);
                // Only a true result stores the registered flag. A false value shows the failure
                // toast and leaves the stored state unchanged.
                if (registered) {
                    Toast.makeText(activity, R.string.warning_registration_success, Toast.LENGTH_SHORT).show();
                    SettingsPrefs.setUserRegistered(context, 1);
                } else {
                    Toast.makeText(activity, R.string.warning_registration_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Builds an email addressed to the app's support address. The body holds three field labels
     * separated by blank lines, a device line, the hashed serial, optional coordinates, and a
     * sorted dump of stored preferences.
     */
    public static void sendFeedbackEmail(final Context context) {
        final String email = context.getString(R.string.app_email);
        final String subject = context.getString(R.string.pref_contact_mail_subject);
        String body = context.getString(R.string.pref_contact_mail_field_phone) + "\n\n\n" +
                context.getString(R.string.pref_contact_mail_field_name) + "\n\n\n" +
                context.getString(R.string.pref_contact_mail_field_question) + "\n\n\n";
        // The device line reads "app version, Android release, manufacturer, model" and is
        // followed by the hashed serial on its own line. The SMS and in-app feedback paths build
        // the same header.
        body += "\n" + String.format("%s, %s, %s, %s", MapUtils.getAppVersionLabel(context), Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL) + "\n" + RouteRepository.getInstance2().getHashedSerial("ttt");

        final Location location = Application.getLastLocation();
        // Coordinates are appended only when a last known location exists; otherwise the body goes
        // straight on to the preference list.
        if (location != null) {
            final StringBuilder latLon = new StringBuilder(body).append("\n");
            latLon.append(new LatLon(location.getLatitude(), location.getLongitude()).toString());
            body = latLon.toString();
        }
        body = body + "\n\n";

        final List<String> prefs = new ArrayList<>();
        final Map<String, ?> entries = MapUtils.getAppPreferences(context).getAll();
        for (final Map.Entry<String, ?> entry : entries.entrySet()) {
            final String key = entry.getKey();
            // Lists only non-null values whose keys start with "PREFS_", with the 6-character
            // prefix removed. For example, "PREFS_SHOW_ADVANCE" stored as true becomes
            // "SHOW_ADVANCE : true".
            if (key.startsWith("PREFS_") && entry.getValue() != null) {
                try {
                    prefs.add(key.substring(6) + " : " + entry.getValue() + "\n");
                } catch (final IndexOutOfBoundsException ignore) {
                    // do nothing
                }
            }
        }
        // Each line begins with its stripped key, so sorting the lines orders the dump
        // alphabetically by key.
        Collections.sort(prefs);

        final StringBuilder bodyBuilder = new StringBuilder(body);
        for (final String pref : prefs) {
            bodyBuilder.append(pref);
        }

        final Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, bodyBuilder.toString());

        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        // The mailto selector limits which apps can handle the send, while EXTRA_EMAIL prefills
        // the support address.
        intent.setSelector(emailIntent);

        try {
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.pref_contact_mail_choose)));
        } catch (final android.content.ActivityNotFoundException ignore) {
            Toast.makeText(context, R.string.error_no_app_available, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens an in-app feedback dialog. Its message shows the device line, the serial and any
     * coordinates, and a multi-line field is prefilled with the contact template. Only the field's
     * text is sent, by FeedbackSendClickListener.
     */
    public static void showFeedbackDialog(final Activity activity) {
        final Context context = activity;
        String body = String.format("%s, %s, %s, %s", MapUtils.getAppVersionLabel(context), Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL) + "\n" + RouteRepository.getInstance2().getHashedSerial("ttt");
        final Location location = Application.getLastLocation();
        if (location != null) {
            final StringBuilder latLon = new StringBuilder(body).append("\n");
            latLon.append(new LatLon(location.getLatitude(), location.getLongitude()).toString());
            body = latLon.toString();
        }
        final String template = context.getString(R.string.pref_contact_mail_field_phone) + "\n" +
                context.getString(R.string.pref_contact_mail_field_name) + "\n" +
                context.getString(R.string.pref_contact_mail_field_question) + "\n";
        // Passed on as the destination sender id for the upstream message built when Send is
        // pressed.
        final String senderId = context.getString(R.string.app_website_fcm);

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.pref_contact_mail_subject);
        builder.setMessage(body);
        builder.setCancelable(false);
        // Send is given no listener here, so AlertDialog's default handling does not apply.
        // FeedbackDialogShowListener attaches the real handler once the buttons exist.
        builder.setPositiveButton(R.string.action_send, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        final DoubleEditTextDialogHelper helper = new DoubleEditTextDialogHelper(dialog);
        // The template is handed over so that an emptied field can be refilled when Send is
        // pressed.
        dialog.setOnShowListener(new FeedbackDialogShowListener(helper, template, senderId));

        helper.keyEditText.setMinLines(5);
        helper.keyEditText.setMaxLines(5);
        helper.keyEditText.setGravity(Gravity.TOP | Gravity.START);
        helper.keyEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // Clearing the field and then appending leaves the cursor at the end of the template,
        // ready for typing.
        helper.keyEditText.setText("");
        helper.keyEditText.append(template);
        helper.valueEditText.setVisibility(View.GONE);
        helper.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        helper.dialog.setCanceledOnTouchOutside(false);
        helper.dialog.show();
    }

    /**
     * Opens the default SMS app, or any matching app if there is none, addressed to the support
     * number. The body holds the device line, the serial, optional coordinates, and the question
     * label.
     */
    public static void sendFeedbackSms(final Context context) {
        final String sms = context.getString(R.string.app_sms);

        String body = String.format("%s, %s, %s, %s", MapUtils.getAppVersionLabel(context), Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL) + "\n" + RouteRepository.getInstance2().getHashedSerial("ttt");
        final Location location = Application.getLastLocation();
        if (location != null) {
            final StringBuilder latLon = new StringBuilder(body).append("\n");
            latLon.append(new LatLon(location.getLatitude(), location.getLongitude()).toString());
            body = latLon.toString();
        }

        body = new StringBuilder(body).append("\n").append(context.getString(R.string.pref_contact_sms_field_question)).toString();

        final Intent intent = new Intent();
        // The number goes into both the sms: URI and the "address" extra, and the text into both
        // "sms_body" and EXTRA_TEXT, so an app that reads either extra receives them.
        intent.setData(Uri.parse("sms:" + sms));
        intent.putExtra("address", sms);
        intent.putExtra("sms_body", body);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.setAction(Intent.ACTION_SENDTO);

        // Returns null when no default SMS app is set; the intent is then left unpinned and may
        // resolve to any matching app.
        final String appName = Telephony.Sms.getDefaultSmsPackage(context);
        if (appName != null) {
            intent.setPackage(appName);
        }

        try {
            context.startActivity(intent);
        } catch (final ActivityNotFoundException ignore) {
            Toast.makeText(context, R.string.error_no_app_available, Toast.LENGTH_LONG).show();
        } catch (final SecurityException ignore) {
            Toast.makeText(context, "Unable to use SMS/Text. Please use Instant Message.", Toast.LENGTH_LONG).show();
        }
    }
}
