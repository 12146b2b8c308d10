/*
 * Shows a duty-status log for a chosen time window as charts in a WebView. The window is either a
 * custom start/end picked through two date dialogs, or a rolling "last N hours" preset from a
 * spinner, and every change enqueues work on TripStatsJobIntentService: first a record of the
 * current status stamped now, then a query for the window. Results come back as a local broadcast
 * to timestampReceiver, which stores the window the service actually used in startMillis/endMillis
 * and preferences, rewrites the two date labels and calls renderTimelineChart. renderTimelineChart
 * writes an HTML page with a timeline and two bar charts into app storage and loads it. The
 * receiver is registered in onCreate before the first query, which is only fired once the WebView
 * has had its first layout.
 */
package com.albetia.smarttruckroute4;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.ScrollingActivity;
import app.route.map.MapUtils;
import app.settings.SettingsPrefs;

import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog;
import com.albetia.route_lib.model.EldStatusInfo;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Most state is in public fields shared between the listeners, the broadcast receiver and the
 * chart writer; all of them run on the main thread.
 */
public class EldActivity extends ScrollingActivity {

    /**
     * Accumulator for driving distance in one region, keyed in renderTimelineChart by country plus
     * region; name holds the region text shown as the bar label.
     */
    public static class StatusTotal {
        public final String name;
        /**
         * Mutable so repeated driving entries for the same key add into one object; it is also the
         * sort key, largest first, for the region bar chart.
         */
        public double total;

        public StatusTotal(String country, String name, double total) {
            this.name = name;
            this.total = total;
        }
    }

    /**
     * Start of the shown window in epoch milliseconds; set by the pickers and overwritten by every
     * service result, so after a rolling preset it holds that preset's start.
     */
    public long startMillis;
    /**
     * End of the window in epoch milliseconds; the pickers keep startMillis <= endMillis by
     * swapping when a pick would invert them.
     */
    public long endMillis;
    /**
     * Hour counts aligned by index with the spinner labels; index 0 is the custom range and its
     * value is never read. A value of 24 gives a window of now - 86,400,000 ms to now.
     */
    public int[] hourValues;
    public TextView startDateText;
    public TextView endDateText;
    public Spinner hoursSpinner;
    public WebView chartWebView;
    /**
     * Indexed by status type 0 to 3, so its order must match the type codes, statusColors and the
     * totals arrays in renderTimelineChart; each label is written inside a single-quoted
     * JavaScript string.
     */
    public String[] statusLabels;
    /**
     * Order in which the per-status minutes rows are written to the first bar chart.
     */
    public final int[] statusIndices = {0, 1, 2, 3};
    /**
     * Parallel to statusLabels by type index; used as the timeline colors list and as each status
     * bar's style.
     */
    public final String[] statusColors = {
            "#6666FF",
            "#FF6666",
            "#DAA520",
            "#00BB00",
    };

