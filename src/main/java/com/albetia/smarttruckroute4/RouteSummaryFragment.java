/*
 * Shows a summary of the current route: the destination in bold, a details line, and a per-group
 * distance breakdown. The details line holds the route type, time and distance to the destination,
 * the estimated arrival clock time, the toll and tunnel options, an optional speed cap and an
 * optional layover. onCreateView inflates the layout, detects landscape, caches the three
 * TextViews and then calls updateSummary once. updateSummary reads the route, the placemarks and
 * the database from the shared RouteRepository singleton, so it can be called again to refresh the
 * views. The static formatArrivalTime turns a minute offset from now into a clock time, using the
 * destination's time zone when it is valid and differs from the device's.
 */
package com.albetia.smarttruckroute4;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.teltavex.Placemark;
import app.teltavex.RouteRepository;
import app.core.geoplace.TripInfo;
import app.route.map.MapUtils;
import app.settings.SettingsPrefs;

import com.albetia.route_lib.model.Route;
import com.albetia.smartbusroute4.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class RouteSummaryFragment extends Fragment {
    public TextView destinationView;
    public TextView detailsView;
    public TextView distancesView;
    /**
     * True when the inflated layout contains the landscape marker view; it selects the landscape
     * string variants and the breakdown separators.
     */
    public boolean isLandscape;
    /**
     * Supplies travelMinutes for the arrival time; while it is null, the details line shows a
     * placeholder instead of a clock time.
     */
    public TripInfo tripInfo;

    /**
     * Returns now plus arrivalTime minutes, formatted with a time-only pattern when the arrival
     * falls on today's day of year and with a date-and-time pattern otherwise.
     */
    public static CharSequence formatArrivalTime(@NonNull Context context, double arrivalTime, @Nullable Placemark origin) {
        // Fractional minutes are rounded before conversion, e.g. 90.4 becomes 90, which adds
        // 5,400,000 ms to the current time.
        final int arrivalMinutes = (int) Math.round(arrivalTime);
        final Date arrivalDate = new Date();
        final long currentTimeMillis = System.currentTimeMillis();
        final long arrivalTimeMillis = TimeUnit.MINUTES.toMillis(arrivalMinutes);
        arrivalDate.setTime(currentTimeMillis + arrivalTimeMillis);
        Calendar arrivalDateCal = Calendar.getInstance();
        arrivalDateCal.setTime(arrivalDate);
        Calendar tomorrowCal = Calendar.getInstance();
        // Example: if it is now 22:00 and arrivalTime is 180, the arrival is 01:00 on the next
        // day, so the day-of-year values differ and the date-and-time format is used.
        final boolean reachedToday = arrivalDateCal.get(Calendar.DAY_OF_YEAR) == tomorrowCal.get(Calendar.DAY_OF_YEAR);
        TimeZone destinationTimeZone = null;
        // The id is checked against the available ids first, because TimeZone.getTimeZone silently
        // returns GMT for an unknown id; an invalid id is only logged and treated like a missing
        // zone.
        if (origin != null && !TextUtils.isEmpty(origin.timeZoneId)) {
            List<String> availableTimeZoneIds = Arrays.asList(TimeZone.getAvailableIDs());
            if (availableTimeZoneIds.contains(origin.timeZoneId)) {
                destinationTimeZone = TimeZone.getTimeZone(origin.timeZoneId);
            } else {
                Log.w("STR", "Invalid Time Zone Id: " + origin.timeZoneId);
            }
        }
        DateFormat timeFormat;
        // With no usable zone, or one equal to the device zone, the format flag comes from the
        // show-timezone setting; a distinct destination zone always passes true.
        if (destinationTimeZone == null || TimeZone.getDefault().equals(destinationTimeZone)) {
            final boolean metric = SettingsPrefs.isShowTimezone(context);
            if (reachedToday) {
                timeFormat = MapUtils.getTimeFormat(context, metric);
            } else {
                timeFormat = MapUtils.getDateTimeFormat(context, metric);
            }
        } else {
            // The place has its own valid time zone that differs from the device's
            if (reachedToday) {
                timeFormat = MapUtils.getTimeFormat(context, true);
            } else {
                timeFormat = MapUtils.getDateTimeFormat(context, true);
            }
            // Makes the formatted clock read in the destination's local time rather than the
            // device's.
            timeFormat.setTimeZone(destinationTimeZone);
        }
        return timeFormat.format(arrivalDate);
    }

    /**
     * Fills the three cached views, so it must run after onCreateView; with no route, it returns
     * and leaves every view unchanged.
     */
    public final void updateSummary(@NonNull Context context) {
        RouteRepository repository = RouteRepository.getInstance2();
        Route route = repository.getRoute();
        if (route == null) {
            return;
        }
        final String destinationName = route.endPlace.getDescription(true);
        // The formatted sentence embeds the destination name, and highlightText bolds that name
        // inside it.
        destinationView.setText(MapUtils.highlightText(getString(R.string.route_details_summary_destination, destinationName), destinationName, new StyleSpan(Typeface.BOLD)));
        String routeTypeTitle = null;
        // Maps the numeric route type to its label. Any code not listed leaves the title null,
        // which hides both the details and the distances views below.
        switch (route.routeType) {
            default:
                break;
            case 8:
                routeTypeTitle = getString(R.string.label_route_type_truck_quickest);
                break;
            case 10:
                routeTypeTitle = getString(R.string.label_route_type_truck_shortest);
                break;
            case 7:
                routeTypeTitle = getString(R.string.label_route_type_truck_freeway);
                break;
            case 9:
                routeTypeTitle = getString(R.string.label_route_type_truck_ferry);
                break;
            case 1:
                routeTypeTitle = getString(R.string.label_route_type_car_quickest);
                break;
            case 2:
                routeTypeTitle = getString(R.string.label_route_type_car_shortest);
                break;
            case 21:
                routeTypeTitle = getString(R.string.label_route_type_car_ferry);
                break;
            case 13:
                routeTypeTitle = getString(R.string.label_route_type_rv_quickest);
                break;
            case 14:
                routeTypeTitle = getString(R.string.label_route_type_rv_shortest);
                break;
            case 22:
                routeTypeTitle = getString(R.string.label_route_type_rv_ferry);
                break;
            case 17:
                routeTypeTitle = getString(R.string.label_route_type_bus_shortest);
                break;
            case 16:
                routeTypeTitle = getString(R.string.label_route_type_bus_quickest);
                break;
            case 18:
                routeTypeTitle = getString(R.string.label_route_type_bus_freeway);
                break;
            case 23:
                routeTypeTitle = getString(R.string.label_route_type_bus_ferry);
                break;
        }
        final boolean metric = SettingsPrefs.isUseMetric(context);
        // Placemark 0 supplies timeToDest, distToDest and layoverTime for the details and layover
        // texts.
        Placemark origin = repository.getPlacemark(0);
        if (routeTypeTitle != null && origin != null) {
            detailsView.setVisibility(View.VISIBLE);
            String durationText = MapUtils.formatDuration(context, origin.timeToDest, false).toString();
            String distanceText = MapUtils.formatDistanceStyled(context, origin.distToDest, metric, true).toString();
            String timeText = "???";
            if (tripInfo != null) {
                // The arrival time zone comes from the last placemark, which is passed as
                // formatArrivalTime's origin parameter.
                timeText = formatArrivalTime(context, tripInfo.travelMinutes, repository.getLastPlacemark()).toString();
            }

            // The template depends on minimizeTolls, orientation and avoidTunnels. Every variant
            // takes the same four arguments in the same order: type, duration, distance, arrival.
            if (route.minimizeTolls) {
                if (isLandscape) {
                    if (route.avoidTunnels) {
                        detailsView.setText(getString(
                                route.avoidTolls ?
                                        R.string.route_details_summary_with_avoid_tolls_no_tunnels_landscape :
                                        R.string.route_details_summary_with_minimized_tolls_no_tunnels_landscape,
                                routeTypeTitle, durationText, distanceText, timeText));
                    } else {
                        detailsView.setText(getString(
                                route.avoidTolls ?
                                        R.string.route_details_summary_with_avoid_tolls_landscape :
                                        R.string.route_details_summary_with_minimized_tolls_landscape,
                                routeTypeTitle, durationText, distanceText, timeText));
                    }
                } else {
                    if (route.avoidTunnels) {
                        detailsView.setText(getString(
                                route.avoidTolls ?
                                        R.string.route_details_summary_with_avoid_tolls_no_tunnels :
                                        R.string.route_details_summary_with_minimized_tolls_no_tunnels,
                                routeTypeTitle, durationText, distanceText, timeText));
                    } else {
                        detailsView.setText(getString(
                                route.avoidTolls ?
                                        R.string.route_details_summary_with_avoid_tolls :
                                        R.string.route_details_summary_with_minimized_tolls,
                                routeTypeTitle, durationText, distanceText, timeText));
                    }
                }
            } else {
                // Without minimizeTolls, avoidTolls plays no part in choosing the template.
                if (isLandscape) {
                    if (route.avoidTunnels) {
                        detailsView.setText(getString(
                                R.string.route_details_summary_without_minimized_tolls_no_tunnels_landscape,
                                routeTypeTitle, durationText, distanceText, timeText));
                    } else {
                        detailsView.setText(getString(
                                R.string.route_details_summary_without_minimized_tolls_landscape,
                                routeTypeTitle, durationText, distanceText, timeText));
                    }
                } else {
                    if (route.avoidTunnels) {
                        detailsView.setText(getString(
                                R.string.route_details_summary_without_minimized_tolls_no_tunnels,
                                routeTypeTitle, durationText, distanceText, timeText));
                    } else {
                        detailsView.setText(getString(
                                R.string.route_details_summary_without_minimized_tolls,
                                routeTypeTitle, durationText, distanceText, timeText));
                    }
                }
            }

            // The cap is appended only when positive. The stored number is printed as is; only the
            // unit string follows the metric setting.
            final int maxSpeed = SettingsPrefs.getMaxSpeedLimit(context);
            if (maxSpeed > 0)  {
                if (metric) {
                    if (isLandscape) {
                        detailsView.append(getString(
                                R.string.route_details_summary_max_kilometers_per_hour_landscape,
                                Integer.toString(maxSpeed)));
                    } else {
                        detailsView.append(getString(R.string.route_details_summary_max_kilometers_per_hour, Integer.toString(maxSpeed)));
                    }
                } else {
                    if (isLandscape) {
                        detailsView.append(getString(R.string.route_details_summary_max_mils_per_hour_landscape, Integer.toString(maxSpeed)));
                    } else {
                        detailsView.append(getString(R.string.route_details_summary_max_mils_per_hour, Integer.toString(maxSpeed)));
                    }
                }
            }
            // Example: timeToDest 120 and layoverTime 30 print a 30 layover and a total of 150,
            // both through formatDuration.
            final int layoverDuration = origin.layoverTime;
            if (layoverDuration > 0) {
                detailsView.append("\n");
                final CharSequence duration = MapUtils.formatDuration(context, layoverDuration, true);
                final CharSequence arrivalTime = MapUtils.formatDuration(context, origin.timeToDest + layoverDuration, false);
                final CharSequence layoverText = getString(R.string.route_details_summary_layover_time, duration, arrivalTime);
                // The highlight target is the whole layover text, so the entire sentence takes the
                // layover color.
                detailsView.append(MapUtils.highlightText(layoverText, layoverText, new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorLayoverText))));
            }

            // Summed shape distances, one row per group
            List<Placemark> distances = new ArrayList<>();
            SQLiteOpenHelper db = repository.database;
            // Sums _rdata4 for each distinct _rdata13 value into a column named _rdata16. Under
            // SQLite's bare-column rule, _rdata12 and _rdata14 take their values from one row of
            // each group.
            String sql = String.format("SELECT SUM(`%s`) AS '%s', `%s`, `%s`, `%s` FROM `%s` GROUP BY `%s` ORDER BY `%s` ASC",
                    "_rdata4", "_rdata16", "_rdata12", "_rdata13", "_rdata14", "routeshapes", "_rdata13", "_id");

            Cursor cursor = db.getReadableDatabase().rawQuery(sql, null);
            if (cursor != null) {
                try {
                    // An empty result leaves the list empty, which hides the breakdown below.
                    if (MapUtils.moveToFirstSafe(cursor)) {
                        do {
                            int distanceIndex = cursor.getColumnIndexOrThrow("_rdata16");
                            int stateIndex = cursor.getColumnIndexOrThrow("_rdata12");
                            int exitIndex = cursor.getColumnIndexOrThrow("_rdata13");
                            int typeIndex = cursor.getColumnIndexOrThrow("_rdata14");
                            // Null columns fall back to -1 for numbers and "" for text, so every
                            // row still yields a Placemark.
                            double distance = cursor.isNull(distanceIndex) ? -1 : cursor.getDouble(distanceIndex);
                            String state = cursor.isNull(stateIndex) ? "" : cursor.getString(stateIndex);
                            String exit = cursor.isNull(exitIndex) ? "" : cursor.getString(exitIndex);
                            final int weekday = cursor.isNull(typeIndex) ? -1 : cursor.getInt(typeIndex);
                            final Placemark.Builder distanceBuilder = new Placemark.Builder();
                            distanceBuilder.distToDest = distance;
                            distanceBuilder.region = state;
                            distanceBuilder.exitName = exit;
                            distanceBuilder.type = weekday;
                            final Placemark distanceItem = distanceBuilder.build();
                            distances.add(distanceItem);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Closing in finally also releases the cursor if getColumnIndexOrThrow throws
                    // partway through the rows.
                    cursor.close();
                }
            }

            distances = Collections.unmodifiableList(distances);
            // The breakdown appears only with two or more groups; zero or one group hides the
            // view.
            if (distances.size() > 1) {
                final StringBuilder builder = new StringBuilder();
                for (final Placemark item : distances) {
                    if (builder.length() > 0) {
                        // Landscape puts each entry on its own line; portrait separates entries
                        // with four spaces on one line.
                        builder.append(isLandscape ? "\n" : "    ");
                    }
                    final String distanceText2 = MapUtils.formatDistanceStyled(context, item.distToDest, metric, true).toString();
                    // Spaces become non-breaking so that one "name: distance" entry never wraps
                    // internally; e.g. "I 80: 12 mi" stays whole.
                    builder.append(String.format("%s: %s", item.exitName, distanceText2).replaceAll(" ", "\u00A0"));
                }
                distancesView.setText(builder.toString());
                distancesView.setVisibility(View.VISIBLE);
            } else {
                distancesView.setVisibility(View.GONE);
            }
        } else {
            // Reached when the route type is unknown or placemark 0 is missing; the destination
            // line still shows.
            detailsView.setVisibility(View.GONE);
            distancesView.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View summaryView = inflater.inflate(R.layout.fragment_route_summary, container, false);
        // Orientation is detected from the layout's resources, not from the device configuration.
        isLandscape = summaryView.findViewById(R.id.route_summary_landscape) != null;
        destinationView = (TextView) summaryView.findViewById(R.id.route_summary_destination);
        detailsView = (TextView) summaryView.findViewById(R.id.route_summary_details);
        distancesView = (TextView) summaryView.findViewById(R.id.route_distances_details);
        // The fields are assigned just above, so the summary can be filled before the view is
        // returned.
        updateSummary(summaryView.getContext());
        return summaryView;
    }
}