    /**
     * JavaScript has to be enabled for the chart page, hence the lint suppression.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eld);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Registered before any query can be enqueued so no result broadcast is missed; onDestroy
        // unregisters it.
        IntentFilter intentFilter = new IntentFilter("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service");
        LocalBroadcastManager.getInstance(this).registerReceiver(timestampReceiver, intentFilter);

        // Restores the last window reported by the service; with nothing saved both ends are the
        // current time, a zero-length window.
        startMillis = MapUtils.getAppPreferences(this).getLong("PREFS_ELD_HOUR_START", System.currentTimeMillis());
        endMillis = MapUtils.getAppPreferences(this).getLong("PREFS_ELD_HOUR_END", startMillis);

        // Only the portrait layout contains this view, and it gets the abbreviated status labels;
        // landscape gets the full names.
        boolean isPortraitMode = findViewById(R.id.eld_portrait) != null;
        statusLabels = new String[]{
                getString(isPortraitMode ? R.string.eld_off_duty_abbrv : R.string.eld_off_duty_full).toUpperCase(),
                getString(isPortraitMode ? R.string.eld_sleeper_berth_abbrv : R.string.eld_sleeper_berth_full).toUpperCase(),
                getString(isPortraitMode ? R.string.eld_driving_abbrv : R.string.eld_driving_full).toUpperCase(),
                getString(isPortraitMode ? R.string.eld_on_duty_abbrv : R.string.eld_on_duty_full).toUpperCase()
        };

        startDateText = findViewById(R.id.eld_date_range_start);
        startDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The day label follows the user's date order: if 'd' comes before 'M' in the
                // order string, days read like "Mon, 5 Feb", otherwise "Mon, Feb 5".
                String dateFormatOrder = MapUtils.getDateFormatOrder(EldActivity.this);
                SimpleDateFormat dateFormatter = dateFormatOrder.indexOf('d') < dateFormatOrder.indexOf('M')
                        ? new SimpleDateFormat("EEE, d MMM", Locale.getDefault())
                        : new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
                // Opens on the current start and cannot go past the present moment.
                new SingleDateAndTimePickerDialog.Builder(EldActivity.this)
                        .defaultDate(new Date(startMillis))
                        .maxDateRange(new Date(System.currentTimeMillis()))
                        .setDayFormatter(dateFormatter)
                        .mainColor(ContextCompat.getColor(EldActivity.this, R.color.colorAccent))
                        .backgroundColor(0xfff5f5f5)
                        .titleTextColor(ContextCompat.getColor(EldActivity.this, R.color.colorWhite))
                        .title(getString(R.string.eld_start_title))
                        .listener(new SingleDateAndTimePickerDialog.Listener() {
                            @Override
                            public void onDateSelected(Date date) {
                                startMillis = date.getTime();
                                // Picking a start later than the end swaps them: end 10:00 and a
                                // picked start of 12:00 become start 10:00 and end 12:00.
                                if (startMillis > endMillis) {
                                    long previousEnd = endMillis;
                                    endMillis = startMillis;
                                    startMillis = previousEnd;
                                }
                                // Records a point stamped now with the current status before the
                                // query is enqueued, in the same order used by every other trigger
                                // in this file.
                                TripStatsJobIntentService.enqueueInsertEld(EldActivity.this, null, null, System.currentTimeMillis(), SettingsPrefs.getEldStatus(EldActivity.this));
                                // On the custom position the query is enqueued directly; otherwise
                                // moving the spinner to position 0 makes its item-selected
                                // listener save position 0 and query the new custom window.
                                if (hoursSpinner.getSelectedItemPosition() == 0) {
                                    TripStatsJobIntentService.enqueueQueryEld(EldActivity.this, startMillis, endMillis);
                                } else {
                                    hoursSpinner.setSelection(0, true);
                                    hoursSpinner.performItemClick(hoursSpinner.getChildAt(0), 0, hoursSpinner.getAdapter().getItemId(0));
                                }
                            }
                        })
                        .display();
            }
        });

        endDateText = findViewById(R.id.eld_date_range_end);
        endDateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dateFormatOrder = MapUtils.getDateFormatOrder(EldActivity.this);
                SimpleDateFormat dateFormatter = dateFormatOrder.indexOf('d') < dateFormatOrder.indexOf('M')
                        ? new SimpleDateFormat("EEE, d MMM", Locale.getDefault())
                        : new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
                new SingleDateAndTimePickerDialog.Builder(EldActivity.this)
                        .defaultDate(new Date(endMillis))
                        .maxDateRange(new Date(System.currentTimeMillis()))
                        .setDayFormatter(dateFormatter)
                        .mainColor(ContextCompat.getColor(EldActivity.this, R.color.colorAccent))
                        .backgroundColor(0xfff5f5f5)
                        .titleTextColor(ContextCompat.getColor(EldActivity.this, R.color.colorWhite))
                        .title(getString(R.string.eld_end_title))
                        .listener(new SingleDateAndTimePickerDialog.Listener() {
                            @Override
                            public void onDateSelected(Date date) {
                                endMillis = date.getTime();
                                // Picking an end earlier than the start swaps them: start 10:00
                                // and a picked end of 08:00 become start 08:00 and end 10:00.
                                if (startMillis > endMillis) {
                                    endMillis = startMillis;
                                    startMillis = date.getTime();
                                }
                                TripStatsJobIntentService.enqueueInsertEld(EldActivity.this, null, null, System.currentTimeMillis(), SettingsPrefs.getEldStatus(EldActivity.this));
                                if (hoursSpinner.getSelectedItemPosition() == 0) {
                                    TripStatsJobIntentService.enqueueQueryEld(EldActivity.this, startMillis, endMillis);
                                } else {
                                    hoursSpinner.setSelection(0, true);
                                    hoursSpinner.performItemClick(hoursSpinner.getChildAt(0), 0, hoursSpinner.getAdapter().getItemId(0));
                                }

                            }
                        })
                        .display();
            }
        });

        hoursSpinner = findViewById(R.id.eld_hours);
        // Items show the labels from the string array; hourValues below must have the same length
        // and order.
        ArrayAdapter<String> hoursAdapter = new ArrayAdapter<String>(this,
                R.layout.simple_spinner_item,
                android.R.id.text1,
                getResources().getStringArray(R.array.eld_last_x_hours_s)) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = convertView;
                // Only freshly inflated views are styled; a recycled convertView was already
                // styled when it was first made, so it is returned as is.
                if (convertView == null) {
                    itemView = super.getView(position, null, parent);
                    if (itemView instanceof TextView) {
                        final int color = ContextCompat.getColor(EldActivity.this, R.color.colorAccent);
                        TextView textView = (TextView) itemView;
                        textView.setTextColor(color);
                        textView.setGravity(Gravity.CENTER_HORIZONTAL);
                        // Puts a tinted expand arrow on the right of the closed spinner text, in
                        // the same accent color as the text.
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                MapUtils.getTintedDrawable(itemView.getContext(), R.drawable.vec_ic_expand_more, color),
                                null);
                    }
                }
                return itemView;
            }
        };
        // The drop-down list uses the platform layout, so the open list is not tinted.
        hoursAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hoursSpinner.setAdapter(hoursAdapter);
        hourValues = getResources().getIntArray(R.array.eld_last_x_hours_i);
        hoursSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Context context = parent.getContext();
                // The saved position is reused by refresh, clear and the first layout on the next
                // launch.
                MapUtils.getAppPreferences(context).edit().putInt("PREFS_ELD_HOUR_POSITION", position).apply();
                TripStatsJobIntentService.enqueueInsertEld(context, null, null, System.currentTimeMillis(), SettingsPrefs.getEldStatus(context));
                // Position 0 queries the picked window; any other position queries a rolling
                // window ending now. The local endMillis is not the field, which stays unchanged
                // until the result broadcast arrives.
                if (position == 0) {
                    TripStatsJobIntentService.enqueueQueryEld(context, startMillis, endMillis);
                } else {
                    long endMillis = System.currentTimeMillis();
                    // The long literal makes the product a long: 12 hours gives end - 43,200,000
                    // ms.
                    TripStatsJobIntentService.enqueueQueryEld(context, endMillis - hourValues[position] * 3600000L, endMillis);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing to do
            }
        });

        chartWebView = findViewById(R.id.chart_webview);
        WebSettings webSettings = chartWebView.getSettings();
        // The generated page loads Google Charts from the network and draws with JavaScript.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        chartWebView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorCardView));
        chartWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Deferred until first layout so the spinner and chart view have been laid out before the
        // initial query.
        chartWebView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // A layout pass that arrives while the activity is finishing leaves the listener
                // in place and queries nothing.
                if (MapUtils.isActivityFinished(EldActivity.this)) {
                    return;
                }
                // Removed before acting so the initial query runs only once, not on every later
                // layout.
                chartWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Defaults to position 1, so the first launch shows the first rolling preset
                // instead of the empty custom window.
                int hoursPos = MapUtils.getAppPreferences(EldActivity.this).getInt("PREFS_ELD_HOUR_POSITION", 1);
                // Selecting the position triggers the item-selected listener, which records the
                // current status and enqueues the query.
                hoursSpinner.setSelection(hoursPos, true);
                hoursSpinner.performItemClick(hoursSpinner.getChildAt(hoursPos), hoursPos, hoursSpinner.getAdapter().getItemId(hoursPos));
            }
        });
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate so no broadcast reaches a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(timestampReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_eld, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button just finishes; the other items are handled here or passed to the
        // superclass.
        if (id != android.R.id.home) {
            if (id == R.id.action_clear_eld) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.warning_clear_eld_title);
                builder.setMessage(R.string.warning_clear_eld_message);
                builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Context applicationContext = EldActivity.this.getApplicationContext();
                        // Asks the service to delete the stored log with the delete action and a
                        // fixed job id, then re-queries the saved window so the chart reflects the
                        // cleared data.
                        JobIntentService.enqueueWork(applicationContext, TripStatsJobIntentService.class, 2147482647,
                                new Intent(applicationContext, TripStatsJobIntentService.class)
                                        .setAction("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.action.delete_eld"));
                        // Here a missing saved position defaults to 0, the custom window.
                        int position = MapUtils.getAppPreferences(EldActivity.this).getInt("PREFS_ELD_HOUR_POSITION", 0);
                        if (position == 0) {
                            TripStatsJobIntentService.enqueueQueryEld(EldActivity.this, startMillis, endMillis);
                        } else {
                            long end = System.currentTimeMillis();
                            TripStatsJobIntentService.enqueueQueryEld(EldActivity.this, end - hourValues[position] * 3600000L, end);
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.no, null);
                builder.show();
            } else if (id == R.id.action_refresh_eld) {
                // Refresh records the current status stamped now and then re-queries the window
                // chosen by the saved spinner position.
                TripStatsJobIntentService.enqueueInsertEld(this, null, null, System.currentTimeMillis(), SettingsPrefs.getEldStatus(this));
                int position = MapUtils.getAppPreferences(this).getInt("PREFS_ELD_HOUR_POSITION", 0);
                if (position == 0) {
                    TripStatsJobIntentService.enqueueQueryEld(this, startMillis, endMillis);
                } else {
                    long end = System.currentTimeMillis();
                    TripStatsJobIntentService.enqueueQueryEld(this, end - hourValues[position] * 3600000L, end);
                }
            } else {
                return super.onOptionsItemSelected(item);
            }
        } else {
            finish();
        }
        return true;
    }

    /**
     * Handles the service's query results. A broadcast is used only if it has the service action
     * and all three result extras, so other messages from the same service are ignored.
     */
    public final BroadcastReceiver timestampReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results that arrive while the activity is finishing are dropped without touching any
            // views.
            if (MapUtils.isActivityFinished(EldActivity.this)) {
                return;
            }
            String action = intent.getAction();
            if (action != null
                    && "com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service".equals(action)
                    && intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_eld_count")
                    && intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_timestamp_from")
                    && intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_timestamp_to")) {
                // The window comes from the service's reply, not from the request, so after a
                // rolling preset the pickers open on the times actually queried.
                startMillis = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_timestamp_from", 0);
                endMillis = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_timestamp_to", 0);
                // Persisted so the next onCreate restores this window.
                MapUtils.getAppPreferences(EldActivity.this).edit().putLong("PREFS_ELD_HOUR_START", startMillis).apply();
                MapUtils.getAppPreferences(EldActivity.this).edit().putLong("PREFS_ELD_HOUR_END", endMillis).apply();
                TimeZone zone = TimeZone.getDefault();
                // Formats both ends as one localized range string with the given flag set.
                String dates = DateUtils.formatDateRange(EldActivity.this, startMillis, endMillis, 524307);
                if (SettingsPrefs.isShowTimezone(EldActivity.this)) {
                    // Appends a non-breaking space and the short zone name, picking the daylight
                    // or standard name by whether daylight time is in effect now.
                    dates = dates + "\u00a0" + zone.getDisplayName(zone.inDaylightTime(new Date()), TimeZone.SHORT);
                }
                // The two ends are split at the en dash (U+2013) and shown in separate labels; if
                // the text has no dash, the whole text goes to the start label and the end label
                // is hidden.
                String[] split = dates.split("\u2013");
                if (split.length > 1) {
                    split[0] = split[0].trim();
                    split[1] = split[1].trim();
                    // Each label wraps its date text in a format string and italicizes just the
                    // date part.
                    startDateText.setText(MapUtils.highlightText(getString(R.string.eld_start, split[0]), split[0], new StyleSpan(Typeface.ITALIC)));
                    endDateText.setText(MapUtils.highlightText(getString(R.string.eld_end, split[1]), split[1], new StyleSpan(Typeface.ITALIC)));
                    endDateText.setVisibility(View.VISIBLE);
                } else {
                    dates = dates.trim();
                    startDateText.setText(MapUtils.highlightText(dates, dates, new StyleSpan(Typeface.ITALIC)));
                    endDateText.setVisibility(View.GONE);
                }
                // With a count above zero the result list is charted; otherwise the WebView is
                // blanked and its cache, history and form data are cleared.
                if (intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_eld_count", 0) > 0) {
                    List<EldStatusInfo> results = intent.getParcelableArrayListExtra("com.albetia.smartbusroute4.services.broadcast.tripstats_intent_service.extra_result_eld_results");
                    renderTimelineChart(results, startMillis, endMillis);
                } else {
                    chartWebView.loadUrl("about:blank");
                    chartWebView.clearCache(true);
                    chartWebView.clearHistory();
                    chartWebView.clearFormData();
                }
            }
        }
    };

    /**
     * Builds a self-contained HTML page line by line into a fixed file in app storage, overwritten
     * on every call, then loads it. Its three chart blocks are: a timeline of status intervals;
     * minutes per status; and driving distance in total and by region. The page fetches the chart
     * loader from the network when it loads.
     */
    public final void renderTimelineChart(List<EldStatusInfo> results, long startMillis, long endMillis) {
        File file = new File(getFilesDir(), "eld_timeline.html");
        try (FileOutputStream fileOutput = new FileOutputStream(file)) {
            // Only an explicit night-mode setting counts as dark; any other default mode uses the
            // light colors.
            boolean isDarkTheme = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES;
            fileOutput.write(("<html><head>\n").getBytes());
            fileOutput.write(("<script type=\"text/javascript\" src=\"https://www.gstatic.com/charts/loader.js\"></script>\n").getBytes());
            fileOutput.write(("<script type=\"text/javascript\">\n").getBytes());
            fileOutput.write(("google.charts.load('current', {'packages':['timeline', 'corechart', 'bar']});\n").getBytes());
            fileOutput.write(("google.charts.setOnLoadCallback(drawCharts);\n").getBytes());
            fileOutput.write(("function drawCharts() {\n").getBytes());

            fileOutput.write(("var container_timeline = document.getElementById('eld_timeline');\n").getBytes());
            fileOutput.write(("var chart_timeline = new google.visualization.Timeline(container_timeline);\n").getBytes());
            fileOutput.write(("var data_timeline = new google.visualization.DataTable();\n").getBytes());
            fileOutput.write(("data_timeline.addColumn({ type: 'string', id: 'Type' });\n").getBytes());
            fileOutput.write(("data_timeline.addColumn({ type: 'string', id: 'Name' });\n").getBytes());
            fileOutput.write(("data_timeline.addColumn({ type: 'string', role: 'style' });\n").getBytes());
            fileOutput.write(("data_timeline.addColumn({ type: 'date', id: 'Start' });\n").getBytes());
            fileOutput.write(("data_timeline.addColumn({ type: 'date', id: 'End' });\n").getBytes());
            fileOutput.write(("data_timeline.addRows([\n").getBytes());

            // one invisible row per status label
            for (String statusLabel : statusLabels) {
                // A zero-length, invisible row for each label makes all four rows appear, in label
                // order, even when a status has no entries.
                fileOutput.write(String.format(Locale.US, "['%s', '', 'opacity:0', new Date(%d), new Date(%d)],\n", statusLabel, startMillis, startMillis).getBytes());
            }

            // Indexed by status type 0 to 3: total milliseconds and total distance per status.
            long[] totalDurations = {0, 0, 0, 0};
            double[] totalDistances = {0, 0, 0, 0};
            HashMap<String, StatusTotal> map = new HashMap<>();
            boolean foundStatuses = false;
            // Entries with a null type or a type outside 0 to 3 are skipped by the continue
            // statements; types 0, 1 and 3 just break out to the shared row writing below.
            for (EldStatusInfo status : results) {
                if (status.type == null) continue;
                switch (status.type) {
                    case 0:
                    case 1:
                    case 3:
                        break;
                    case 2:
                        // driving distance is also summed per region
                        String key = status.country + status.region;
                        if (map.containsKey(key)) {
                            StatusTotal statusTotal = map.get(key);
                            if (statusTotal != null) {
                                statusTotal.total += status.dist;
                            }
                        } else {
                            // The first entry for a key seeds the total with its own distance.
                            map.put(key, new StatusTotal(status.country, status.region, status.dist));
                        }
                        break;
                    default:
                        continue;
                }
                // Row label picks the status name by type; the timestamps become JavaScript Dates
                // in milliseconds.
                fileOutput.write(String.format(Locale.US, "['%s', '', null, new Date(%d), new Date(%d)],\n",
                        statusLabels[status.type], status.timestampStart, status.timestampEnd).getBytes());
                // Accumulates milliseconds per status for the minutes bar chart.
                totalDurations[status.type] += status.timestampEnd - status.timestampStart;
                totalDistances[status.type] += status.dist;
                foundStatuses = true;
            }

            // When no entry was charted, an invisible row spanning the whole window keeps the axis
            // covering the full range.
            if (!foundStatuses) {
                fileOutput.write(String.format(Locale.US, "['%s', '', 'opacity:0', new Date(%d), new Date(%d)],\n",
                        statusLabels[0],
                        startMillis, endMillis).getBytes());
            }

            fileOutput.write(("]);\n").getBytes());
            fileOutput.write(("var options_timeline = {\n").getBytes());
            fileOutput.write(("tooltip: {trigger: 'none'},\n").getBytes());
            fileOutput.write(("avoidOverlappingGridLines: false,\n").getBytes());
            fileOutput.write(String.format("colors: ['%s', '%s', '%s', '%s'],\n", statusColors[0], statusColors[1], statusColors[2], statusColors[3]).getBytes());
            // A window of 24 whole hours or more shows the date above the time, in the user's
            // day/month order; 23 h 59 min truncates to 23 and shows time only. The doubled
            // backslash writes the two characters \n into the JavaScript string, which the chart
            // reads as a line break.
            if (TimeUnit.MILLISECONDS.toHours(endMillis - startMillis) > 23) {
                String orderFormat = MapUtils.getDateFormatOrder(this);
                if (orderFormat.indexOf('d') < orderFormat.indexOf('M')) {
                    fileOutput.write(("hAxis: {format: 'd MMM").getBytes());
                } else {
                    fileOutput.write(("hAxis: {format: 'MMM d").getBytes());
                }
                if (DateFormat.is24HourFormat(this)) {
                    fileOutput.write(("\\nHH:mm'},\n").getBytes());
                } else {
                    fileOutput.write(("\\nh a'},\n").getBytes());
                }
            } else {
                if (DateFormat.is24HourFormat(this)) {
                    fileOutput.write(("hAxis: {format: 'HH:mm'},\n").getBytes());
                } else {
                    fileOutput.write(("hAxis: {format: 'h:mm\\na'},\n").getBytes());
                }
            }
            if (isDarkTheme) {
                fileOutput.write(("timeline: {rowLabelStyle: {color: '#ffffff'}, showRowLabels: false },\n").getBytes());
                fileOutput.write(("backgroundColor: '#424242'\n").getBytes());
            } else {
                fileOutput.write(("timeline: {rowLabelStyle: {color: '#000000'}, showRowLabels: false },\n").getBytes());
                fileOutput.write(("backgroundColor: '#ffffff'\n").getBytes());
            }
            fileOutput.write(("};\n").getBytes());
            // Once drawn, centre-anchored text in the timeline is recolored to the theme's text
            // color.
            fileOutput.write(("google.visualization.events.addListener(chart_timeline, 'ready', function () {\n").getBytes());
            fileOutput.write(("var labels = container_timeline.getElementsByTagName('text');\n").getBytes());
            fileOutput.write(("Array.prototype.forEach.call(labels, function (label) {\n").getBytes());
            fileOutput.write(("if (label.getAttribute('text-anchor') === 'middle') {\n").getBytes());
            if (isDarkTheme) {
                fileOutput.write(("label.setAttribute('fill', '#ffffff');\n").getBytes());
            } else {
                fileOutput.write(("label.setAttribute('fill', '#000000');\n").getBytes());
            }
            fileOutput.write(("}\n").getBytes());
            fileOutput.write(("});\n").getBytes());
            fileOutput.write(("});\n").getBytes());
            fileOutput.write(("chart_timeline.draw(data_timeline, options_timeline);\n").getBytes());

            fileOutput.write(("var container_bar = document.getElementById('eld_bar');\n").getBytes());
            fileOutput.write(("var chart_bar = new google.visualization.BarChart(container_bar);\n").getBytes());
            fileOutput.write(("var data_bar = google.visualization.arrayToDataTable([\n").getBytes());
            // Header row: label, minutes value, bar style and the annotation text drawn on the
            // bar.
            fileOutput.write(("['Service', 'Minutes', { role: 'style' }, { role: 'annotation' }],\n").getBytes());

            for (int status : statusIndices) {
                // Whole minutes, truncated: 5,430,000 ms gives 90. A total of zero minutes leaves
                // the annotation empty.
                long duration = TimeUnit.MILLISECONDS.toMinutes(totalDurations[status]);
                String durationText = "";
                if (duration > 0) {
                    durationText = MapUtils.formatDuration(this, duration, false).toString();
                }
                // Non-breaking spaces in the formatted duration are turned into plain spaces
                // before it goes into the page.
                fileOutput.write(String.format(Locale.US, "['%s', %d, '%s', '%s'],\n", statusLabels[status], duration, statusColors[status], durationText.replaceAll("\u00a0", " ")).getBytes());
            }

            fileOutput.write(("]);\n").getBytes());
            fileOutput.write(("var options_bar = {\n").getBytes());
            fileOutput.write(("tooltip: {trigger: 'none'},\n").getBytes());
            fileOutput.write(("chartArea: {width: '65%', height: '85%'},\n").getBytes());
            fileOutput.write(("legend: {position: 'none'},\n").getBytes());
            if (isDarkTheme) {
                fileOutput.write(("hAxis: {baselineColor: {color: '#ffffff'}, textPosition: 'none', minValue: 0, gridlines: {color: 'none'}},\n").getBytes());
                fileOutput.write(("vAxis: {textStyle: {color: '#ffffff'}},\n").getBytes());
                fileOutput.write(("backgroundColor: '#424242'\n").getBytes());
            } else {
                fileOutput.write(("hAxis: {textPosition: 'none', minValue: 0, gridlines: {color: 'none'}},\n").getBytes());
                fileOutput.write(("vAxis: {textStyle: {color: '#000000'}},\n").getBytes());
                fileOutput.write(("backgroundColor: '#ffffff'\n").getBytes());
            }
            fileOutput.write(("};\n").getBytes());
            fileOutput.write(("chart_bar.draw(data_bar, options_bar);\n").getBytes());

            fileOutput.write(("var container_bar2 = document.getElementById('eld_bar2');\n").getBytes());
            // Redeclaring with var is allowed in JavaScript; from here chart_bar refers to the
            // chart in the third container, which the final draw call uses.
            fileOutput.write(("var chart_bar = new google.visualization.BarChart(container_bar2);\n").getBytes());
            fileOutput.write(("var data_bar2 = google.visualization.arrayToDataTable([\n").getBytes());
            fileOutput.write(("['Region', 'Dist', { role: 'style' }, { role: 'annotation' }],\n").getBytes());

            boolean useMetricSystem = SettingsPrefs.isUseMetric(this);
            String emptyText = getString(R.string.eld_none);
            // Total driving distance; a formatted value starting with "<" is shown as the
            // localized "none" text instead.
            String totalDistanceText = MapUtils.formatDistanceStyled(this, totalDistances[2], useMetricSystem, true).toString();
            if (totalDistanceText.startsWith("<")) {
                totalDistanceText = emptyText;
            }
            // Locale.US keeps a dot decimal so the value is a valid JavaScript number; 12.345 is
            // written as 12.3.
            fileOutput.write(String.format(Locale.US, "['%s', %01.1f, '%s', '%s'],\n", getString(R.string.eld_total, statusLabels[2]),
                    totalDistances[2], statusColors[2], totalDistanceText.replaceAll("\u00a0", " ")).getBytes());

            // Regions are listed by distance, largest first.
            List<StatusTotal> totals = new ArrayList<>(map.values());
            Collections.sort(totals, new Comparator<StatusTotal>() {
                @Override
                public int compare(StatusTotal f1, StatusTotal f2) {
                    return Double.compare(f2.total, f1.total);
                }
            });
            for (StatusTotal total : totals) {
                String statusTotalDistance = MapUtils.formatDistanceStyled(this, total.total, useMetricSystem, true).toString();
                // A region whose formatted distance starts with "<" is dropped if it has no name,
                // or shown with the "none" text if it does.
                if (statusTotalDistance.startsWith("<")) {
                    if (TextUtils.isEmpty(total.name)) {
                        continue;
                    }
                    totalDistanceText = emptyText;
                } else {
                    // Otherwise the annotation adds the region's share of all driving distance: 30
                    // of 120 gives " (25.0%)", with the decimal separator of the default locale
                    // since it is only display text.
                    totalDistanceText = statusTotalDistance + String.format(Locale.getDefault(), " (%01.1f%%)", total.total / totalDistances[2] * 100);
                }
                fileOutput.write(String.format(Locale.US, "['%s', %01.1f, '#e8c264', '%s'],\n",
                        TextUtils.isEmpty(total.name) ? "Unknown" : total.name.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c"),
                        total.total, totalDistanceText.replaceAll("\u00a0", " ")).getBytes());
            }

            fileOutput.write(("]);\n").getBytes());
            fileOutput.write(("var options_bar2 = {\n").getBytes());
            fileOutput.write(("tooltip: {trigger: 'none'},\n").getBytes());
            fileOutput.write(("chartArea: {width: '65%', height: '85%'},\n").getBytes());
            fileOutput.write(("legend: {position: 'none'},\n").getBytes());
            if (isDarkTheme) {
                fileOutput.write(("hAxis: {baselineColor: {color: '#ffffff'}, textPosition: 'none', minValue: 0, gridlines: {color: 'none'}},\n").getBytes());
                fileOutput.write(("vAxis: {textStyle: {color: '#ffffff'}},\n").getBytes());
                fileOutput.write(("backgroundColor: '#424242'\n").getBytes());
            } else {
                fileOutput.write(("hAxis: {textPosition: 'none', minValue: 0, gridlines: {color: 'none'}},\n").getBytes());
                fileOutput.write(("vAxis: {textStyle: {color: '#000000'}},\n").getBytes());
                fileOutput.write(("backgroundColor: '#ffffff'\n").getBytes());
            }
            fileOutput.write(("};\n").getBytes());
            fileOutput.write(("chart_bar.draw(data_bar2, options_bar2);\n").getBytes());

            // Closes drawCharts and the script; the div ids written below must match the ids
            // looked up inside it.
            fileOutput.write(("}\n").getBytes());
            fileOutput.write(("</script>\n").getBytes());
            fileOutput.write(("</head>\n").getBytes());
            // The page background around the chart boxes follows the same theme flag as the
            // charts.
            if (isDarkTheme) {
                fileOutput.write(("<body style=\"background-color: #757575;\">\n").getBytes());
            } else {
                fileOutput.write(("<body style=\"background-color: #FFFFFF;\">\n").getBytes());
            }
            // Fixed pixel heights give each chart a constant size inside the WebView.
            fileOutput.write(("<div id=\"eld_timeline\" style=\"height: 220px; width: 100%; border: 1px solid #ccc\">\n").getBytes());
            fileOutput.write(("</div>\n").getBytes());
            fileOutput.write(("<br/>\n").getBytes());
            fileOutput.write(("<div id=\"eld_bar\" style=\"height: 190px; width: 100%; border: 1px solid #ccc\">\n").getBytes());
            fileOutput.write(("</div>\n").getBytes());
            fileOutput.write(("<br/>\n").getBytes());
            fileOutput.write(("<div id=\"eld_bar2\" style=\"height: 190px; width: 100%; border: 1px solid #ccc\">\n").getBytes());
            fileOutput.write(("</div>\n").getBytes());
            fileOutput.write(("</body>\n").getBytes());
            fileOutput.write(("</html>\n").getBytes());
            fileOutput.flush();
            fileOutput.close();
            String filename = "file://" + file.getAbsolutePath();
            chartWebView.loadUrl(filename);
        } catch (IOException e) {
            // A write failure is only logged; the WebView keeps whatever page it showed before.
            e.printStackTrace();
        }
    }
}
