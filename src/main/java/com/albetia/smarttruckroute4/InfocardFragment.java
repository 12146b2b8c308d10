/*
 * Shows a card of details and actions for one selected item at a time: a TeltaVex place, a route
 * Placemark, a TrulosLoad, a Restriction, a do-not-enter place or a truck-rollover place. A second
 * view holds a form for composing a report about a position. Which item is shown lives in public
 * fields, and each show method sets those fields and fills the views. The redisplay paths in
 * closeCompose, the report broadcast and onActivityCreated test the fields in a fixed priority
 * order to draw the same card again. Weather, favorite, place-details, amenities, geocoding,
 * load-route and report work is queued on background services, and their local broadcasts return
 * to one receiver that matches each reply against the current item or the awaited requestCode. The
 * host activity must implement InfocardFragmentListener; the card hands it map moves, routing and
 * placemark changes, and closes itself when the routing, via, set-start, placemark and avoid calls
 * return true.
 */
package com.albetia.smarttruckroute4;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.PhotoMetadata;
import com.google.android.libraries.places.api.model.Place;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.Restriction;
import com.albetia.route_lib.model.TrulosLoad;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.preferences.widget.FeetInchesDoubleEditPreference;
import com.albetia.smarttruckroute4.preferences.widget.MetersCentimetersDoubleEditPreference;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import com.albetia.smarttruckroute4.services.TripStatsJobIntentService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;

import app.ui.ActionLinkSpan;
import app.ui.AddAvoidSpan;
import app.ui.AirMileRadiusSpan;
import app.ui.DatePickerClickListener;
import app.ui.HintArrayAdapter;
import app.ui.LocationLinkSpan;
import app.ui.RemovePlaceSpan;
import app.ui.RemoveViaSpan;
import app.ui.ShapesSpan;
import app.ui.ShareLocationSpan;
import app.ui.ExternalLinkSpan;
import app.settings.RouteSettingsFragment;
import app.settings.SettingsPrefs;
import app.route.map.Favorite;
import app.route.map.MapUtils;
import app.teltavex.Placemark;
import app.teltavex.RouteRepository;
import app.road.ref.ColumnChecker;
import app.billing.CrashHandler;
import app.billing.IconSpan;
import app.billing.ScrollingActivity;
import app.geo.math.GeoMath;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is itself the click and long-click listener for the buttons wired in onCreateView,
 * and onClick dispatches on the view id. Because onCreate sets retain-instance, the state fields
 * below outlive a view rebuild, while onCreateView binds the view references again.
 */
public class InfocardFragment extends Fragment implements View.OnClickListener,
        View.OnLongClickListener {

    /**
     * Keeps the unsent report as a pending one, then leaves the compose view.
     */
    static class ReportSaveListener implements DialogInterface.OnClickListener {
        private final InfocardFragment fragment;
        private final Activity activity;
        /**
         * Forwarded to closeCompose. When true, the card returns to the item it showed before
         * composing; when false, the card is closed.
         */
        private final boolean showAfter;

        /**
         * Only closeCompose creates this listener, as the neutral button of its discard-or-save
         * prompt. The showAfter it passes has already been combined with the pending-report check.
         */
        private ReportSaveListener(InfocardFragment fragment, Activity activity, boolean showAfter) {
            this.fragment = fragment;
            this.activity = activity;
            this.showAfter = showAfter;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Without a report position nothing is stored, but the pending id and the body are
            // still cleared and the compose view is still closed.
            if (fragment.reportPosition != null) {
                String svPanoId = null;
                Float svHeading = null;
                // The street view pano id and heading are saved only when the user picked a street
                // view position; otherwise both are passed as null.
                if (fragment.streetViewPosition != null) {
                    svPanoId = fragment.streetViewPosition.panoId;
                    svHeading = fragment.streetViewPosition.heading;
                }
                // A report with no chosen date is saved with timestamp 0, which is the same value
                // onClick sends when the calendar is missing.
                final long timestamp = (fragment.reportCalendar == null) ? 0
                        : fragment.reportCalendar.getTimeInMillis();
                // The body is trimmed first, and an empty result is stored as null rather than as
                // an empty string.
                final String body = fragment.bodyEdit.getText().toString().trim();
                // A pendingReportId of -1 marks a report that did not come from the pending list,
                // so it is passed as null. A real id is passed on together with the subject
                // spinner position and the other fields.
                TripStatsJobIntentService.enqueueInsertFailedReport(activity, fragment.reportPosition,
                        fragment.pendingReportId == -1 ? null : fragment.pendingReportId,
                        svPanoId, svHeading, timestamp,
                        fragment.subjectSpinner.getSelectedItemPosition(),
                        TextUtils.isEmpty(body) ? null : body);
            }
            // Both resets must happen before closeCompose. With pendingReportId back at -1,
            // closeCompose does not clear showAfter. With the body emptied, closeCompose takes its
            // quiet branch instead of asking about the text again.
            fragment.pendingReportId = -1;
            fragment.bodyEdit.setText(null);
            fragment.closeCompose(showAfter);
        }
    }

    /**
     * Service broadcasts
     */
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies can arrive after the activity has gone. Every handler below touches views or
            // calls getString, so such replies are dropped first.
            final Activity activity = getActivity();
            if (MapUtils.isActivityFinished(activity)) {
                return;
            }
            final String action = intent.getAction();
            // A broadcast without an action cannot be routed to a case and is ignored.
            if (action == null) {
                return;
            }
            // Each case handles the action string of one service, matching the IntentFilter built
            // in onCreateView. An action without a case falls to default and is ignored.
            switch (action) {
                case "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service":
                    // A placemark weather reply names the placemark it was requested for. It is
                    // shown only if that placemark equals the one on the card, so a reply for a
                    // placemark the user already left is discarded.
                    if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_weather_for_placemark")) {
                        final Placemark placemark = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_orig_placemark");
                        if (placemark != null) {
                            if (placemark.equals(InfocardFragment.this.placemark)) {
                                final Bundle bundle = intent.getBundleExtra("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_weather_for_placemark");
                                // A missing or empty bundle means the query failed, and the
                                // weather row shows the failure text instead of details.
                                if (bundle == null || bundle.isEmpty()) {
                                    weatherText.setText(R.string.infocard_weather_fail);
                                } else {
                                    applyWeatherBundle(InfocardFragment.this, context, bundle);

                                    // Scrolling after the text changes brings the updated details
                                    // into view.
                                    scrollToInfo();
                                }
                            }
                        }
                    } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_current_observation")) {
                        final Bundle bundle = intent.getBundleExtra("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_current_observation");
                        if (bundle == null || bundle.isEmpty()) {
                            weatherText.setText(R.string.infocard_weather_fail);
                        } else {
                            applyWeatherBundle(InfocardFragment.this, context, bundle);

                            scrollToInfo();
                        }
                    }
                    break;
                case "com.albetia.smartbusroute4.services.broadcast.pois_intent_service":
                    // An amenities reply for the shown placemark redraws the placemark card with
                    // them. Because placemark is already set, showPlacemark treats this as a
                    // repeat show: it scrolls instead of queuing weather, and it does not ask for
                    // amenities again.
                    if (placemark != null && intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_poiid_amenity")) {
                        final PoiAmenities amenities = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_amenities");
                        if (amenities != null) {
                            showPlacemark(placemark, amenities);
                        }
                    } else if (requestCode != null && intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_request_code")) {
                        if (requestCode == intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_request_code", -1)) {
                            requestCode = null;

                            final Place place = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_place");
                            if (place != null) {
                                final LatLng latLng = place.getLatLng();
                                if (latLng != null) {
                                    final TeltaVex.Builder builder = new TeltaVex.Builder();
                                    builder.setLatLon(latLng.latitude, latLng.longitude);
                                    // Name, address and phone are copied only when present, so a
                                    // missing value keeps whatever the builder holds by default.
                                    builder.placeId = place.getId();
                                    builder.website = place.getWebsiteUri();
                                    if (place.getName() != null) {
                                        builder.name = place.getName();
                                    }
                                    if (place.getAddress() != null) {
                                        builder.address = place.getAddress();
                                    }
                                    if (place.getPhoneNumber() != null) {
                                        builder.phone = place.getPhoneNumber();
                                    }
                                    final List<String> attributions = place.getAttributions();
                                    // Several attribution strings are joined one per line; for
                                    // example ["A", "B"] becomes "A\nB". A null or empty list
                                    // leaves builder.attributions unset.
                                    if (attributions != null && attributions.size() > 0) {
                                        StringBuilder sb = new StringBuilder();
                                        for (final String attribution : attributions) {
                                            if (sb.length() > 0) {
                                                sb.append("\n");
                                            }
                                            sb.append(attribution);
                                        }
                                        builder.attributions = sb.toString();
                                    }

                                    final List<PhotoMetadata> photoMetadatas = place.getPhotoMetadatas();
                                    // A place without photos clears the kept list, so photos of an
                                    // earlier place are not handed on with this one.
                                    if (photoMetadatas == null || photoMetadatas.isEmpty()) {
                                        InfocardFragment.this.photoMetadatas = null;
                                    } else {
                                        // At most the first two photo entries are kept; for
                                        // example, a list of five keeps entries 0 and 1. subList
                                        // returns a view backed by the Place's list. The kept list
                                        // is also what onActivityCreated sends to onShowPhotos
                                        // after a rebuild.
                                        if (photoMetadatas.size() > 2) {
                                            InfocardFragment.this.photoMetadatas = photoMetadatas.subList(0, 2);
                                        } else {
                                            InfocardFragment.this.photoMetadatas = photoMetadatas;
                                        }
                                    }

                                    final LatLngBounds latLngBounds = place.getViewport();
                                    if (latLngBounds != null) {
                                        // The southwest and northeast corners of the viewport
                                        // become the LatLonBounds of the new place.
                                        builder.bounds = new LatLonBounds(MapUtils.toLatLon(latLngBounds.southwest),
                                                MapUtils.toLatLon(latLngBounds.northeast));
                                    }
                                    final TeltaVex foundPlace = builder.build();
                                    // With a null favorite, showTeltaVexFavorite shows the place
                                    // and queues a favorite lookup. If the place equals a
                                    // placemark of the current route, that placemark is shown
                                    // instead.
                                    showTeltaVexFavorite(foundPlace, null);
                                    // The host receives the found place together with the kept
                                    // photo list, or with null when the place had no photos.
                                    listener.onShowPhotos(foundPlace, InfocardFragment.this.photoMetadatas);
                                }
                            }
                            // teltaVex is the value set by showTeltaVexFavorite just above. The
                            // history save uses a new request code, which the geoplaces branch
                            // matches.
                            if (teltaVex != null) {
                                // elapsedRealtime yields a new value for each request. A late
                                // reply to an older request therefore no longer equals requestCode
                                // and is ignored.
                                requestCode = SystemClock.elapsedRealtime();
                                GeoPlacesJobIntentService.updateHistory(context, teltaVex, requestCode);
                            }
                        }
                    }
                    break;
                case "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service":
                    // An error reply only warns. Codes 0 and -1 are not reported, and any other
                    // code is toasted only while the fragment is visible.
                    if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code")) {
                        final int errorCode = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_error_code",
                                -2);
                        if (errorCode != 0 && errorCode != -1) {
                            if (isVisible()) {
                                Toast.makeText(activity, getString(R.string.warning_auto_sync_error,
                                        errorCode), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex_id")
                            && intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite")) {
                        // A favorite lookup reply carries the stored id of the place and its
                        // favorite, if it has one.
                        favoriteId = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex_id", -1);
                        // A teltavex id of -1 means the place is not stored, which is held as a
                        // null favoriteId.
                        if (favoriteId == -1) {
                            favoriteId = null;
                        }
                        Favorite f = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite");
                        // With no favorite, the star is shown empty and the edit link and notes
                        // row are hidden. With a favorite, the star is filled, the edit link is
                        // shown and the address icon takes the favorite's own icon and color.
                        if (f == null) {
                            favorite = null;
                            // The favorite star exists only for TeltaVex cards. A placemark card
                            // keeps the star hidden and still updates the edit and notes views.
                            if (placemark == null) {
                                favoriteIcon.setImageResource(R.drawable.vec_ic_favorite_border);
                            }
                            favoriteEditView.setVisibility(View.GONE);
                            notesView.setVisibility(View.GONE);
                            notesText.setText(null);
                        } else {
                            favorite = f;
                            if (placemark == null) {
                                favoriteIcon.setImageResource(R.drawable.vec_ic_favorite);
                            }
                            favoriteEditView.setVisibility(View.VISIBLE);

                            final int color = f.drawableColor;
                            // drawableUri holds a resource name. getIdentifier turns it into an id
                            // and returns 0 when no such resource exists; 0 falls back to the
                            // default favorite icon.
                            int drawableRes = activity.getResources().getIdentifier(f.drawableUri, null, null);
                            if (drawableRes == 0) {
                                drawableRes = R.drawable.ic_local_favorite_black_24dp;
                            }
                            addressImage.setImageResource(drawableRes);
                            addressImage.setColorFilter(color);

                            final String notes = f.notes;
                            // Empty notes hide the notes row. Non-empty notes are shown, and the
                            // text view gets the Linkify.ALL auto-link mask.
                            if (TextUtils.isEmpty(notes)) {
                                notesView.setVisibility(View.GONE);
                                notesText.setText(null);
                            } else {
                                notesView.setVisibility(View.VISIBLE);
                                notesText.setText(notes);
                                notesText.setAutoLinkMask(Linkify.ALL);
                            }
                        }
                        // This turns off the spinner that showTeltaVexFavorite or the add-favorite
                        // dialog turned on, once the lookup answers. The star comes back only on a
                        // card without a placemark.
                        progressBar.setVisibility(View.GONE);
                        if (placemark == null) {
                            favoriteIcon.setVisibility(View.VISIBLE);
                        }
                    } else if (requestCode != null && intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_request_code")) {
                        if (requestCode == intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_request_code", -1)) {
                            if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_history_teltavex_id")) {
                                final long id = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_history_teltavex_id", -1);
                                if (id != -1) {
                                    favoriteId = id;
                                }
                            }
                        }
                    }
                    break;
                case "com.albetia.smartbusroute4.services.broadcast.route_intent_service":
                    // Route replies matter only while a load card is shown. Event 8 with code 0
                    // carries the computed distance and time; any other code for event 8 shows the
                    // error text.
                    if (trulosLoad != null && intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_event")) {
                        final int event = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_event",
                                0);
                        if (event == 8) {
                            final int code = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_code",
                                    1);
                            if (code == 0) {
                                final double distance = intent.getDoubleExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_results_distance",
                                        -1);
                                final double time = intent.getDoubleExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra_results_time",
                                        -1);
                                // Keeping distance and time on trulosLoad lets a later
                                // showTrulosLoad of the same load display them directly instead of
                                // asking the host to route the load again.
                                trulosLoad.extraValue1 = distance;
                                trulosLoad.extraValue2 = time;
                                // The distance is formatted with the current metric setting, and
                                // the duration without the alternate formatting flag.
                                loadDistanceText.setText(getString(R.string.infocard_trulos_load_distance,
                                        MapUtils.formatDistance(context, trulosLoad.extraValue1,
                                                SettingsPrefs.isUseMetric(context), true, true),
                                        MapUtils.formatDuration(context, trulosLoad.extraValue2, false)));
                            } else {
                                loadDistanceText.setText(getString(R.string.infocard_trulos_load_distance_error));
                            }
                            // The distance row is made visible for both the success and the error
                            // text.
                            loadDistanceView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case "com.albetia.smartbusroute4.services.broadcast.report_intent_service": {
                    // The header goes back from the progress spinner to the report icon, and Send
                    // is enabled again, undoing what onClick did when it queued the report.
                    progressBar.setVisibility(View.GONE);
                    placemarkIcon.setVisibility(View.VISIBLE);
                    loadsIcon.setVisibility(View.GONE);
                    sendButton.setEnabled(true);

                    // A missing result code reads as -1. Then neither the success toast nor the
                    // error dialog appears, but the form is still reset and the card restored
                    // below.
                    final int resultCode = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra_report_result",
                            -1);
                    if (resultCode == 0) {
                        Toast.makeText(activity, R.string.infocard_report_success, Toast.LENGTH_SHORT).show();
                    } else if (-1 != resultCode) {
                        // On failure, the reply bundle repeats the fields that were sent. They are
                        // queued as a pending report through the same call ReportSaveListener
                        // uses, so the report can be sent later.
                        final Bundle bundle = intent.getBundleExtra("com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra_report_bundle");
                        if (bundle != null) {
                            final LatLon position = bundle.getParcelable("position");
                            if (position != null) {
                                // A missing pendingReportId reads as -1 and is passed as null, as
                                // for a new report.
                                long pendingId = bundle.getLong("pendingReportId", -1);
                                final String svPanoId = bundle.getString("svId");
                                // containsKey keeps a missing heading as null; getFloat alone
                                // would turn it into 0.
                                final Float svHeading = bundle.containsKey("svBearing")
                                        ? Float.valueOf(bundle.getFloat("svBearing")) : null;
                                final long timestamp = bundle.getLong("timestamp");
                                final int pos = bundle.getInt("subjectPos", -1);
                                String body = bundle.getString("body");
                                if (TextUtils.isEmpty(body)) {
                                    body = null;
                                }
                                TripStatsJobIntentService.enqueueInsertFailedReport(activity,
                                        position, pendingId == -1 ? null : pendingId,
                                        svPanoId, svHeading,
                                        timestamp,
                                        pos, body
                                );
                            }
                        }
                        // The error string is formatted with a marker in its argument slot. The
                        // marker's position, found with indexOf, is then covered by an ImageSpan,
                        // so the warning icon is drawn inline where the marker text sits.
                        final String loadingErrorText = getString(R.string.infocard_report_error, "!@PLACEHOLDER@!");
                        final int errorIndex = TextUtils.indexOf(loadingErrorText, "!@PLACEHOLDER@!");
                        final SpannableString styledText = new SpannableString(loadingErrorText);
                        final Drawable d = MapUtils.getTintedDrawable(activity, R.drawable.vec_ic_report_problem, null);
                        // An ImageSpan draws its drawable at the drawable's bounds, so the bounds
                        // are set to the intrinsic size first.
                        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                        styledText.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM),
                                errorIndex, errorIndex + "!@PLACEHOLDER@!".length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // The dialog only informs; its single OK button has no listener.
                        final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        alert.setMessage(styledText);
                        alert.setPositiveButton(android.R.string.ok, null);
                        alert.show();
                    }
                    // The keyboard is hidden whether the report succeeded or failed.
                    MapUtils.hideKeyboard(activity, bodyEdit);

                    // The form is emptied on every reply, success or failure, so the next report
                    // starts from the hint subject, no date, no creation time and an empty body.
                    subjectSpinner.setSelection(0);
                    dateText.setText(null);
                    reportTime = 0;
                    reportCalendar = null;
                    bodyEdit.setText(null);
                    // The scroll to the top is posted so that it runs after the cleared form has
                    // been laid out again.
                    composeScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            composeScroll.fullScroll(View.FOCUS_UP);
                        }
                    });

                    // A report that came from the pending list is deleted once it is sent, and
                    // the card closes instead of returning to the place view.
                    if (pendingReportId != -1) {
                        if (resultCode == 0) {
                            // Only a successful send deletes the pending entry; after a failure
                            // the entry stays for a later attempt.
                            TripStatsJobIntentService.enqueueDeletePendingReport(context, pendingReportId);
                        }
                        pendingReportId = -1;

                        closeCompose(false);
                        break;
                    }

                    // With no pending report, the card returns to what it showed before composing.
                    // The fields are tested in the same order as in closeCompose: load,
                    // restriction, do-not-enter, placemark, then a plain, rollover or icon
                    // TeltaVex.
                    if (trulosLoad != null) {
                        showTrulosLoad(trulosLoad);
                        break;
                    }
                    if (restriction != null && teltaVex != null) {
                        showRestriction(teltaVex, restriction);
                        break;
                    }
                    if (isDoNotEnter && teltaVex != null) {
                        showDoNotEnter(teltaVex);
                        break;
                    }
                    if (placemark != null) {
                        showPlacemark(placemark, amenities);
                        break;
                    }
                    if (teltaVex != null) {
                        // iconRes is the only marker of a rollover card, since showTruckRollover
                        // otherwise leaves the fields like those of a plain TeltaVex.
                        if (iconRes == R.drawable.vec_ic_truck_rollover) {
                            showTruckRollover(teltaVex);
                        } else {
                            // A TeltaVex without a POI id is shown with its favorite state; one
                            // with a POI id is shown with its amenities and icon.
                            if (TextUtils.isEmpty(teltaVex.poiId)) {
                                showTeltaVexFavorite(teltaVex, favorite);
                            } else {
                                showTeltaVexWithIcon(teltaVex, amenities, iconRes);
                            }
                        }
                    }
                    break;
                }
                case "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service": {
                    // Only geocoder replies with request code 255 belong to this card. A missing
                    // code reads as 0 and is ignored as well.
                    if (intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_request_code", 0) != 255) {
                        break;
                    }

                    final TeltaVex origTeltaVex = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_teltavex");
                    final int resultsCount = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                    // Only a reply with exactly one result is used; zero or several results leave
                    // the card unchanged.
                    if (origTeltaVex == null || resultsCount != 1) {
                        break;
                    }

                    final Parcelable[] array = intent.getParcelableArrayExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results");
                    TeltaVex foundPlace = null;
                    if (array != null) {
                        // The single result is the first element of the parcelable array. A
                        // missing array leaves foundPlace null and ends the handling.
                        foundPlace = (TeltaVex) array[0];
                    }

                    if (foundPlace == null) {
                        break;
                    }

                    // When the two descriptions differ, the result is still accepted if one
                    // address starts with the other, for example "12 Main St" and "12 Main St,
                    // Suite 4", or if MapUtils.isPrefixMatch passes with 70.0f. Otherwise it is
                    // rejected.
                    if (!origTeltaVex.getDescription(true).equals(foundPlace.getDescription(true))) {
                        final boolean isPrefix = foundPlace.address != null && origTeltaVex.address != null
                                && (foundPlace.address.startsWith(origTeltaVex.address)
                                || origTeltaVex.address.startsWith(foundPlace.address));
                        if (!isPrefix && !MapUtils.isPrefixMatch(foundPlace.address, origTeltaVex.address,
                                true, 70.0f)) {
                            // A rejected result leads to one more query with the same request
                            // code, but only when the reply says the earlier query was not
                            // http-only. A missing extra reads as true, and then no further query
                            // is made.
                            if (!intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", true)) {
                                GeocoderJobIntentService.enqueueGetFromLocationNameWithTeltaVex(context, origTeltaVex,
                                        255L, true, true);
                            }
                            break;
                        }
                    }

                    // distanceBetween writes the distance in metres into results[0]. A result
                    // under 805 metres is accepted, and the original place is moved to the found
                    // position.
                    float[] results = new float[1];
                    Location.distanceBetween(origTeltaVex.position.latitude, origTeltaVex.position.longitude,
                            foundPlace.position.latitude, foundPlace.position.longitude, results);
                    if (results[0] < 805) {
                        // The builder starts from the original place, so its name, address and ids
                        // stay and only the position is replaced.
                        final TeltaVex.Builder builder = new TeltaVex.Builder(origTeltaVex);
                        builder.position = foundPlace.position;
                        final TeltaVex fixedFoundPlace = builder.build();
                        // showTeltaVexFavorite receives null, so it queues a favorite lookup for
                        // the moved place.
                        showTeltaVexFavorite(fixedFoundPlace, null);
                        // As in the place-details branch, a new request code is stored before the
                        // history save, so only the reply to that save can set favoriteId.
                        if (teltaVex != null) {
                            requestCode = SystemClock.elapsedRealtime();
                            GeoPlacesJobIntentService.updateHistory(context, teltaVex, requestCode);
                        }
                        break;
                    }

                    // A result 805 metres or farther away is treated like a mismatch and may lead
                    // to the same single retry.
                    if (!intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", true)) {
                        GeocoderJobIntentService.enqueueGetFromLocationNameWithTeltaVex(context, origTeltaVex,
                                255L, true, true);
                    }
                    break;
                }
                case "com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service":
                    // A restrictions count makes the restrictions icon visible and hands the
                    // count, and the bounds they were found in, to the host.
                    if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.result_restrictions_count")) {
                        if (restrictionsImage != null) {
                            restrictionsImage.setVisibility(View.VISIBLE);
                        }
                        final int count = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.result_restrictions_count",
                                0);
                        final LatLonBounds bounds = (LatLonBounds) intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service.extra.result_bounds");
                        listener.onRestrictionsFound(count, bounds);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    public ImageView placemarkIcon;
    public ScrollView scrollView;
    public View distancesView;
    public TextView distancesText;
    public View addressView;
    public ImageView addressImage;
    public TextView addressText;
    public View address2View;
    public TextView address2Text;
    public TextView positionText;
    public TextView wifiText;
    public TextView showerText;
    public TextView tseText;
    public TextView scalesText;
    public TextView repairsText;
    public TextView washText;
    public TextView parkingText;
    public TextView restaurantsText;
    public TextView gasText;
    public View websiteView;
    public TextView websiteText;
    public View amenitiesView;
    public View amenities2View;
    public View amenities3View;
    public View amenities4View;
    public View divider1View;
    public View phoneView;
    public TextView phoneText;
    public View attributionView;
    public TextView attributionText;
    public View avoidView;
    public View removeViaView;
    public View setStartView;
    public View reportView;
    public TextView weatherText;
    public ImageView favoriteIcon;
    public ProgressBar progressBar;
    public View hoursView;
    public TextView hoursText;
    public View divider2View;
    public View notesView;
    public TextView notesText;
    public View loadInfoView;
    public TextView loadInfoText;
    public View loadDistanceView;
    public TextView loadDistanceText;
    public View placemarkActionsView;
    public Button prevButton;
    public Button nextButton;
    public View avoidActionView;
    public View teltavexActionView;
    public Button routeViaButton;
    public Button routeButton;
    public View mainView;
    public View composeView;
    public ScrollView composeScroll;
    public Spinner subjectSpinner;
    public TextView dateText;
    public EditText bodyEdit;
    public TextView positionText2;
    public TextView streetViewText;
    public Button sendButton;
    public ImageView restrictionsImage;
    public View restrictionsView;
    public View favoriteEditView;
    public ImageView loadsIcon;
    public TextView labelText;
    /**
     * One bold style instance shared by the title and distance highlights of every card.
     */
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    /**
     * Set in onAttach from the host context. The show methods and click handlers call it without a
     * null check.
     */
    public InfocardFragmentListener listener;
    /**
     * The item on the card. Several modes are this field plus a marker: a non-null restriction
     * means a restriction card, isDoNotEnter a do-not-enter card, and iconRes a rollover or icon
     * card.
     */
    public TeltaVex teltaVex;
    /**
     * Marks a do-not-enter card. Only showDoNotEnter sets it to true; the other show methods and
     * reset set it to false.
     */
    public boolean isDoNotEnter;
    /**
     * Set after the switch in showPlacemark. A non-null value together with a null teltaVex means
     * a plain turn placemark card.
     */
    public Placemark placemark;
    /**
     * The last amenities passed to showAmenities, reused when a placemark or icon card is shown
     * again.
     */
    public PoiAmenities amenities;
    /**
     * The restriction of a restriction card; it is only set by showRestriction and cleared by
     * reset.
     */
    public Restriction restriction;
    /**
     * True while the compose view is shown. getActiveLatLon then returns reportPosition, and
     * onActivityResult accepts speech and street view results only in this state.
     */
    public boolean isComposing;
    /**
     * The position the report is about. showReport sets it, and a street view result may move it.
     */
    public LatLon reportPosition;
    /**
     * The street view position picked for the report, or null. Its pano id and heading are sent
     * with the report.
     */
    public StreetViewJobIntentService.StreetViewPosition streetViewPosition;
    /**
     * Date and time of the incident shown in dateText. null means none, which is sent as 0.
     */
    public Calendar reportCalendar;
    /**
     * The moment compose was opened, in epoch milliseconds. It is sent separately as the report's
     * creation time.
     */
    public long reportTime;
    /**
     * Id of a pending report being sent again, or -1 for a new report. While it is set, leaving
     * compose ends by closing the whole card.
     */
    public long pendingReportId = -1;
    /**
     * Icon resource of a rollover or icon TeltaVex card, and 0 for any other card. showTeltaVex
     * resets it, so callers assign it afterwards.
     */
    public int iconRes;
    /**
     * Request code of the outstanding place-details or history request, or null when none is
     * awaited. Replies with any other code are ignored.
     */
    public Long requestCode;

    /**
     * Stored id of the shown place, from the favorite lookup or the history save. It is null while
     * unknown or when the place is not stored.
     */
    public Long favoriteId;
    /**
     * The favorite of the shown place, or null. It decides whether the star adds a favorite or
     * opens the editor.
     */
    public Favorite favorite;
    public TrulosLoad trulosLoad;
    /**
     * When true, the route button reads as set-start and onClick calls onSetStart instead of
     * onRoute. reset clears it.
     */
    public boolean isStartMode;

    /**
     * Up to two photo entries of the last looked-up place, kept so that a rebuild can hand them to
     * onShowPhotos again.
     */
    public List<PhotoMetadata> photoMetadatas;

    /**
     * Static and given the fragment explicitly, so the receiver calls it with
     * InfocardFragment.this. Every value is optional: each missing key becomes that value's
     * unknown text, and the parts are joined through the infocard_weather_text format.
     */
    public static void applyWeatherBundle(InfocardFragment fragment, Context context, Bundle bundle) {
        // With no item on the card, a late weather reply is dropped.
        if (fragment.teltaVex == null && fragment.placemark == null && fragment.trulosLoad == null) {
            return;
        }
        // The unit setting is read once, so all parts of one message use the same units.
        final boolean isMetric = SettingsPrefs.isUseMetric(context);
        String tempText;
        // Temperatures arrive in Fahrenheit and are converted for metric users; for example, 68
        // becomes (68 - 32) / 1.8 = 20.
        if (bundle.containsKey("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_temp")) {
            double temp;
            if (isMetric) {
                temp = (bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_temp") - 32) / 1.8D;
            } else {
                temp = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_temp");
            }
            tempText = fragment.getString(isMetric ? R.string.infocard_weather_temp_celcius : R.string.infocard_weather_temp_fahrenheit,
                    temp);
        } else {
            tempText = fragment.getString(R.string.infocard_weather_temp_unknown);
        }
        String windText;
        double speed;
        if (bundle.containsKey("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_dir")
                && bundle.containsKey("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_spd")) {
            // Wind speed is multiplied by 1.60934 for metric users; for example, 10 becomes 16.09.
            // The direction in degrees becomes a detailed cardinal label.
            if (isMetric) {
                speed = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_spd") * 1.60934;
            } else {
                speed = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_spd");
            }
            windText = fragment.getString(isMetric ? R.string.infocard_weather_wind_metric : R.string.infocard_weather_wind_us,
                    MapUtils.getDetailedCardinalLabel(context,
                            bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_dir")), speed);
        } else if (bundle.containsKey("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_dir")) {
            windText = fragment.getString(R.string.infocard_weather_wind_unknown_speed,
                    MapUtils.getDetailedCardinalLabel(context,
                            bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_dir")));
        } else if (bundle.containsKey("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_spd")) {
            if (isMetric) {
                speed = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_spd") * 1.60934;
            } else {
                speed = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_spd");
            }
            windText = fragment.getString(isMetric ? R.string.infocard_weather_wind_metric : R.string.infocard_weather_wind_us,
                    "", speed);
        } else {
            windText = fragment.getString(R.string.infocard_weather_wind_unknown);
        }
        String gustText;
        if (bundle.containsKey("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_gust")) {
            double gust;
            if (isMetric) {
                // Gusts use the same factor as wind speed, so 20 becomes 32.19 for metric users.
                gust = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_gust") * 1.60934;
            } else {
                gust = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_wind_gust");
            }
            gustText = fragment.getString(isMetric ? R.string.infocard_weather_gust_metric : R.string.infocard_weather_gust_us,
                    gust);
        } else {
            gustText = fragment.getString(R.string.infocard_weather_gust_unknown);
        }
        String humidityText;
        if (bundle.containsKey("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_humidity")) {
            // Humidity is formatted as received, with no unit conversion.
            humidityText = fragment.getString(R.string.infocard_weather_humidity,
                    bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_humidity"));
        } else {
            humidityText = fragment.getString(R.string.infocard_weather_humidity_unknown);
        }
        String pressureText;
        double pressure;
        if (bundle.containsKey("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_pressure_sea")) {
            if (isMetric) {
                // Pressure is multiplied by 33.8637526 for metric users; for example, 30.00
                // becomes about 1015.9.
                pressure = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_pressure_sea")
                        * 33.8637526;
            } else {
                pressure = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_pressure_sea");
            }
            pressureText = fragment.getString(isMetric ? R.string.infocard_weather_pressure_metric
                    : R.string.infocard_weather_pressure_us, pressure);
        } else {
            pressureText = fragment.getString(R.string.infocard_weather_pressure_unknown);
        }
        String asOfText;
        // The observation time needs both the epoch-millisecond time and a zone label. It is
        // formatted as a short time in the default locale, with the label appended after a space.
        if (bundle.containsKey("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_dt")
                && bundle.containsKey("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_tz")) {
            asOfText = fragment.getString(R.string.infocard_weather_asof,
                    DateFormat.getTimeInstance(DateFormat.SHORT,
                            Locale.getDefault()).format(new Date(bundle.getLong("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_dt")))
                            + " " + bundle.getString("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_tz"));
        } else {
            asOfText = fragment.getString(R.string.infocard_weather_asof_unknown);
        }
        String visibilityText;
        if (bundle.containsKey("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_visibility")) {
            double distance;
            if (isMetric) {
                // Visibility is multiplied by 1609.34 and divided by 1000 for metric users; for
                // example, 10 becomes 16.09.
                distance = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_visibility") * 1609.34;
                distance /= 1000.0;
            } else {
                distance = bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_visibility");
            }
            visibilityText = fragment.getString(isMetric ? R.string.infocard_weather_visibility_metric : R.string.infocard_weather_visibility_us, distance);
        } else {
            visibilityText = fragment.getString(R.string.infocard_weather_visibility_unknown);
        }
        String moreDetailsText = fragment.getString(R.string.infocard_weather_more_details);
        // The main weather string is passed as read, so a bundle without it still produces a
        // message.
        String text = fragment.getString(R.string.infocard_weather_text,
                bundle.getString("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_weather_main"),
                tempText,
                windText,
                gustText,
                humidityText,
                pressureText,
                visibilityText,
                asOfText,
                moreDetailsText);
        // The details link is built from the latitude and longitude in the bundle, not from the
        // item on the card.
        String linkUrlText = fragment.getString(R.string.infocard_weather_link,
                bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_latitude"),
                bundle.getDouble("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_longitude"));
        // The link span covers the first occurrence of the more-details text in the composed
        // message.
        int start = text.indexOf(moreDetailsText);
        SpannableString ss = new SpannableString(text);
        ClickableSpan cs = new ExternalLinkSpan(fragment, linkUrlText);
        ss.setSpan(cs, start, start + moreDetailsText.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        fragment.weatherText.setText(ss);
        // LinkMovementMethod is what makes the ClickableSpan respond to taps.
        fragment.weatherText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns the card to no item. Mode and report fields are cleared, while favorite, favoriteId,
     * iconRes, requestCode and the views are left as they are.
     */
    public void reset() {
        pendingReportId = -1;

        isDoNotEnter = false;
        isComposing = false;
        placemark = null;
        teltaVex = null;
        amenities = null;
        reportPosition = null;
        trulosLoad = null;
        restriction = null;
        streetViewPosition = null;

        isStartMode = false;

        photoMetadatas = null;
    }

    /**
     * Fills the card through showTeltaVex, which sets teltaVex and, on a first show, queues
     * weather and notifies the host. It then replaces the address with the restriction text and
     * hides the favorite and route actions. restriction is assigned afterwards, since showTeltaVex
     * does not touch it.
     */
    public void showRestriction(TeltaVex place, Restriction r) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }

        showTeltaVex(place);
        isDoNotEnter = false;
        isComposing = false;
        restriction = r;

        final StringBuilder infoText = new StringBuilder();

        String directionText = null;
        // For direction values 2 and 3, the first entry of r.distances is read as a bearing in
        // degrees and turned into a cardinal label. Value 1 reads as both directions, and any
        // other value adds no direction line.
        List<Double> directionDegrees = Collections.unmodifiableList(r.distances);
        Integer direction = r.direction;
        if (direction != null) {
            switch (direction) {
                case 2:
                case 3: {
                    Double degrees = directionDegrees.get(0);
                    if (degrees != null) {
                        directionText = "Direction: " + MapUtils.getCardinalLabel(activity, degrees);
                    }
                    break;
                }
                case 1:
                    directionText = "Direction: Both";
                    break;
            }
        }

        // r.category picks one fixed line: tunnel categories for some codes, hazardous-material
        // bans for others, and for codes 1 to 9 the title and summary of the matching hazmat
        // preference. An unlisted code adds nothing.
        Integer t = r.category;
        if (t != null) {
            switch (t) {
                case 24:
                    infoText.append("Tunnel Category B");
                    break;
                case 28:
                    infoText.append("Tunnel Category C");
                    break;
                case 32:
                    infoText.append("Tunnel Category D");
                    break;
                case 34:
                    infoText.append("Tunnel Category E");
                    break;
                case 20:
                    infoText.append("Not allowed: Any Hazardous Material");
                    break;
                case 21:
                    infoText.append("Not allowed: Poisonous Inhalation Hazard (PIH)");
                    break;
                case 22:
                    infoText.append("Not allowed: Goods Harmful for Water");
                    break;
                case 23:
                    infoText.append("Not allowed: Explosive and Flammable");
                    break;
                case 1:
                    infoText.append("Not allowed: ");
                    infoText.append(getString(R.string.pref_hazmat_1_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_1_summary));
                    break;
                case 2:
                    infoText.append("Not allowed: ");
                    infoText.append(getString(R.string.pref_hazmat_2_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_2_summary));
                    break;
                case 3:
                    infoText.append("Not allowed: ");
                    infoText.append(getString(R.string.pref_hazmat_3_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_3_summary));
                    break;
                case 4:
                    infoText.append("Not allowed: ");
                    infoText.append(getString(R.string.pref_hazmat_4_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_4_summary));
                    break;
                case 5:
                    infoText.append("Not allowed: ");
                    infoText.append(getString(R.string.pref_hazmat_5_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_5_summary));
                    break;
                case 6:
                    infoText.append("Not allowed: ");
                    infoText.append(getString(R.string.pref_hazmat_6_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_6_summary));
                    break;
                case 7:
                    infoText.append("Not allowed: ");
                    infoText.append(getString(R.string.pref_hazmat_7_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_7_summary));
                    break;
                case 8:
                    infoText.append("Not allowed: ");
                    infoText.append(getString(R.string.pref_hazmat_8_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_8_summary));
                    break;
                case 9:
                    infoText.append("Not allowed: ");
                    infoText.append(getString(R.string.pref_hazmat_9_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_9_summary));
                    break;
            }
        }
        // Each limit below starts on a new line when text already exists. The sign of the value
        // selects the unit: a negative value is formatted through
        // MetersCentimetersDoubleEditPreference from its absolute value, for example -410 as
        // "410", and a positive one through FeetInchesDoubleEditPreference.
        if (r.subtype != null) {
            if (infoText.length() > 0) {
                infoText.append("\n");
            }

            if (r.subtype < 0) {
                infoText.append("No Height > ");
                infoText.append(MetersCentimetersDoubleEditPreference.formatMetersCentimeters(activity,
                        Integer.toString(Math.abs(r.subtype))));
            } else {
                infoText.append("No Height > ");
                infoText.append(FeetInchesDoubleEditPreference.formatFeetInches(activity,
                        Integer.toString(r.subtype)));
            }
        }
        if (r.startDay != null) {
            if (infoText.length() > 0) {
                infoText.append("\n");
            }

            // For the weight limits, the sign only selects the kilogram or pound label; the number
            // itself is formatted as is, with digit grouping.
            if (r.startDay < 0) {
                final String value = getString(R.string.format_number_integer_with_separator, r.startDay);
                infoText.append("No Weight > ");
                infoText.append(getString(R.string.label_unit_kilograms, value));
            } else {
                final String value = getString(R.string.format_number_integer_with_separator, r.startDay);
                infoText.append("No Weight > ");
                infoText.append(getString(R.string.label_unit_pounds, value));
            }
        }
        if (r.endDay != null) {
            if (infoText.length() > 0) {
                infoText.append("\n");
            }

            if (r.endDay < 0) {
                final String value = getString(R.string.format_number_integer_with_separator, r.endDay);
                infoText.append("No Weight Per Axle > ");
                infoText.append(getString(R.string.label_unit_kilograms, value));
            } else {
                final String value = getString(R.string.format_number_integer_with_separator, r.endDay);
                infoText.append("No Weight Per Axle > ");
                infoText.append(getString(R.string.label_unit_pounds, value));
            }
        }
        // Length and width limits follow the same sign rule as height.
        if (r.startMonth != null) {
            if (infoText.length() > 0) {
                infoText.append("\n");
            }

            if (r.startMonth < 0) {
                infoText.append("No Length > ");
                infoText.append(MetersCentimetersDoubleEditPreference.formatMetersCentimeters(activity,
                        Integer.toString(Math.abs(r.startMonth))));
            } else {
                infoText.append("No Length > ");
                infoText.append(FeetInchesDoubleEditPreference.formatFeetInches(activity,
                        Integer.toString(r.startMonth)));
            }
        }
        if (r.endMonth != null) {
            if (infoText.length() > 0) {
                infoText.append("\n");
            }

            if (r.endMonth < 0) {
                infoText.append("No Width > ");
                infoText.append(MetersCentimetersDoubleEditPreference.formatMetersCentimeters(activity,
                        Integer.toString(Math.abs(r.endMonth))));
            } else {
                infoText.append("No Width > ");
                infoText.append(FeetInchesDoubleEditPreference.formatFeetInches(activity,
                        Integer.toString(r.endMonth)));
            }
        }

        String trailersText = null;
        // r.startTime holds the trailer code here. Codes 1 to 4 each add one line, and any other
        // code adds nothing.
        Integer trailers = r.startTime;
        if (trailers != null) {
            switch (trailers) {
                case 1:
                    trailersText = "No Trailers allowed";
                    break;
                case 2:
                    trailersText = "Two or more trailers not allowed";
                    break;
                case 3:
                    trailersText = "Three or more trailers not allowed";
                    break;
                case 4:
                    trailersText = "Semi-trailers not allowed";
                    break;
            }
            if (trailersText != null) {
                if (infoText.length() > 0) {
                    infoText.append("\n");
                }
                infoText.append(trailersText);
            }
        }
        // The kingpin-length limit uses the same sign rule as height.
        if (r.endTime != null) {
            if (infoText.length() > 0) {
                infoText.append("\n");
            }

            if (r.endTime < 0) {
                infoText.append("No KPRA (kingpin-to-rearmost-axle) Length > ");
                infoText.append(MetersCentimetersDoubleEditPreference.formatMetersCentimeters(activity,
                        Integer.toString(Math.abs(r.endTime))));
            } else {
                infoText.append("No KPRA (kingpin-to-rearmost-axle) Length > ");
                infoText.append(FeetInchesDoubleEditPreference.formatFeetInches(activity,
                        Integer.toString(r.endTime)));
            }
        }

        Integer hazmatType = r.vehicleType;
        if (hazmatType != null) {
            // permitStart remembers where the permit text begins, so that a newline can be
            // inserted there afterwards.
            final int permitStart = infoText.length();
            switch (hazmatType) {
                case 1:
                    infoText.append(getString(R.string.pref_hazmat_1_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_1_summary));
                    infoText.append(" permit required");
                    break;
                case 2:
                    infoText.append(getString(R.string.pref_hazmat_2_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_2_summary));
                    infoText.append(" permit required");
                    break;
                case 3:
                    infoText.append(getString(R.string.pref_hazmat_3_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_3_summary));
                    infoText.append(" permit required");
                    break;
                case 4:
                    infoText.append(getString(R.string.pref_hazmat_4_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_4_summary));
                    infoText.append(" permit required");
                    break;
                case 5:
                    infoText.append(getString(R.string.pref_hazmat_5_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_5_summary));
                    infoText.append(" permit required");
                    break;
                case 6:
                    infoText.append(getString(R.string.pref_hazmat_6_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_6_summary));
                    infoText.append(" permit required");
                    break;
                case 7:
                    infoText.append(getString(R.string.pref_hazmat_7_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_7_summary));
                    infoText.append(" permit required");
                    break;
                case 8:
                    infoText.append(getString(R.string.pref_hazmat_8_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_8_summary));
                    infoText.append(" permit required");
                    break;
                case 9:
                    infoText.append(getString(R.string.pref_hazmat_9_title));
                    infoText.append(" - ");
                    infoText.append(getString(R.string.pref_hazmat_9_summary));
                    infoText.append(" permit required");
                    break;
                case 10:
                    infoText.append("Poisonous Inhalation Hazard (PIH) permit required");
                    break;
            }
            // The newline goes in only when text came before and the switch actually appended
            // something. Example: after "No Height > X", permitStart is 13 and the newline goes in
            // at index 13; with an empty builder, permitStart is 0 and no newline is added.
            if (permitStart > 0 && infoText.length() > permitStart) {
                infoText.insert(permitStart, "\n");
            }
        }

        // With no limit at all, the card reads "No Commercial Vehicles". In both cases a direction
        // line, when present, goes last.
        if (infoText.length() > 0) {
            if (directionText != null) {
                infoText.append("\n");
                infoText.append(directionText);
            }
        } else {
            infoText.append("No Commercial Vehicles");
            if (directionText != null) {
                infoText.append("\n");
                infoText.append(directionText);
            }
        }

        // The no-truck icon replaces the place icon that showTeltaVex set on the address row.
        addressImage.setImageResource(R.drawable.vec_ic_no_truck);

        // The restriction text overwrites the address that showTeltaVex put in addressText.
        addressText.setText(infoText.toString());

        composeView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);

        // The header icon is the same no-truck drawable, shown untinted.
        placemarkIcon.setImageDrawable(MapUtils.getTintedDrawable(activity,
                R.drawable.vec_ic_no_truck, null));

        progressBar.setVisibility(View.GONE);
        favoriteIcon.setVisibility(View.GONE);
        favoriteEditView.setVisibility(View.GONE);

        // A restriction card has no favorite, so the star, the edit link and both favorite fields
        // are hidden or cleared.
        favoriteId = null;
        favorite = null;

        placemarkIcon.setVisibility(View.VISIBLE);

        // The routing, placemark, start and restriction-search rows are hidden, leaving the
        // restriction details and the other rows showTeltaVex left visible.
        placemarkActionsView.setVisibility(View.GONE);
        teltavexActionView.setVisibility(View.GONE);
        routeViaButton.setVisibility(View.GONE);
        setStartView.setVisibility(View.GONE);

        restrictionsView.setVisibility(View.GONE);

        scrollToInfo();
    }

    /**
     * Fills the card for a load without going through showTeltaVex. It clears the other mode
     * fields itself, then shows origin and destination, the load details, an optional contact
     * number, a website link, the origin position and the route actions.
     */
    public void showTrulosLoad(TrulosLoad load) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }

        isDoNotEnter = false;
        isComposing = false;

        composeView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);

        // The header shows the loads icon instead of the placemark icon, and the favorite star and
        // edit link are hidden.
        progressBar.setVisibility(View.GONE);
        favoriteIcon.setVisibility(View.GONE);
        favoriteEditView.setVisibility(View.GONE);
        placemarkIcon.setVisibility(View.GONE);
        loadsIcon.setVisibility(View.VISIBLE);

        teltaVex = null;
        placemark = null;
        amenities = null;
        reportPosition = null;
        streetViewPosition = null;
        iconRes = 0;

        // isFirstShow must be read before trulosLoad is replaced. Only a first show queues
        // weather; a repeat show just scrolls.
        final boolean isFirstShow = (trulosLoad == null);

        trulosLoad = load;
        Objects.requireNonNull(load);

        // load.date is taken as milliseconds since the epoch and formatted as a date in the
        // default locale, which also becomes the bold title.
        final String date = DateFormat.getDateInstance().format(new Date(load.date));
        labelText.setText(MapUtils.highlightText(date, date, boldSpan),
                TextView.BufferType.SPANNABLE);
        distancesView.setVisibility(View.GONE);
        distancesText.setText(null);
        divider1View.setVisibility(View.GONE);

        addressImage.setImageResource(R.drawable.vec_ic_local_shipping);
        addressImage.setColorFilter(ContextCompat.getColor(activity, R.color.colorOnSurface));

        // The origin and destination fill the two address rows through their own format strings.
        final String origin = trulosLoad.origin.getDisplayName();
        addressText.setText(getString(R.string.infocard_address_origin, origin));
        addressView.setVisibility(View.VISIBLE);
        final String destination = trulosLoad.destination.getDisplayName();
        address2Text.setText(getString(R.string.infocard_address_destination, destination));
        address2View.setVisibility(View.VISIBLE);
        notesView.setVisibility(View.GONE);
        notesText.setText(null);

        // The load info format receives id, extra1, extra2, extra3 and extra7, in that order.
        loadInfoText.setText(getString(R.string.infocard_trulos_load_info,
                trulosLoad.id, trulosLoad.extra1, trulosLoad.extra2, trulosLoad.extra3,
                trulosLoad.extra7));
        loadInfoView.setVisibility(View.VISIBLE);

        // The contact row appears only when extra6 is present. Only the first occurrence of extra6
        // inside the formatted text becomes a dial link.
        if (trulosLoad.extra6 == null) {
            phoneView.setVisibility(View.GONE);
            phoneText.setText(null);
            phoneText.setMovementMethod(null);
        } else {
            final String text = getString(R.string.infocard_trulos_contact,
                    trulosLoad.extra4,
                    trulosLoad.extra5,
                    trulosLoad.extra6);
            final int start = text.indexOf(trulosLoad.extra6);
            SpannableString ss = new SpannableString(text);
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call. Without a dialer app, a toast says so.
                        startActivity(new Intent(Intent.ACTION_DIAL)
                                .setData(Uri.parse("tel:" + trulosLoad.extra6)));
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                        Toast.makeText(widget.getContext(),
                                R.string.error_no_app_available,
                                Toast.LENGTH_LONG).show();
                    }
                }
            };
            ss.setSpan(cs, start, start + trulosLoad.extra6.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            phoneText.setText(ss);
            phoneText.setMovementMethod(LinkMovementMethod.getInstance());
            phoneView.setVisibility(View.VISIBLE);
        }

        hoursView.setVisibility(View.GONE);
        hoursText.setText(null);

        amenitiesView.setVisibility(View.GONE);
        amenities2View.setVisibility(View.GONE);
        amenities3View.setVisibility(View.GONE);
        amenities4View.setVisibility(View.GONE);
        wifiText.setText(null);
        tseText.setText(null);
        showerText.setText(null);
        scalesText.setText(null);
        repairsText.setText(null);
        washText.setText(null);
        parkingText.setText(null);
        restaurantsText.setText(null);
        gasText.setText(null);

        final String text = getString(R.string.infocard_trulos_website);
        SpannableString ss = new SpannableString(text);
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The website link opens the origin's website, read from trulosLoad at tap time.
                MapUtils.openUrl(widget.getContext(), trulosLoad.origin.website,
                        R.string.error_no_app_available);
            }
        };
        ss.setSpan(cs, 0, text.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        websiteText.setText(ss);
        websiteText.setMovementMethod(LinkMovementMethod.getInstance());
        websiteView.setVisibility(View.VISIBLE);
        attributionView.setVisibility(View.GONE);
        attributionText.setText(null);
        divider2View.setVisibility(View.VISIBLE);
        // The report row stays visible, so a load's origin can be reported like a place.
        reportView.setVisibility(View.VISIBLE);

        final String desc = trulosLoad.origin.position.toCompactString(Locale.getDefault());
        boolean isMetric = SettingsPrefs.isUseMetric(activity);
        // Until a route distance and time are known, the host is asked to route from origin to
        // destination. The route broadcast with event 8 later fills loadDistanceText and stores
        // both values.
        if (trulosLoad.extraValue1 == null || trulosLoad.extraValue2 == null) {
            listener.onLoadRoute(trulosLoad.origin, trulosLoad.destination, null);
        } else {
            loadDistanceText.setText(getString(R.string.infocard_trulos_load_distance,
                    MapUtils.formatDistance(activity, trulosLoad.extraValue1, isMetric, true, true),
                    MapUtils.formatDuration(activity, trulosLoad.extraValue2, false)));
        }
        loadDistanceView.setVisibility(View.VISIBLE);

        CharSequence label = desc;
        // With a last known device location, the label adds the distance and direction from there
        // to the origin. results[0] is in metres, and results[1] is the initial bearing,
        // normalized before it becomes a cardinal label.
        Location lastLocation = Application.getLastLocation();
        if (lastLocation != null) {
            float[] results = new float[2];
            Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(),
                    trulosLoad.origin.position.latitude, trulosLoad.origin.position.longitude, results);
            String distText = MapUtils.formatDistanceStyled(activity, results[0], isMetric, true).toString();
            String direction = MapUtils.getCardinalLabel(activity, GeoMath.normalizeBearing(results[1])).toLowerCase();
            label = getString(R.string.infocard_distance_away, desc, distText, direction);
            label = MapUtils.highlightText(label, distText, boldSpan);
        }
        SpannableString positionSpan = new SpannableString(label);
        ClickableSpan positionClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                listener.onMoveTo(trulosLoad.origin.position);
            }
        };
        // Only the first desc.length() characters link to the origin; that is the coordinate text
        // when the distance-away string starts with it.
        positionSpan.setSpan(positionClickableSpan, 0, desc.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        positionText.setText(positionSpan);
        positionText.setMovementMethod(LinkMovementMethod.getInstance());

        placemarkActionsView.setVisibility(View.GONE);
        avoidActionView.setVisibility(View.GONE);
        // The avoid, via and set-start actions need an existing route.
        if (RouteRepository.getInstance2().hasRoute()) {
            avoidView.setVisibility(View.VISIBLE);
            routeViaButton.setVisibility(View.VISIBLE);
            setStartView.setVisibility(View.VISIBLE);
        } else {
            avoidView.setVisibility(View.GONE);
            routeViaButton.setVisibility(View.GONE);
            setStartView.setVisibility(View.GONE);
        }
        removeViaView.setVisibility(View.GONE);

        int primaryTextColor = ContextCompat.getColor(activity, R.color.colorOnSurface);
        int profileType = RouteSettingsFragment.getRouteType(activity);
        Drawable drawable = null;
        // route profile types: car, truck, RV, bus
        switch (profileType) {
            case 1:
            case 2:
            case 21:
                drawable = MapUtils.getTintedDrawable(activity,
                        R.drawable.vec_ic_directions_car, primaryTextColor);
                // The negated test gives the same result as in the other branches: set-start in
                // start mode, the route label otherwise.
                routeButton.setText(!isStartMode ? R.string.infocard_action_teltavex_car_route
                        : R.string.infocard_set_start);
                routeButton.setTextColor(ContextCompat.getColor(activity, R.color.colorRed));
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                drawable = MapUtils.getTintedDrawable(activity,
                        R.drawable.vec_ic_local_shipping, primaryTextColor);
                routeButton.setText(isStartMode ? R.string.infocard_set_start
                        : R.string.infocard_action_teltavex_route);
                routeButton.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                break;
            case 13:
            case 14:
            case 22:
                drawable = MapUtils.getTintedDrawable(activity,
                        R.drawable.vec_ic_directions_rv, primaryTextColor);
                routeButton.setText(isStartMode ? R.string.infocard_set_start
                        : R.string.infocard_action_teltavex_route);
                routeButton.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                break;
            case 16:
            case 17:
            case 18:
            case 23:
                drawable = MapUtils.getTintedDrawable(activity,
                        R.drawable.vec_ic_directions_bus, primaryTextColor);
                routeButton.setText(isStartMode ? R.string.infocard_set_start
                        : R.string.infocard_action_teltavex_route);
                routeButton.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                break;
            default:
                routeButton.setText(isStartMode ? R.string.infocard_set_start
                        : R.string.infocard_action_teltavex_route);
                routeButton.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                break;
        }
        // The via icon is set only together with a profile icon.
        if (drawable != null) {
            routeButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            Drawable d = MapUtils.getTintedDrawable(activity, R.drawable.vec_ic_via,
                    primaryTextColor);
            routeViaButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }

        teltavexActionView.setVisibility(View.VISIBLE);

        // Weather is queued for the origin only on a first load show; a repeat show scrolls the
        // details into view instead.
        if (isFirstShow) {
            weatherText.setText(null);
            WeatherGovJobIntentService.enqueueWeatherQuery(activity, trulosLoad.origin.position.latitude,
                    trulosLoad.origin.position.longitude);
        } else {
            scrollToInfo();
        }
    }

    /**
     * Scrolls the card's scroll view once it is laid out, by delegating to the host when the host
     * is a ScrollingActivity, with the two numeric arguments shown. With any other host, or before
     * the view exists, it does nothing.
     */
    public final void scrollToInfo() {
        Activity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }
        if (activity instanceof ScrollingActivity) {
            if (scrollView != null) {
                ((ScrollingActivity) activity).scrollWhenLaidOut(scrollView, 500, 1000);
            }
        }
    }

    /**
     * Base display for any place. It makes the place the card's item, fills the title, address,
     * phone, website, attribution, position and route rows, hides and empties the amenity rows,
     * and on a first show queues weather and notifies the host. Callers that need other icons or
     * modes call it first and then change the views.
     */
    public final void showTeltaVex(TeltaVex place) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }

        // A first show is detected before teltaVex is overwritten. Only then are weather and
        // onTeltaVexShown triggered.
        final boolean isFirstShow = (teltaVex == null);

        // Showing a TeltaVex clears every other card mode, so later checks that test these fields
        // in priority order see only this place.
        teltaVex = place;
        placemark = null;
        amenities = null;
        reportPosition = null;
        streetViewPosition = null;
        iconRes = 0;
        trulosLoad = null;

        // Both header icons are hidden here; callers that want an icon show it afterwards.
        placemarkIcon.setVisibility(View.GONE);
        loadsIcon.setVisibility(View.GONE);
        final String title = teltaVex.getDisplayName();
        labelText.setText(MapUtils.highlightText(title, title, boldSpan),
                TextView.BufferType.SPANNABLE);
        distancesView.setVisibility(View.GONE);
        distancesText.setText(null);
        divider1View.setVisibility(View.GONE);

        // The address falls back to the coordinates when empty, and the coordinates also become
        // the hint. The movement method is removed, since a plain address has no link.
        addressImage.setImageResource(R.drawable.vec_ic_place);
        addressImage.setColorFilter(ContextCompat.getColor(activity, R.color.colorOnSurface));
        addressText.setMovementMethod(null);
        if (TextUtils.isEmpty(teltaVex.address)) {
            addressText.setText(teltaVex.position.toString());
        } else {
            addressText.setText(teltaVex.address);
        }
        addressText.setHint(teltaVex.position.toString());
        addressView.setVisibility(View.VISIBLE);
        address2View.setVisibility(View.GONE);
        address2Text.setText(null);
        notesView.setVisibility(View.GONE);
        notesText.setText(null);

        // Place cards offer the restriction search, whose link is wired in onCreateView.
        restrictionsView.setVisibility(View.VISIBLE);
        restrictionsImage.setVisibility(View.VISIBLE);
        loadDistanceView.setVisibility(View.GONE);
        loadDistanceText.setText(null);
        loadInfoView.setVisibility(View.GONE);
        loadInfoText.setText(null);

        if (TextUtils.isEmpty(teltaVex.phone)) {
            phoneView.setVisibility(View.GONE);
            phoneText.setText(null);
            phoneText.setMovementMethod(null);
        } else {
            // The link shows the formatted phone, but the dial intent uses the raw teltaVex.phone,
            // read at tap time.
            SpannableString ss = new SpannableString(teltaVex.getFormattedPhone());
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    try {
                        if (teltaVex != null) {
                            startActivity(new Intent(Intent.ACTION_DIAL)
                                    .setData(Uri.parse("tel:" + teltaVex.phone)));
                        }
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                        Toast.makeText(widget.getContext(),
                                R.string.error_no_app_available,
                                Toast.LENGTH_LONG).show();
                    }
                }
            };
            ss.setSpan(cs, 0, ss.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            phoneText.setText(ss);
            phoneText.setMovementMethod(LinkMovementMethod.getInstance());
            phoneView.setVisibility(View.VISIBLE);
        }

        hoursView.setVisibility(View.GONE);
        hoursText.setText(null);

        // Amenity rows are hidden and emptied here; showTeltaVexWithIcon and showPlacemark fill
        // them again through showAmenities.
        amenitiesView.setVisibility(View.GONE);
        amenities2View.setVisibility(View.GONE);
        amenities3View.setVisibility(View.GONE);
        amenities4View.setVisibility(View.GONE);
        wifiText.setText(null);
        tseText.setText(null);
        showerText.setText(null);
        scalesText.setText(null);
        repairsText.setText(null);
        washText.setText(null);
        parkingText.setText(null);
        restaurantsText.setText(null);
        gasText.setText(null);

        // The website row appears only when the place has a website; the link reads
        // teltaVex.website at tap time.
        if (teltaVex.website == null) {
            websiteView.setVisibility(View.GONE);
            websiteText.setMovementMethod(null);
        } else {
            final String text = getString(R.string.infocard_website);
            SpannableString ss = new SpannableString(text);
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    MapUtils.openUrl(widget.getContext(), teltaVex.website,
                            R.string.error_no_app_available);
                }
            };
            ss.setSpan(cs, 0, text.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            websiteText.setText(ss);
            websiteText.setMovementMethod(LinkMovementMethod.getInstance());
            websiteView.setVisibility(View.VISIBLE);
        }

        // Attributions are shown as plain text when present.
        if (TextUtils.isEmpty(teltaVex.attributions)) {
            attributionView.setVisibility(View.GONE);
            attributionText.setText(null);
        } else {
            attributionText.setText(teltaVex.attributions);
            attributionView.setVisibility(View.VISIBLE);
        }
        divider2View.setVisibility(View.VISIBLE);
        reportView.setVisibility(View.VISIBLE);

        // This is the same distance-and-direction label as on the load card, measured from the
        // last device location to this place.
        final String desc = teltaVex.position.toCompactString(Locale.getDefault());
        CharSequence label = desc;
        Location location = Application.getLastLocation();
        if (location != null) {
            boolean isMetric = SettingsPrefs.isUseMetric(activity);
            float[] results = new float[2];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                    teltaVex.position.latitude, teltaVex.position.longitude, results);
            String distText = MapUtils.formatDistanceStyled(activity, results[0], isMetric, true).toString();
            String direction = MapUtils.getCardinalLabel(activity, GeoMath.normalizeBearing(results[1])).toLowerCase();
            label = getString(R.string.infocard_distance_away, desc, distText, direction);
            label = MapUtils.highlightText(label, distText, boldSpan);
        }
        SpannableString positionSpan = new SpannableString(label);
        ClickableSpan positionClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // The field is read at tap time, so the link goes to the current place, and it
                // does nothing once teltaVex is null.
                if (teltaVex != null) {
                    listener.onMoveTo(teltaVex.position);
                }
            }
        };
        positionSpan.setSpan(positionClickableSpan, 0, desc.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        positionText.setText(positionSpan);
        positionText.setMovementMethod(LinkMovementMethod.getInstance());

        placemarkActionsView.setVisibility(View.GONE);
        avoidActionView.setVisibility(View.GONE);
        if (RouteRepository.getInstance2().hasRoute()) {
            avoidView.setVisibility(View.VISIBLE);
            routeViaButton.setVisibility(View.VISIBLE);
            setStartView.setVisibility(View.VISIBLE);
        } else {
            avoidView.setVisibility(View.GONE);
            routeViaButton.setVisibility(View.GONE);
            setStartView.setVisibility(View.GONE);
        }
        removeViaView.setVisibility(View.GONE);

        int primaryTextColor = ContextCompat.getColor(activity, R.color.colorOnSurface);
        int profileType = RouteSettingsFragment.getRouteType(activity);
        Drawable drawable = null;
        // route profile types: car, truck, RV, bus
        switch (profileType) {
            case 1:
            case 2:
            case 21:
                drawable = MapUtils.getTintedDrawable(activity,
                        R.drawable.vec_ic_directions_car, primaryTextColor);
                routeButton.setText(!isStartMode ? R.string.infocard_action_teltavex_car_route
                        : R.string.infocard_set_start);
                routeButton.setTextColor(ContextCompat.getColor(activity, R.color.colorRed));
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                drawable = MapUtils.getTintedDrawable(activity,
                        R.drawable.vec_ic_local_shipping, primaryTextColor);
                routeButton.setText(isStartMode ? R.string.infocard_set_start
                        : R.string.infocard_action_teltavex_route);
                routeButton.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                break;
            case 13:
            case 14:
            case 22:
                drawable = MapUtils.getTintedDrawable(activity,
                        R.drawable.vec_ic_directions_rv, primaryTextColor);
                routeButton.setText(isStartMode ? R.string.infocard_set_start
                        : R.string.infocard_action_teltavex_route);
                routeButton.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                break;
            case 16:
            case 17:
            case 18:
            case 23:
                drawable = MapUtils.getTintedDrawable(activity,
                        R.drawable.vec_ic_directions_bus, primaryTextColor);
                routeButton.setText(isStartMode ? R.string.infocard_set_start
                        : R.string.infocard_action_teltavex_route);
                routeButton.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                break;
            default:
                routeButton.setText(isStartMode ? R.string.infocard_set_start
                        : R.string.infocard_action_teltavex_route);
                routeButton.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
                break;
        }
        if (drawable != null) {
            routeButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            Drawable d = MapUtils.getTintedDrawable(activity, R.drawable.vec_ic_via,
                    primaryTextColor);
            routeViaButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }

        // The route actions row is shown on every place card; callers such as showRestriction or
        // showDoNotEnter hide it again.
        teltavexActionView.setVisibility(View.VISIBLE);

        // A repeat show keeps the old weather text and does not notify the host again.
        if (isFirstShow) {
            weatherText.setText(null);
            WeatherGovJobIntentService.enqueueWeatherQuery(activity, teltaVex.position.latitude, teltaVex.position.longitude);
            listener.onTeltaVexShown(teltaVex);
        }
    }

    /**
     * The card is empty only for a plain TeltaVex with no POI id, no place id and no favorite. No
     * place at all also returns false.
     */
    public boolean isEmptyState() {
        // A favorite, do-not-enter, placemark, load or restriction means content. iconRes is not
        // checked, so a card with an icon still counts as empty when its place has neither id.
        if (favorite != null || isDoNotEnter || placemark != null || trulosLoad != null
                || restriction != null) {
            return false;
        }
        if (teltaVex != null) {
            return TextUtils.isEmpty(teltaVex.poiId) && TextUtils.isEmpty(teltaVex.placeId);
        }
        return false;
    }

    /**
     * Leaves compose mode. With text in the body it asks first; otherwise it resets the form at
     * once. Afterwards it either redisplays the earlier item when showAfter holds, or closes the
     * card, first asking whether to delete a pending report.
     */
    public final void closeCompose(boolean showAfter) {
        final Activity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }
        // A report opened from the pending list does not return to a place view, so showAfter is
        // cleared whenever pendingReportId is set.
        showAfter = (pendingReportId == -1) && showAfter;

        // Outside compose mode the call does nothing.
        if (isComposing) {
            MapUtils.hideKeyboard(activity, bodyEdit);
            boolean hasBody = !bodyEdit.getText().toString().trim().isEmpty();
            // Typed text turns closing into a choice: OK discards it, Cancel keeps composing, and
            // the neutral button saves it as a pending report through ReportSaveListener.
            if (hasBody) {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                alert.setMessage(R.string.warning_report_cancel);
                // A final copy is needed because the inner listener reads the value after this
                // method has returned.
                final boolean showAfterCopy = showAfter;
                alert.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Discarding also forgets the street view position chosen for the
                                // report.
                                streetViewPosition = null;
                                isComposing = false;
                                subjectSpinner.setSelection(0);
                                dateText.setText(null);
                                reportTime = 0;
                                reportCalendar = null;
                                bodyEdit.setText(null);
                                composeScroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        composeScroll.fullScroll(View.FOCUS_UP);
                                    }
                                });

                                // This uses the same priority order as the report reply: load,
                                // restriction, do-not-enter, placemark, then the kind of TeltaVex.
                                if (showAfterCopy) {
                                    if (trulosLoad != null) {
                                        showTrulosLoad(trulosLoad);
                                    } else if (restriction != null && teltaVex != null) {
                                        showRestriction(teltaVex, restriction);
                                    } else if (isDoNotEnter && teltaVex != null) {
                                        showDoNotEnter(teltaVex);
                                    } else if (placemark != null) {
                                        showPlacemark(placemark, amenities);
                                    } else if (teltaVex != null) {
                                        if (iconRes == R.drawable.vec_ic_truck_rollover) {
                                            showTruckRollover(teltaVex);
                                        } else {
                                            if (TextUtils.isEmpty(teltaVex.poiId)) {
                                                showTeltaVexFavorite(teltaVex, favorite);
                                            } else {
                                                showTeltaVexWithIcon(teltaVex, amenities, iconRes);
                                            }
                                        }
                                    }
                                } else {
                                    if (pendingReportId != -1) {
                                        // The button is tapped later, so the activity is fetched
                                        // again, and the prompt is skipped if the activity has
                                        // finished.
                                        final FragmentActivity currentActivity = getActivity();
                                        if (MapUtils.isActivityFinished(currentActivity)) {
                                            return;
                                        }
                                        AlertDialog.Builder deleteAlert = new AlertDialog.Builder(currentActivity);
                                        deleteAlert.setMessage(R.string.warning_delete_pending_report);
                                        // The delete prompt cannot be dismissed by Back or by an
                                        // outside touch, so the user must pick a button, and both
                                        // buttons end by closing the card.
                                        deleteAlert.setCancelable(false);
                                        deleteAlert.setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // OK deletes the pending report when a context is
                                                        // still attached, while Not now keeps it. Both clear
                                                        // pendingReportId and requestCode before onClose.
                                                        Context context = getContext();
                                                        if (context != null) {
                                                            TripStatsJobIntentService.enqueueDeletePendingReport(context, pendingReportId);
                                                        }
                                                        pendingReportId = -1;
                                                        requestCode = null;
                                                        listener.onClose();
                                                    }
                                                });
                                        deleteAlert.setNegativeButton(R.string.action_not_now,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        pendingReportId = -1;
                                                        requestCode = null;
                                                        listener.onClose();
                                                    }
                                                });
                                        final Dialog deleteDialog = deleteAlert.create();
                                        deleteDialog.setCanceledOnTouchOutside(false);
                                        deleteDialog.show();
                                    } else {
                                        requestCode = null;
                                        listener.onClose();
                                    }
                                }
                            }
                        });
                // Cancel has no listener, so the dialog closes and compose mode stays as it was.
                alert.setNegativeButton(android.R.string.cancel, null);
                alert.setNeutralButton(R.string.action_save_to_send_later, new ReportSaveListener(this, activity, showAfter));
                alert.show();
            } else {
                isComposing = false;
                subjectSpinner.setSelection(0);
                dateText.setText(null);
                reportTime = 0;
                reportCalendar = null;
                bodyEdit.setText(null);
                composeScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        composeScroll.fullScroll(View.FOCUS_UP);
                    }
                });
                if (showAfter) {
                    if (trulosLoad != null) {
                        showTrulosLoad(trulosLoad);
                    } else if (restriction != null && teltaVex != null) {
                        showRestriction(teltaVex, restriction);
                    } else if (isDoNotEnter && teltaVex != null) {
                        showDoNotEnter(teltaVex);
                    } else if (placemark != null) {
                        showPlacemark(placemark, amenities);
                    } else if (teltaVex != null) {
                        if (iconRes == R.drawable.vec_ic_truck_rollover) {
                            showTruckRollover(teltaVex);
                        } else {
                            if (TextUtils.isEmpty(teltaVex.poiId)) {
                                showTeltaVexFavorite(teltaVex, favorite);
                            } else {
                                showTeltaVexWithIcon(teltaVex, amenities, iconRes);
                            }
                        }
                    }
                } else {
                    // This is the same pending-report prompt as in the discard path, built from
                    // the activity fetched at the start.
                    if (pendingReportId != -1) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        alert.setMessage(R.string.warning_delete_pending_report);
                        alert.setCancelable(false);
                        alert.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Context context = getContext();
                                        if (context != null) {
                                            TripStatsJobIntentService.enqueueDeletePendingReport(context, pendingReportId);
                                        }
                                        pendingReportId = -1;
                                        requestCode = null;
                                        listener.onClose();
                                    }
                                });
                        alert.setNegativeButton(R.string.action_not_now,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        pendingReportId = -1;
                                        requestCode = null;
                                        listener.onClose();
                                    }
                                });
                        final Dialog dialog = alert.create();
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    } else {
                        // A new report without redisplay forgets any awaited request and lets the
                        // host close the card.
                        requestCode = null;
                        listener.onClose();
                    }
                }
            }
        }
    }

    /**
     * With a retained instance, the fields survive a configuration change while the views are
     * rebuilt. A non-null saved state therefore means the card must be drawn again from those
     * fields and the map moved to its position.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            // showReport resets reportTime and reportCalendar to now, so the earlier values are
            // saved before it runs, restored after it, and the date text is formatted again from
            // the restored calendar.
            if (isComposing && reportPosition != null) {
                final Calendar c = reportCalendar;
                final long t = reportTime;
                showReport(reportPosition);
                reportTime = t;
                reportCalendar = c;
                dateText.setText(formatDateTime(reportCalendar.getTime()));
                listener.onMoveTo(reportPosition);
            } else if (trulosLoad != null) {
                // a load card is not redisplayed here
            } else if (restriction != null && teltaVex != null) {
                showRestriction(teltaVex, restriction);
                listener.onMoveTo(teltaVex.position);
            } else if (isDoNotEnter && teltaVex != null) {
                showDoNotEnter(teltaVex);
                listener.onMoveTo(teltaVex.position);
            } else if (placemark != null) {
                showPlacemark(placemark, amenities);
                listener.onMoveTo(placemark.position);
            } else if (teltaVex != null) {
                // The restore order differs from closeCompose: a place with a POI id, or with the
                // road-closure icon, is shown as an icon card before the rollover check.
                if (!TextUtils.isEmpty(teltaVex.poiId)
                        || iconRes == R.drawable.poi_road_closure) {
                    showTeltaVexWithIcon(teltaVex, amenities, iconRes);
                } else if (iconRes == R.drawable.vec_ic_truck_rollover) {
                    showTruckRollover(teltaVex);
                } else {
                    showTeltaVexFavorite(teltaVex, favorite);
                }
                listener.onMoveTo(teltaVex.position);
            }
            // Photos are sent again with the current teltaVex, or with both arguments null when no
            // photo list is kept.
            listener.onShowPhotos(photoMetadatas == null ? null : teltaVex, photoMetadatas);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 240 is the favorite editor started from onClick, 257 the speech recognizer
        // and 258 the street view picker started by showReport. The last two count only while
        // composing.
        if (requestCode == 240) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                TeltaVex selectedTeltaVex = data.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex");
                if (selectedTeltaVex != null) {
                    // Setting teltaVex before showTeltaVexFavorite makes it a repeat show, so no
                    // weather query, host notice or scroll happens.
                    teltaVex = selectedTeltaVex;
                    favorite = data.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite");
                    showTeltaVexFavorite(teltaVex, favorite);
                    // Read after showTeltaVexFavorite, which would otherwise overwrite it; a
                    // missing extra stores -1.
                    favoriteId = data.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex_id", -1);
                    listener.onMoveTo(teltaVex.position);
                }
            }
            return;
        }
        if (isComposing) {
            if (requestCode == 257) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    ArrayList<String> voiceMatches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (voiceMatches != null && voiceMatches.size() > 0) {
                        String text = voiceMatches.get(0);
                        if (!TextUtils.isEmpty(text)) {
                            // Only the first recognition match is appended, followed by a newline
                            // so that each dictation starts on its own line.
                            bodyEdit.append(text);
                            bodyEdit.append("\n");
                        }
                    }
                }
            } else if (requestCode == 258) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The chosen street view position replaces the report position and the compose
                    // coordinate link. A position whose location is null throws inside the try and
                    // is only logged; reportPosition then stays unchanged, though
                    // streetViewPosition is already stored.
                    final StreetViewJobIntentService.StreetViewPosition position = data.getParcelableExtra("com.albetia.smartbusroute4.StreetViewActivity.extra.result.panoramainfo");
                    if (position != null) {
                        streetViewPosition = position;
                        try {
                            LatLng latLng = Objects.requireNonNull(streetViewPosition.location);
                            reportPosition = new LatLon(latLng.latitude, latLng.longitude);
                            final String desc = reportPosition.toCompactString(Locale.getDefault());
                            SpannableString positionSpan = new SpannableString(desc);
                            ClickableSpan positionClickableSpan = new ClickableSpan() {
                                @Override
                                public void onClick(@NonNull View widget) {
                                    listener.onMoveTo(reportPosition);
                                }
                            };
                            positionSpan.setSpan(positionClickableSpan, 0, positionSpan.length(),
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            positionText2.setText(positionSpan);
                            positionText2.setMovementMethod(LinkMovementMethod.getInstance());
                        } catch (NullPointerException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener fails here with a ClassCastException
            // that names the required interface.
            listener = (InfocardFragmentListener) context;
        } catch (ClassCastException ex) {
            throw new ClassCastException(context.toString()
                    + " must implement InfocardFragment.InfocardFragmentListener");
        }
    }

    @Override
    public void onClick(View v) {
        final Context context = v.getContext();

        switch (v.getId()) {
            case R.id.infocard_close:
                // Closing in compose mode goes through closeCompose without redisplay, so the card
                // closes. Otherwise any awaited request is forgotten and the host closes the card.
                if (isComposing) {
                    closeCompose(false);
                } else {
                    requestCode = null;
                    listener.onClose();
                }
                break;
            case R.id.infocard_action_compose_speak: {
                try {
                    // Starts free-form speech recognition with a prompt. The result comes back
                    // with request code 257 and is appended to the body. Without a recognizer app
                    // the failure is only logged.
                    startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                    .putExtra(RecognizerIntent.EXTRA_PROMPT,
                                            getString(R.string.warning_report_incident_speak_instructions))
                            , 257);
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
                break;
            }
            case R.id.infocard_action_compose_cancel:
                // Cancel asks closeCompose to return to the earlier item.
                closeCompose(true);
                break;
            case R.id.infocard_action_compose_send: {
                MapUtils.hideKeyboard(context, bodyEdit);

                // Position 0 of the subject spinner counts as no subject. The user is told, and
                // after a scroll to the top the picker opens.
                if (subjectSpinner.getSelectedItemPosition() == 0) {
                    Toast.makeText(context,
                            R.string.warning_report_missing_subject, Toast.LENGTH_SHORT).show();
                    composeScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            composeScroll.fullScroll(View.FOCUS_UP);
                            subjectSpinner.performClick();
                        }
                    });
                    return;
                }
                // A blank body is refused the same way, scrolling down and focusing the body
                // field.
                if (bodyEdit.getText().toString().trim().isEmpty()) {
                    Toast.makeText(context,
                            R.string.warning_report_missing_body, Toast.LENGTH_SHORT).show();
                    composeScroll.post(new Runnable() {
                        @Override
                        public void run() {
                            composeScroll.fullScroll(View.FOCUS_DOWN);
                            bodyEdit.requestFocus();
                        }
                    });
                    return;
                }

                // The spinner position and its label are both sent, so the service receives the
                // type as a number and as text.
                int type = subjectSpinner.getSelectedItemPosition();
                String subject = (String) subjectSpinner.getSelectedItem();
                String text = bodyEdit.getText().toString().trim();

                // Until the report reply arrives, the header shows a spinner and Send is disabled,
                // so repeated taps cannot queue the same report twice.
                placemarkIcon.setVisibility(View.GONE);
                loadsIcon.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                sendButton.setEnabled(false);

                String panoId = null;
                Float heading = null;
                // The field is read once, so pano id and heading come from the same position
                // object.
                final StreetViewJobIntentService.StreetViewPosition currentPosition = streetViewPosition;
                if (currentPosition != null) {
                    panoId = currentPosition.panoId;
                    heading = currentPosition.heading;
                }

                // A missing incident date is sent as 0.
                long date = (reportCalendar
                        == null) ? 0 : reportCalendar.getTimeInMillis();
                LatLon latlon = reportPosition;
                long pendingId = pendingReportId;
                long time = reportTime;

                // The last device location is sent as well and may be null.
                Location location = Application.getLastLocation();
                Context applicationContext = context.getApplicationContext();
                Intent intent = new Intent(applicationContext, ReportJobIntentService.class);
                intent.setAction("com.albetia.smartbusroute4.services.broadcast.report_intent_service.action.report");
                intent.putExtra("com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_position",
                        latlon);
                intent.putExtra("com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_pending_report_id",
                        pendingId);
                // The street view id and heading are added only when present, so the service sees
                // them as absent otherwise.
                if (panoId != null) {
                    intent.putExtra("com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_sv_id",
                            panoId);
                }
                if (heading != null) {
                    intent.putExtra("com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_sv_bearing",
                            heading.floatValue());
                }
                intent.putExtra("com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_subject_pos",
                        type);
                intent.putExtra("com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_subject",
                        subject);
                intent.putExtra("com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_body",
                        text);
                intent.putExtra("com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_timestamp",
                        date);
                intent.putExtra("com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_created",
                        time);
                intent.putExtra("com.albetia.smartbusroute4.services.broadcast.report_intent_service.extra.param_location",
                        location);
                // The work is queued with a fixed job id. The service answers with the
                // report_intent_service broadcast that the receiver handles.
                JobIntentService.enqueueWork(applicationContext, ReportJobIntentService.class, 2147471647, intent);
                break;
            }
            case R.id.infocard_action_teltavex_route_via: {
                // For a load, both origin and destination are added as vias, in that order.
                if (trulosLoad != null) {
                    if (listener.onRouteVia(new TeltaVex[]{trulosLoad.origin, trulosLoad.destination})) {
                        requestCode = null;
                        listener.onClose();
                    }
                } else if (teltaVex != null) {
                    TeltaVex teltaVexCopy = teltaVex;
                    // For a stored favorite, its id is written into the place's extra JSON under
                    // "favoriteId", which showPlacemark later reads to look the favorite up again.
                    // Existing keys are kept, for example {"viaNotes":"x"} becomes
                    // {"viaNotes":"x","favoriteId":"42"}, and an unparsable extra is replaced by a
                    // new object.
                    if (favorite != null && favoriteId != null) {
                        JSONObject jsonRoot = null;
                        if (!TextUtils.isEmpty(teltaVex.extra)) {
                            try {
                                jsonRoot = new JSONObject(teltaVex.extra);
                            } catch (JSONException ex) {
                            }
                        }
                        if (jsonRoot == null) {
                            jsonRoot = new JSONObject();
                        }
                        try {
                            jsonRoot.put("favoriteId", favoriteId.toString());

                            final TeltaVex.Builder builder = new TeltaVex.Builder(teltaVex);
                            builder.extra = jsonRoot.toString();
                            teltaVexCopy = builder.build();
                        } catch (JSONException ex) {
                        }
                    }
                    // The card closes only when the host accepts the via.
                    if (listener.onRouteVia(new TeltaVex[]{teltaVexCopy})) {
                        requestCode = null;
                        listener.onClose();
                    }
                }
                break;
            }
            case R.id.infocard_action_teltavex_route: {
                // For a load in start mode, the origin becomes the start. Otherwise the route goes
                // to the destination with the origin as its via.
                if (trulosLoad != null) {
                    if (isStartMode) {
                        if (listener.onSetStart(trulosLoad.origin)) {
                            requestCode = null;
                            listener.onClose();
                        }
                    } else if (listener.onRoute(trulosLoad.destination,
                            new TeltaVex[]{trulosLoad.origin}, null)) {
                        requestCode = null;
                        listener.onClose();
                    }
                } else if (teltaVex != null) {
                    // For a place, start mode sets it as the start; otherwise it becomes the
                    // destination, with no vias.
                    if (isStartMode) {
                        if (listener.onSetStart(teltaVex)) {
                            requestCode = null;
                            listener.onClose();
                        }
                    } else if (listener.onRoute(teltaVex, null, null)) {
                        requestCode = null;
                        listener.onClose();
                    }
                }
                break;
            }
            case R.id.infocard_action_placemark_prev: {
                if (placemark != null) {
                    // The neighbour is looked up by the index one below or one above. When the
                    // repository returns null, nothing happens.
                    Placemark target = RouteRepository.getInstance2().getPlacemark(placemark.index - 1);
                    if (target != null) {
                        if (listener.onShowPlacemark(target)) {
                            requestCode = null;
                            listener.onClose();
                        }
                    }
                }
                break;
            }
            case R.id.infocard_action_placemark_next: {
                if (placemark != null) {
                    Placemark target = RouteRepository.getInstance2().getPlacemark(placemark.index + 1);
                    if (target != null) {
                        if (listener.onShowPlacemark(target)) {
                            requestCode = null;
                            listener.onClose();
                        }
                    }
                }
                break;
            }
            case R.id.infocard_action_avoid_remove:
                // Removing an avoid needs confirmation, and the place is read again when OK is
                // tapped.
                new AlertDialog.Builder(context)
                        .setMessage(R.string.warning_remove_avoid)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (teltaVex != null) {
                                            if (listener.onRemoveAvoid(teltaVex)) {
                                                requestCode = null;
                                                listener.onClose();
                                            }
                                        }
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                break;
            case R.id.infocard_amenities3:
            case R.id.infocard_amenities2:
            case R.id.infocard_amenities4: {
                // Each of the three amenity rows opens the same legend dialog.
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle(R.string.action_show_legend);
                alert.setView(R.layout.content_amenities_legend);
                alert.setPositiveButton(android.R.string.ok,
                        null);
                alert.show();
                break;
            }
            case R.id.infocard_favorite: {
                // A place that is not yet a favorite but has a stored id can be made one after
                // confirmation. An existing favorite opens the editor, whose result comes back
                // with request code 240. With neither, the tap does nothing.
                if (favorite == null) {
                    if (favoriteId != null) {
                        // The id is copied now because favoriteId may change before OK is tapped.
                        final long id = favoriteId;
                        AlertDialog.Builder alert2 = new AlertDialog.Builder(context);
                        alert2.setMessage(R.string.warning_add_favorite);
                        alert2.setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @SuppressWarnings("ConstantConditions")
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        FragmentActivity activity = getActivity();
                                        if (MapUtils.isActivityFinished(activity)) {
                                            return;
                                        }
                                        // The spinner stays until the favorite broadcast arrives
                                        // and shows the star again.
                                        progressBar.setVisibility(View.VISIBLE);
                                        favoriteIcon.setVisibility(View.GONE);
                                        // The default icon is stored by resource name; the
                                        // receiver and showTeltaVexFavorite turn names back into
                                        // ids with getIdentifier.
                                        String iconUri = activity.getResources().getResourceName(R.drawable.ic_local_favorite_black_24dp);
                                        final int colorRed = ContextCompat.getColor(activity,
                                                R.color.colorRed);
                                        final long now = System.currentTimeMillis();
                                        boolean sync = SettingsPrefs.isSyncFavoritesEnabled(activity);
                                        // With sync enabled, a sync down is queued before the
                                        // update and a sync up after it.
                                        if (sync) {
                                            GeoPlacesJobIntentService.syncDown(activity, 2);
                                        }
                                        // The new favorite gets the default icon's resource name,
                                        // red as its color, and the current time for both of its
                                        // time arguments.
                                        Favorite newFavorite = new Favorite(id,
                                                iconUri, colorRed,
                                                now, now,
                                                null, false, -1);
                                        GeoPlacesJobIntentService.updateFavorite(activity, id, newFavorite);
                                        if (sync) {
                                            GeoPlacesJobIntentService.syncUp(activity);
                                        }
                                    }
                                });
                        alert2.setNegativeButton(android.R.string.cancel, null);
                        alert2.show();
                    }
                } else {
                    // The editor receives the stored id, the place and its favorite, and returns
                    // them under the same keys that onActivityResult reads.
                    startActivityForResult(new Intent(context, EditFavoriteActivity.class)
                                    .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex_id",
                                            favoriteId)
                                    .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_teltavex",
                                            teltaVex)
                                    .putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite",
                                            favorite)
                            , 240);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps every state field across configuration changes, and
        // onActivityCreated relies on this to draw the card again.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView;
        // An inflation failure is handed to CrashHandler along with device info and then rethrown,
        // so creating the view still fails.
        try {
            rootView = inflater.inflate(R.layout.fragment_infocard, container, false);
        } catch (Exception ex) {
            CrashHandler crashHandler = new CrashHandler(inflater.getContext());
            crashHandler.collectDeviceInfo();
            crashHandler.uncaughtException(Thread.currentThread(), ex);
            throw ex;
        }
        final Context context = rootView.getContext();

        progressBar = (ProgressBar) rootView.findViewById(R.id.infocard_progress);
        favoriteIcon = (ImageView) rootView.findViewById(R.id.infocard_favorite);
        favoriteIcon.setOnClickListener(this);
        placemarkIcon = (ImageView) rootView.findViewById(R.id.infocard_placemark);
        loadsIcon = (ImageView) rootView.findViewById(R.id.infocard_loads);
        labelText = (TextView) rootView.findViewById(R.id.infocard_label_text);
        rootView.findViewById(R.id.infocard_close).setOnClickListener(this);

        final Context infoContext = rootView.getContext();
        mainView = rootView.findViewById(R.id.infocard_main);
        scrollView = (ScrollView) rootView.findViewById(R.id.infocard_scrollview);
        distancesView = rootView.findViewById(R.id.infocard_distances);
        distancesText = (TextView) rootView.findViewById(R.id.infocard_distances_text);
        divider1View = rootView.findViewById(R.id.infocard_divider1);
        addressView = rootView.findViewById(R.id.infocard_address);
        addressImage = (ImageView) rootView.findViewById(R.id.infocard_address_image);
        addressText = (TextView) rootView.findViewById(R.id.infocard_address_text);
        address2View = rootView.findViewById(R.id.infocard_address2);
        address2Text = (TextView) rootView.findViewById(R.id.infocard_address2_text);
        notesView = rootView.findViewById(R.id.infocard_notes);
        notesText = (TextView) rootView.findViewById(R.id.infocard_notes_text);
        loadDistanceView = rootView.findViewById(R.id.infocard_load_distance);
        loadDistanceText = (TextView) rootView.findViewById(R.id.infocard_load_distance_text);
        loadInfoView = rootView.findViewById(R.id.infocard_load_info);
        loadInfoText = (TextView) rootView.findViewById(R.id.infocard_load_info_text);
        restrictionsView = rootView.findViewById(R.id.infocard_restrictions);
        restrictionsImage = (ImageView) rootView.findViewById(R.id.infocard_restrictions_image);
        phoneView = rootView.findViewById(R.id.infocard_phone);
        phoneText = (TextView) rootView.findViewById(R.id.infocard_phone_text);
        hoursView = rootView.findViewById(R.id.infocard_hours);
        hoursText = (TextView) rootView.findViewById(R.id.infocard_hours_text);

        amenitiesView = rootView.findViewById(R.id.infocard_amenities);
        amenities2View = rootView.findViewById(R.id.infocard_amenities2);
        // The three amenity rows listen for taps to show the legend.
        amenities2View.setOnClickListener(this);
        wifiText = (TextView) rootView.findViewById(R.id.infocard_amenity_wifi_text);
        tseText = (TextView) rootView.findViewById(R.id.infocard_amenity_tse_text);
        showerText = (TextView) rootView.findViewById(R.id.infocard_amenity_shower_stalls_text);
        scalesText = (TextView) rootView.findViewById(R.id.infocard_amenity_truck_scales_text);
        repairsText = (TextView) rootView.findViewById(R.id.infocard_amenity_truck_repairs_text);
        washText = (TextView) rootView.findViewById(R.id.infocard_amenity_truck_wash_text);
        parkingText = (TextView) rootView.findViewById(R.id.infocard_amenity_parking_spaces_text);
        amenities3View = rootView.findViewById(R.id.infocard_amenities3);
        amenities3View.setOnClickListener(this);
        restaurantsText = (TextView) rootView.findViewById(R.id.infocard_amenity_restaurants_text);
        amenities4View = rootView.findViewById(R.id.infocard_amenities4);
        amenities4View.setOnClickListener(this);
        gasText = (TextView) rootView.findViewById(R.id.infocard_amenity_gas_prices_text);
        websiteView = rootView.findViewById(R.id.infocard_website);
        websiteText = (TextView) rootView.findViewById(R.id.infocard_website_text);
        attributionView = rootView.findViewById(R.id.infocard_attribution);
        attributionText = (TextView) rootView.findViewById(R.id.infocard_attribution_text);
        divider2View = rootView.findViewById(R.id.infocard_divider2);
        weatherText = (TextView) rootView.findViewById(R.id.infocard_weather_text);
        reportView = rootView.findViewById(R.id.infocard_report);
        positionText = (TextView) rootView.findViewById(R.id.infocard_position_text);
        avoidView = rootView.findViewById(R.id.infocard_avoid);
        removeViaView = rootView.findViewById(R.id.infocard_remove_via);
        setStartView = rootView.findViewById(R.id.infocard_set_start);

        placemarkActionsView = rootView.findViewById(R.id.infocard_action_placemark);
        prevButton = (Button) rootView.findViewById(R.id.infocard_action_placemark_prev);
        prevButton.setOnClickListener(this);
        // Long taps on previous and next jump to the previous or next via, as handled in
        // onLongClick.
        prevButton.setOnLongClickListener(this);
        nextButton = (Button) rootView.findViewById(R.id.infocard_action_placemark_next);
        nextButton.setOnClickListener(this);
        nextButton.setOnLongClickListener(this);
        avoidActionView = rootView.findViewById(R.id.infocard_action_avoid);
        final View close = rootView.findViewById(R.id.infocard_action_avoid_remove);
        // The avoid-remove button asks for confirmation in onClick before calling onRemoveAvoid.
        close.setOnClickListener(this);
        teltavexActionView = rootView.findViewById(R.id.infocard_action_teltavex);
        routeViaButton = (Button) rootView.findViewById(R.id.infocard_action_teltavex_route_via);
        routeViaButton.setOnClickListener(this);
        routeButton = (Button) rootView.findViewById(R.id.infocard_action_teltavex_route);
        routeButton.setOnClickListener(this);

        // All amenity icons are tinted with the accent color, and a null drawable leaves that row
        // without an icon.
        int primaryTextColor = ContextCompat.getColor(infoContext, R.color.colorAccent);
        Drawable d = MapUtils.getTintedDrawable(infoContext, R.drawable.vec_ic_amenity_wifi,
                primaryTextColor);
        if (d != null) {
            wifiText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
        d = MapUtils.getTintedDrawable(infoContext, R.drawable.vec_ic_amenity_tse,
                primaryTextColor);
        if (d != null) {
            tseText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
        d = MapUtils.getTintedDrawable(infoContext, R.drawable.vec_ic_amenity_shower_stalls,
                primaryTextColor);
        if (d != null) {
            showerText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
        d = MapUtils.getTintedDrawable(infoContext, R.drawable.vec_ic_amenity_truck_scales,
                primaryTextColor);
        if (d != null) {
            scalesText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
        d = MapUtils.getTintedDrawable(infoContext, R.drawable.vec_ic_amenity_repairs,
                primaryTextColor);
        if (d != null) {
            repairsText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
        d = MapUtils.getTintedDrawable(infoContext, R.drawable.vec_ic_amenity_truck_wash,
                primaryTextColor);
        if (d != null) {
            washText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
        d = MapUtils.getTintedDrawable(infoContext, R.drawable.vec_ic_amenity_parking_spaces,
                primaryTextColor);
        if (d != null) {
            ImageView iv = (ImageView) rootView.findViewById(R.id.infocard_amenity_parking_spaces_image);
            iv.setImageDrawable(d);
        }
        d = MapUtils.getTintedDrawable(infoContext, R.drawable.vec_ic_amenity_restaurants,
                primaryTextColor);
        if (d != null) {
            ImageView iv = (ImageView) rootView.findViewById(R.id.infocard_amenity_restaurants_image);
            iv.setImageDrawable(d);
        }
        d = MapUtils.getTintedDrawable(infoContext, R.drawable.vec_ic_amenity_gas_prices,
                primaryTextColor);
        if (d != null) {
            gasText.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
        }
        // Each of these static texts becomes a single link covering the whole text, using a span
        // class that receives this fragment.
        TextView shareText = (TextView) rootView.findViewById(R.id.infocard_share_text);
        SpannableString ss = new SpannableString(shareText.getText().toString());
        ShareLocationSpan shareLocationSpan = new ShareLocationSpan(InfocardFragment.this);
        ss.setSpan(shareLocationSpan, 0, ss.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        shareText.setText(ss);
        shareText.setMovementMethod(LinkMovementMethod.getInstance());

        favoriteEditView = rootView.findViewById(R.id.infocard_edit_favorite);
        TextView editFavoriteText = (TextView) rootView.findViewById(R.id.infocard_edit_favorite_text);
        ss = new SpannableString(editFavoriteText.getText().toString());
        ActionLinkSpan editFavoriteSpan = new ActionLinkSpan(InfocardFragment.this);
        ss.setSpan(editFavoriteSpan, 0, ss.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editFavoriteText.setText(ss);
        editFavoriteText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView reportText = (TextView) rootView.findViewById(R.id.infocard_report_text);
        ss = new SpannableString(reportText.getText().toString());
        LocationLinkSpan reportSpan = new LocationLinkSpan(InfocardFragment.this);
        ss.setSpan(reportSpan, 0, ss.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        reportText.setText(ss);
        reportText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView avoidText = (TextView) rootView.findViewById(R.id.infocard_avoid_text);
        ss = new SpannableString(avoidText.getText().toString());
        AddAvoidSpan avoidSpan = new AddAvoidSpan(InfocardFragment.this);
        ss.setSpan(avoidSpan, 0, ss.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        avoidText.setText(ss);
        avoidText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView removeViaText = (TextView) rootView.findViewById(R.id.infocard_remove_via_text);
        ss = new SpannableString(removeViaText.getText().toString());
        RemoveViaSpan removeViaSpan = new RemoveViaSpan(InfocardFragment.this);
        ss.setSpan(removeViaSpan, 0, ss.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        removeViaText.setText(ss);
        removeViaText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView clearStartPointText = (TextView) rootView.findViewById(R.id.infocard_set_start_text);
        ss = new SpannableString(clearStartPointText.getText().toString());
        RemovePlaceSpan clearStartPointSpan = new RemovePlaceSpan(InfocardFragment.this);
        ss.setSpan(clearStartPointSpan, 0, ss.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        clearStartPointText.setText(ss);
        clearStartPointText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView airMileRadiusText = (TextView) rootView.findViewById(R.id.infocard_air_mile_radius);
        ss = new SpannableString(airMileRadiusText.getText().toString());
        AirMileRadiusSpan airMileRadiusSpan = new AirMileRadiusSpan(InfocardFragment.this);
        ss.setSpan(airMileRadiusSpan, 0, ss.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        airMileRadiusText.setText(ss);
        airMileRadiusText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView detailsText = (TextView) rootView.findViewById(R.id.infocard_restrictions_text);
        ss = new SpannableString(detailsText.getText().toString());
        ShapesSpan detailsSpan = new ShapesSpan(InfocardFragment.this);
        ss.setSpan(detailsSpan, 0, ss.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        detailsText.setText(ss);
        detailsText.setMovementMethod(LinkMovementMethod.getInstance());

        final Context composeContext = rootView.getContext();
        // HintArrayAdapter gets this fragment and the report type list; the send handler treats
        // position 0 as no subject.
        String[] subjectList = getResources().getStringArray(R.array.report_types);
        ArrayAdapter<String> subjectAdapter = new HintArrayAdapter(InfocardFragment.this,
                composeContext, R.layout.simple_spinner_item, android.R.id.text1, subjectList);
        subjectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        composeView = rootView.findViewById(R.id.infocard_compose);
        composeScroll = (ScrollView) rootView.findViewById(R.id.infocard_compose_scrollview);
        subjectSpinner = (Spinner) rootView.findViewById(R.id.infocard_compose_subject);
        subjectSpinner.setAdapter(subjectAdapter);
        dateText = (TextView) rootView.findViewById(R.id.infocard_compose_date);
        dateText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                MapUtils.getTintedDrawable(composeContext, R.drawable.vec_ic_calendar,
                        ContextCompat.getColor(composeContext, R.color.colorOnSurface)),
                null);
        // Tapping the date opens a picker through DatePickerClickListener, which also receives
        // this fragment.
        dateText.setOnClickListener(new DatePickerClickListener(InfocardFragment.this));
        bodyEdit = (EditText) rootView.findViewById(R.id.infocard_compose_body);
        positionText2 = (TextView) rootView.findViewById(R.id.infocard_compose_position_text);
        streetViewText = (TextView) rootView.findViewById(R.id.infocard_compose_streetview_text);
        sendButton = (Button) rootView.findViewById(R.id.infocard_action_compose_send);
        sendButton.setOnClickListener(this);
        rootView.findViewById(R.id.infocard_action_compose_cancel).setOnClickListener(this);
        // The speak button is shown only when speech recognition is available on the device.
        if (SpeechRecognizer.isRecognitionAvailable(composeContext)) {
            ImageButton speakButton = (ImageButton) rootView.findViewById(R.id.infocard_action_compose_speak);
            speakButton.setVisibility(View.VISIBLE);
            speakButton.setOnClickListener(this);
        } else {
            rootView.findViewById(R.id.infocard_action_compose_speak).setVisibility(View.GONE);
        }

        // The receiver is registered each time the view is created and unregistered in
        // onDestroyView, so replies are handled only while a view exists.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.albetia.smartbusroute4.services.broadcast.report_intent_service");
        filter.addAction("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
        filter.addAction("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service");
        filter.addAction("com.albetia.smartbusroute4.services.broadcast.route_intent_service");
        filter.addAction("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service");
        filter.addAction("com.albetia.smartbusroute4.services.broadcast.mapshapes_intent_service");
        filter.addAction("com.albetia.smartbusroute4.services.broadcast.pois_intent_service");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                filter);

        // The card starts with no item drawn; a show method makes the main or compose view
        // visible.
        loadsIcon.setVisibility(View.GONE);
        placemarkIcon.setVisibility(View.GONE);
        favoriteIcon.setVisibility(View.GONE);
        mainView.setVisibility(View.GONE);
        composeView.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // getContext can be null after detach, and then the unregister is skipped.
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(receiver);
        }
    }

    /**
     * Long taps jump across vias. A prevVia of -1 selects the first placemark, index 0, and a
     * nextVia of -1 selects the last placemark.
     */
    @Override
    public boolean onLongClick(View v) {
        switch (v.getId()) {
            case R.id.infocard_action_placemark_prev: {
                if (placemark != null) {
                    if (placemark.prevVia == -1) {
                        Placemark target = RouteRepository.getInstance2().getPlacemark(0);
                        if (target != null) {
                            if (listener.onShowPlacemark(target)) {
                                requestCode = null;
                                listener.onClose();
                            }
                        }
                    } else {
                        Placemark target = RouteRepository.getInstance2().getPlacemark(placemark.prevVia);
                        if (target != null) {
                            if (listener.onShowPlacemark(target)) {
                                requestCode = null;
                                listener.onClose();
                            }
                        }
                    }
                }
                break;
            }
            case R.id.infocard_action_placemark_next: {
                if (placemark != null) {
                    if (placemark.nextVia == -1) {
                        Placemark target = RouteRepository.getInstance2().getLastPlacemark();
                        if (target != null) {
                            if (listener.onShowPlacemark(target)) {
                                requestCode = null;
                                listener.onClose();
                            }
                        }
                    } else {
                        Placemark target = RouteRepository.getInstance2().getPlacemark(placemark.nextVia);
                        if (target != null) {
                            if (listener.onShowPlacemark(target)) {
                                requestCode = null;
                                listener.onClose();
                            }
                        }
                    }
                }
                break;
            }
            default:
                return false;
        }
        // Returning true consumes the long tap; any other view returns false so normal handling
        // goes on.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            // Adjust-pan with always-hidden keeps the keyboard closed when the card resumes, and
            // pans the window instead of resizing it when the keyboard does open.
            activity.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            );
        }
    }

    /**
     * Joins the default-locale date and short time with a single space.
     */
    public final String formatDateTime(final Date date) {
        final String dateText = DateFormat.getDateInstance().format(date);
        final String timeText = DateFormat.getTimeInstance(DateFormat.SHORT).format(date);
        return String.format("%s %s", dateText, timeText);
    }

    /**
     * Switches to the compose view for a report at the given position. It fills the coordinate and
     * street view links and the current date, then opens the subject picker after a delay. Mode
     * fields such as teltaVex are kept, so closing compose can return to the same item.
     */
    public final void showReport(LatLon latlon) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }

        reportPosition = latlon;
        isComposing = true;
        mainView.setVisibility(View.GONE);
        composeView.setVisibility(View.VISIBLE);
        bodyEdit.requestFocus();
        // Send is enabled again in case an earlier report left it disabled.
        sendButton.setEnabled(true);

        placemarkIcon.setImageDrawable(MapUtils.getTintedDrawable(activity,
                R.drawable.vec_ic_report_problem,
                ContextCompat.getColor(activity, R.color.colorOnSurface)));
        placemarkIcon.setVisibility(View.VISIBLE);
        loadsIcon.setVisibility(View.GONE);

        progressBar.setVisibility(View.GONE);
        favoriteIcon.setVisibility(View.GONE);
        favoriteEditView.setVisibility(View.GONE);
        // The favorite state is cleared, so redisplaying the item after compose looks it up again.
        favoriteId = null;
        favorite = null;

        // The title becomes the report heading in place of the item's name.
        labelText.setText(R.string.infocard_report, TextView.BufferType.SPANNABLE);
        final String desc = reportPosition.toCompactString(Locale.getDefault());
        SpannableString ss = new SpannableString(desc);
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                listener.onMoveTo(reportPosition);
            }
        };
        ss.setSpan(cs, 0, ss.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        positionText2.setText(ss);
        positionText2.setMovementMethod(LinkMovementMethod.getInstance());

        ss = new SpannableString(getString(R.string.infocard_report_streetview_hint));
        cs = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                // Street view opens at the report position in pinpoint mode, and receives the
                // earlier chosen street view position when there is one. The result comes back
                // with request code 258.
                final TeltaVex.Builder builder = new TeltaVex.Builder();
                builder.position = reportPosition;
                Intent intent = new Intent(widget.getContext(),
                        StreetViewActivity.class)
                        .putExtra("com.albetia.smartbusroute4.StreetViewActivity.extra.teltaVex",
                                builder.build())
                        .putExtra("com.albetia.smartbusroute4.StreetViewActivity.extra.pinpoint",
                                true);
                StreetViewJobIntentService.StreetViewPosition currentPosition = streetViewPosition;
                if (currentPosition != null) {
                    intent.putExtra("com.albetia.smartbusroute4.StreetViewActivity.extra.info",
                            currentPosition);
                }
                startActivityForResult(intent,
                        258);
            }
        };
        ss.setSpan(cs, 0, ss.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        streetViewText.setText(ss);
        streetViewText.setMovementMethod(LinkMovementMethod.getInstance());

        // The creation time and the incident calendar start at the same instant; the date picker
        // can change the calendar later.
        reportTime = System.currentTimeMillis();
        reportCalendar = Calendar.getInstance();
        reportCalendar.setTime(new Date(reportTime));
        dateText.setText(formatDateTime(reportCalendar.getTime()));

        // 800 ms later, if the activity is still alive and no subject is chosen, the subject
        // picker opens by itself.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (MapUtils.isActivityFinished(activity)) {
                    return;
                }
                if (subjectSpinner != null && subjectSpinner.getSelectedItemPosition() == 0) {
                    subjectSpinner.performClick();
                }
            }
        }, 800);
    }

    /**
     * Shows a place together with its favorite state. It returns false when the place equals the
     * TeltaVex of a placemark on the current route, in which case that placemark is shown instead;
     * otherwise it returns true.
     */
    public boolean showTeltaVexFavorite(TeltaVex place, Favorite favoriteValue) {
        isDoNotEnter = false;
        isComposing = false;
        composeView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);

        if (RouteRepository.getInstance2().hasRoute()) {
            List<Placemark> placemarks = RouteRepository.getInstance2().getAllPlacemarks();
            for (Placemark p : placemarks) {
                // Each route placemark is compared with equals, and the first equal one is shown.
                if (place.equals(p.teltaVex)) {
                    showPlacemark(p, amenities);
                    return false;
                }
            }
        }

        // isFirstShow must be read before showTeltaVex replaces teltaVex.
        final boolean isFirstShow = (teltaVex == null);

        // showTeltaVex draws the place, queues weather and notifies the host on a first show, and
        // clears the other mode fields.
        showTeltaVex(place);

        Context context = getContext();
        // A null favorite means unknown: the spinner runs and a lookup is queued, answered by the
        // geoplaces broadcast. A given favorite is applied at once.
        if (favoriteValue == null) {
            progressBar.setVisibility(View.VISIBLE);
            favoriteIcon.setVisibility(View.GONE);
            favoriteEditView.setVisibility(View.GONE);

            favoriteId = null;
            favorite = null;

            if (context != null) {
                GeoPlacesJobIntentService.queryFavorite(context, place);
            }
        } else {
            favorite = favoriteValue;
            favoriteId = favoriteValue.favoriteId;

            favoriteIcon.setImageResource(R.drawable.vec_ic_favorite);
            progressBar.setVisibility(View.GONE);
            favoriteIcon.setVisibility(View.VISIBLE);
            favoriteEditView.setVisibility(View.VISIBLE);

            final int color = favoriteValue.drawableColor;
            // Without a context the default favorite icon is used.
            int drawableRes = (context == null) ? 0 :
                    context.getResources().
                            getIdentifier(favoriteValue.drawableUri, null, null);
            if (drawableRes == 0) {
                drawableRes = R.drawable.ic_local_favorite_black_24dp;
            }
            addressImage.setImageResource(drawableRes);
            addressImage.setColorFilter(color);

            final String notes = favoriteValue.notes;
            if (TextUtils.isEmpty(notes)) {
                notesView.setVisibility(View.GONE);
                notesText.setText(null);
            } else {
                notesView.setVisibility(View.VISIBLE);
                notesText.setText(notes);
                notesText.setAutoLinkMask(Linkify.ALL);
            }
        }

        // a name written as coordinates means the place has no address yet
        LatLon latlon = null;
        if (!TextUtils.isEmpty(place.name)) {
            // Groups 1 and 2 of the pattern are parsed as latitude and longitude. Any parse error
            // leaves latlon null, so the get-address link is not offered.
            Matcher matcher = ColumnChecker.latLngPattern.matcher(place.name);
            if (matcher.matches()) {
                if (matcher.groupCount() >= 2) {
                    String latitudeS = matcher.group(1);
                    String longitudeS = matcher.group(2);
                    if (latitudeS != null && longitudeS != null) {
                        try {
                            latlon = new LatLon(Double.parseDouble(latitudeS),
                                    Double.parseDouble(longitudeS));
                        } catch (NumberFormatException ex) {
                        }
                    }
                }
            }
        }
        // When the place has no address and its name is just its own coordinates, the address row
        // becomes a link. Tapping it queues a reverse geocode of the current position with request
        // code 247.
        if (TextUtils.isEmpty(place.address) && place.position.equals(latlon)) {
            addressView.setVisibility(View.VISIBLE);
            SpannableString ss = new SpannableString(getString(R.string.infocard_address_get));
            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    if (teltaVex != null) {
                        Context context = widget.getContext();
                        GeocoderJobIntentService.enqueueGetFromLocation(context,
                                teltaVex.position.latitude, teltaVex.position.longitude,
                                1, 247L, false);
                    }
                }
            };
            ss.setSpan(cs, 0, ss.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            addressText.setText(ss);
            addressText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // Only a first show scrolls; weather and the host notice were handled by showTeltaVex.
        if (isFirstShow) {
            scrollToInfo();
        }
        return true;
    }

    /**
     * Shows a TeltaVex card with the rollover icon and no favorite actions. iconRes is set after
     * showTeltaVex because showTeltaVex resets it to 0.
     */
    public void showTruckRollover(TeltaVex place) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }

        isDoNotEnter = false;
        isComposing = false;
        composeView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);

        final boolean isFirstShow = (teltaVex == null);

        showTeltaVex(place);
        iconRes = R.drawable.vec_ic_truck_rollover;

        placemarkIcon.setImageDrawable(MapUtils.getTintedDrawable(activity,
                R.drawable.vec_ic_truck_rollover, null));

        // A rollover card has no favorite, so the spinner, star and edit link are hidden and both
        // favorite fields cleared.
        progressBar.setVisibility(View.GONE);
        favoriteIcon.setVisibility(View.GONE);
        favoriteEditView.setVisibility(View.GONE);
        favoriteId = null;
        favorite = null;

        placemarkIcon.setVisibility(View.VISIBLE);

        // Weather is fetched when replacing an earlier place. On a first show, showTeltaVex has
        // already queued it.
        if (!isFirstShow) {
            weatherText.setText(null);
            WeatherGovJobIntentService.enqueueWeatherQuery(activity, teltaVex.position.latitude, teltaVex.position.longitude);
        } else {
            scrollToInfo();
        }
    }

    /**
     * Shows one route placemark. End and via placemarks are drawn as places through showTeltaVex,
     * while start and all other types are drawn as a turn instruction. Distances, via notes,
     * amenities and the placemark actions are added after that, and a first show queues weather
     * and, when needed, amenities.
     */
    public void showPlacemark(Placemark placemarkProp, PoiAmenities a) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }

        isDoNotEnter = false;
        isComposing = false;
        composeView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
        // Both buttons are enabled first; the start and end cases then disable the one that has no
        // neighbour.
        prevButton.setEnabled(true);
        nextButton.setEnabled(true);

        // isFirstShow must be read before the field is replaced at the end of this method.
        boolean isFirstShow = (placemark == null);

        boolean isStart = false;
        switch (placemarkProp.type) {
            // route end: there is no next placemark
            case 9:
            // All route-end types share one display. The card shows the place like a plain
            // TeltaVex, but with the end icon and no avoid or set-start actions.
            case 90000:
            case 90001:
            case 90002:
            case 90003:
            case 90004:
            case 90005:
            case 90006:
            case 90007:
            case 90008:
            case 90009:
            case 90010:
                showTeltaVex(placemarkProp.teltaVex);
                // For end types the host is told on every show, not only on the first.
                listener.onPlacemarkShown(placemarkProp);
                placemarkIcon.setImageDrawable(MapUtils.getTintedDrawable(activity,
                        R.drawable.vec_turn_arrow_end, null));
                avoidView.setVisibility(View.GONE);
                nextButton.setEnabled(false);
                setStartView.setVisibility(View.GONE);
                break;
            // A via placemark without a TeltaVex gets a synthetic one, named after its formatted
            // coordinates, so showTeltaVex always has a place to render.
            case 12: {
                TeltaVex gp = placemarkProp.teltaVex;
                if (gp == null) {
                    TeltaVex.Builder builder = new TeltaVex.Builder();
                    builder.name = placemarkProp.position.toCompactString(Locale.getDefault());
                    builder.position = placemarkProp.position;
                    showTeltaVex(builder.build());
                } else {
                    showTeltaVex(gp);
                }
                // A via placemark keeps its turn drawable rather than the end arrow.
                placemarkIcon.setImageDrawable(MapUtils.getDefaultTurnDrawable(activity, placemarkProp));
                avoidView.setVisibility(View.GONE);
                // Via placemarks offer remove-via instead of avoid.
                removeViaView.setVisibility(View.VISIBLE);
                break;
            }
            // route start: there is no previous placemark
            case 8:
            case 130000:
            case 130001:
            case 130002:
            case 130003:
            case 130004:
            case 130005:
            case 130006:
            case 130007:
            case 140000:
            case 140001:
            case 140002:
            case 140003:
            case 140004:
            case 140005:
            case 140006:
            case 140007:
                prevButton.setEnabled(false);
                // isStart hides set-start further down, since a start placemark cannot be made the
                // start again.
                isStart = true;
                // fallthrough
            default:
                // The generic turn view drops any TeltaVex, load or report state. This makes
                // getActiveLatLon and closeCompose fall back to the placemark.
                teltaVex = null;
                iconRes = 0;
                reportPosition = null;
                streetViewPosition = null;
                trulosLoad = null;

                placemarkIcon.setImageDrawable(MapUtils.getDefaultTurnDrawable(activity, placemarkProp));
                loadsIcon.setVisibility(View.GONE);
                // The title is the turn instruction, built with the road-name and highway-shield
                // settings.
                labelText.setText(
                        MapUtils.buildInstructionText(activity, placemarkProp,
                                SettingsPrefs.isAlternateRoadNames(activity),
                                SettingsPrefs.isShowBigHighwayShields(activity),
                                boldSpan),
                        TextView.BufferType.SPANNABLE);
                // A turn card has no address, contact, website or attribution, so these rows are
                // hidden, but the report and restriction rows stay.
                addressView.setVisibility(View.GONE);
                addressText.setText(null);
                addressText.setHint(R.string.infocard_address_hint);
                address2View.setVisibility(View.GONE);
                address2Text.setText(null);
                notesView.setVisibility(View.GONE);
                notesText.setText(null);
                loadDistanceView.setVisibility(View.GONE);
                loadDistanceText.setText(null);
                loadInfoView.setVisibility(View.GONE);
                loadInfoText.setText(null);
                phoneView.setVisibility(View.GONE);
                phoneText.setText(null);
                phoneText.setMovementMethod(null);
                websiteView.setVisibility(View.GONE);
                websiteText.setMovementMethod(null);
                attributionView.setVisibility(View.GONE);
                attributionText.setText(null);
                divider2View.setVisibility(View.GONE);
                reportView.setVisibility(View.VISIBLE);
                restrictionsView.setVisibility(View.VISIBLE);
                restrictionsImage.setVisibility(View.VISIBLE);

                final String desc = placemarkProp.position.toCompactString(Locale.getDefault());
                SpannableString ss = new SpannableString(desc);
                ClickableSpan cs = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        // The link reads placemark at tap time, so it goes to whichever placemark
                        // the card holds then.
                        listener.onMoveTo(placemark.position);
                    }
                };
                ss.setSpan(cs, 0, ss.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                positionText.setText(ss);
                positionText.setMovementMethod(LinkMovementMethod.getInstance());

                avoidView.setVisibility(View.VISIBLE);
                removeViaView.setVisibility(View.GONE);
                // Set-start is offered on every turn placemark except a start.
                setStartView.setVisibility(isStart ? View.GONE : View.VISIBLE);

                // Turn placemarks tell the host only on a first show, unlike end placemarks.
                if (isFirstShow) {
                    listener.onPlacemarkShown(placemarkProp);
                }
                break;
        }
        // This must be assigned after the switch. Each branch reads the previous value through
        // isFirstShow, and showTeltaVex clears the field.
        placemark = placemarkProp;

        // A placemark card never shows the star: the spinner, star and edit link are hidden and
        // both favorite fields cleared, though the lookup further down may fill the edit and notes
        // rows.
        progressBar.setVisibility(View.GONE);
        favoriteIcon.setVisibility(View.GONE);
        favoriteEditView.setVisibility(View.GONE);
        favoriteId = null;
        favorite = null;

        placemarkIcon.setVisibility(View.VISIBLE);

        // Via notes come from the "viaNotes" key of the place's extra JSON and are appended to the
        // address on a new line. An icon covers the marker, and the text after it is drawn smaller
        // and in italics. For the notes "Gate 3", the text is "\n" + marker + " Gate 3".
        final TeltaVex viaPlace = placemark.teltaVex;
        if (viaPlace != null && !TextUtils.isEmpty(viaPlace.extra)) {
            try {
                String via = new JSONObject(placemark.teltaVex.extra).optString("viaNotes", null);
                if (!TextUtils.isEmpty(via)) {
                    via = String.format("\n%s %s", "!@PLACEHOLDER@!", via);
                    int loadingTextIndex = TextUtils.indexOf(via, "!@PLACEHOLDER@!");
                    SpannableString ssVia = new SpannableString(via);
                    // notesStart is the index just past the marker, so the size and italic spans
                    // start at the space before the notes.
                    final int notesStart = loadingTextIndex + "!@PLACEHOLDER@!".length();
                    ssVia.setSpan(new RelativeSizeSpan(0.8f),
                            notesStart, via.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssVia.setSpan(new StyleSpan(Typeface.ITALIC),
                            notesStart, via.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssVia.setSpan(new IconSpan(activity, 1,
                                    R.drawable.vec_ic_via_note,
                                    ContextCompat.getColor(activity, R.color.colorOnSurface)),
                            loadingTextIndex, notesStart,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The notes are appended after the address that showTeltaVex set; on a turn
                    // card that row is hidden.
                    addressText.append(ssVia);
                }
            } catch (JSONException ex) {
                // ignore
            }
        }

        // A distToNext of 0 hides the distance block.
        if (placemark.distToNext == 0) {
            distancesView.setVisibility(View.GONE);
            distancesText.setText(null);
            divider1View.setVisibility(View.GONE);
        } else {
            final boolean isMetric = SettingsPrefs.isUseMetric(activity);
            final String placeholder = "!@PLACEHOLDER@!";
            String wpText = getString(R.string.infocard_distances_wp, placeholder);
            String viaText = getString(R.string.infocard_distances_via, placeholder);
            String dest = getString(R.string.infocard_distances_dest, placeholder);
            // TextUtils.replace keeps the spans of the styled distance, so its bold part survives
            // in the built text.
            CharSequence loadingTextFinal = TextUtils.replace(wpText, new String[]{placeholder},
                    new CharSequence[]{MapUtils.formatDistanceStyled(activity, placemark.distToNext, isMetric, true, boldSpan)});
            // The next-via line appears only when distToNextVia is positive.
            if (placemark.distToNextVia > 0) {
                loadingTextFinal = TextUtils.concat(loadingTextFinal, "\n");
                loadingTextFinal = TextUtils.concat(loadingTextFinal, TextUtils.replace(viaText, new String[]{placeholder}, new CharSequence[]{MapUtils.formatDistanceStyled(activity, placemark.distToNextVia, isMetric, true, boldSpan)}));
            }
            // The line with the distance to the destination is always added.
            loadingTextFinal = TextUtils.concat(loadingTextFinal, "\n");
            loadingTextFinal = TextUtils.concat(loadingTextFinal, TextUtils.replace(dest, new String[]{placeholder}, new CharSequence[]{MapUtils.formatDistanceStyled(activity, placemark.distToDest, isMetric, true, boldSpan)}));
            if (placemark.type == 12) {
                final TeltaVex gp = placemark.teltaVex;
                if (gp != null && !TextUtils.isEmpty(gp.extra)) {
                    try {
                        // For via placemarks, a positive "layoverMins" in the extra JSON adds a
                        // layover line in the layover color.
                        int layoverMins = new JSONObject(placemark.teltaVex.extra).optInt("layoverMins", 0);
                        if (layoverMins > 0) {
                            String loadingText = getString(R.string.route_details_layover_here, placeholder);
                            CharSequence loadingTextLayoverHere = TextUtils.replace(loadingText, new String[]{placeholder}, new CharSequence[]{MapUtils.formatDuration(activity, layoverMins, true, boldSpan)});
                            loadingTextLayoverHere = MapUtils.highlightText(loadingTextLayoverHere, loadingTextLayoverHere, new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.colorLayoverText)));
                            loadingTextFinal = TextUtils.concat(loadingTextFinal, "\n");
                            loadingTextFinal = TextUtils.concat(loadingTextFinal, loadingTextLayoverHere);
                        }
                    } catch (JSONException ex) {
                    }
                }
            }
            // With a layover, the time shown to the destination includes it as timeToDest +
            // layoverTime.
            if (placemark.layoverTime > 0) {
                String loadingText = getString(R.string.route_details_to_destination_with_layover, placeholder);
                CharSequence loadingTextFromMarker = TextUtils.replace(loadingText, new String[]{placeholder}, new CharSequence[]{MapUtils.formatDuration(activity, placemark.timeToDest + placemark.layoverTime, false, boldSpan)});
                loadingTextFromMarker = MapUtils.highlightText(loadingTextFromMarker, loadingTextFromMarker, new ForegroundColorSpan(ContextCompat.getColor(activity, R.color.colorLayoverText)));
                loadingTextFinal = TextUtils.concat(loadingTextFinal, "\n");
                loadingTextFinal = TextUtils.concat(loadingTextFinal, loadingTextFromMarker);
            }
            distancesText.setText(loadingTextFinal);
            distancesView.setVisibility(View.VISIBLE);
            divider1View.setVisibility(View.VISIBLE);
        }

        // A placemark card offers the previous and next actions in place of the routing and
        // avoid-remove rows.
        avoidActionView.setVisibility(View.GONE);
        teltavexActionView.setVisibility(View.GONE);
        placemarkActionsView.setVisibility(View.VISIBLE);

        // showAmenities runs last so that its rows are not hidden again by showTeltaVex in the
        // branches above.
        showAmenities(a);

        if (isFirstShow) {
            // Placemark weather is queued with the placemark itself, which the receiver compares
            // to decide whether the reply still applies.
            weatherText.setText(null);
            WeatherGovJobIntentService.enqueuePlacemarkWeatherQuery(activity, placemark);
            // amenities here is the value showAmenities just stored, so a POI query is queued only
            // when none was passed in. Its reply calls showPlacemark again through the receiver.
            if (amenities == null) {
                final TeltaVex poiPlace = placemarkProp.teltaVex;
                if (poiPlace != null) {
                    final String poiId = poiPlace.poiId;
                    if (poiId != null) {
                        try {
                            // A poiId that is not a number is logged, and no query is made.
                            final long poiid = Long.parseLong(poiId);
                            Context applicationContext = activity.getApplicationContext();
                            Intent intent = new Intent(applicationContext, PoiJobIntentService.class);
                            intent.setAction("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.query_poi_AMENITIES");
                            intent.putExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.bundle",
                                    MapUtils.newBundle("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_poiid",
                                            Long.valueOf(poiid)));
                            JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647, intent);
                        } catch (NumberFormatException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } else {
            // A repeat show only scrolls the details into view.
            scrollToInfo();
        }
        // teltaVex is cleared by the default branch above and set by showTeltaVex in the other
        // branches. So this lookup runs only for route-end and via placemarks that carry extras.
        if (teltaVex != null && !TextUtils.isEmpty(teltaVex.extra)) {
            try {
                // A "favoriteId" other than "-1" in the extra JSON triggers a favorite lookup. On
                // a placemark card the reply updates the edit and notes rows but not the star.
                long id = Long.parseLong(new JSONObject(teltaVex.extra).
                        optString("favoriteId", "-1"));
                if (id != -1) {
                    favoriteId = null;
                    favorite = null;
                    GeoPlacesJobIntentService.queryFavorite(activity, teltaVex);
                }
            } catch (JSONException | NumberFormatException ex) {
            }
        }
    }

    /**
     * Stores the amenities and fills the rows when any single field is known. If all fields are
     * null, or a is null, the rows are hidden and emptied. The hours row follows from the survey
     * data.
     */
    public final void showAmenities(PoiAmenities a) {
        amenities = a;
        if (a != null
                && !(a.hasWifi == null
                && a.hasTSE == null
                && a.hasTruckScales == null
                && a.hasTruckRepairs == null
                && a.hasTruckWash == null
                && a.showerStalls == null
                && a.parkingSpaces == null
                && a.parkingSpacesAvailable == null
                && a.parkingSpacesTimestamp == null
                && a.restaurants == null
                && a.gasPriceUnleaded == null
                && a.gasPriceMidgrade == null
                && a.gasPricePremium == null
                && a.gasPriceDiesel == null)) {
            // Each row shows a question mark for a null value, an x for false or zero, and
            // otherwise a check mark, a number or text.
            final String question = getString(R.string.label_symbol_question_mark);
            final String checkmark = getString(R.string.label_symbol_check_mark);
            final String xmark = getString(R.string.label_symbol_x_mark);
            if (amenities.hasWifi == null) {
                wifiText.setText(question);
            } else {
                wifiText.setText(amenities.hasWifi.booleanValue() ? checkmark : xmark);
            }
            if (amenities.hasTSE == null) {
                tseText.setText(question);
            } else {
                tseText.setText(amenities.hasTSE.booleanValue() ? checkmark : xmark);
            }
            if (amenities.showerStalls == null) {
                showerText.setText(question);
            } else {
                // Counts show an x for 0 and the number otherwise.
                showerText.setText((amenities.showerStalls == 0) ? xmark :
                        String.format(Locale.getDefault(),
                                getString(R.string.format_number_integer), amenities.showerStalls));
            }
            if (amenities.hasTruckScales == null) {
                scalesText.setText(question);
            } else {
                scalesText.setText(amenities.hasTruckScales.booleanValue() ? checkmark : xmark);
            }
            if (amenities.hasTruckRepairs == null) {
                repairsText.setText(question);
            } else {
                repairsText.setText(amenities.hasTruckRepairs.booleanValue() ? checkmark : xmark);
            }
            if (amenities.hasTruckWash == null) {
                washText.setText(question);
            } else {
                washText.setText(!amenities.hasTruckWash.booleanValue() ? xmark : checkmark);
            }
            boolean hasParking = false;
            if (amenities.parkingSpaces == null) {
                parkingText.setText(question);
            } else {
                // A positive parking count shows the total followed by a vacancy line; a count of
                // 0 shows an x and no vacancy line.
                hasParking = amenities.parkingSpaces > 0;
                if (hasParking) {
                    String parkingTotalText = getString(R.string.infocard_amenities_parking_spaces_total,
                            String.format(Locale.getDefault(),
                                    getString(R.string.format_number_integer), amenities.parkingSpaces));
                    parkingText.setText(parkingTotalText);
                } else {
                    parkingText.setText(xmark);
                }
            }
            if (hasParking) {
                if (amenities.parkingSpacesAvailable == null) {
                    parkingText.append("\n" + getString(R.string.infocard_amenities_parking_spaces_vacancy_unknown));
                } else {
                    String parkingVacancyText;
                    boolean status = false;
                    // Vacancy codes 0, 1 and 2 mean full, partial and empty. Any other code gives
                    // the unknown text without a status.
                    switch (amenities.parkingSpacesAvailable) {
                        case 0:
                            parkingVacancyText = getString(R.string.infocard_amenities_parking_spaces_vacancy_full);
                            status = true;
                            break;
                        case 1:
                            parkingVacancyText = getString(R.string.infocard_amenities_parking_spaces_vacancy_partial);
                            status = true;
                            break;
                        case 2:
                            parkingVacancyText = getString(R.string.infocard_amenities_parking_spaces_vacancy_empty);
                            status = true;
                            break;
                        default:
                            parkingVacancyText = getString(R.string.infocard_amenities_parking_spaces_vacancy_unknown);
                            break;
                    }
                    // A known status is judged by its age: up to 15 minutes it is shown bold with
                    // the recent note, under 70 minutes bold with the last-hour note, and when
                    // older as unknown. For example, a status 40 minutes old gets the last-hour
                    // note.
                    if (status && amenities.parkingSpacesTimestamp != null) {
                        final long delta = System.currentTimeMillis() - amenities.parkingSpacesTimestamp;
                        if (delta <= TimeUnit.MINUTES.toMillis(15)) {
                            String recentText = getString(R.string.infocard_amenities_parking_spaces_status_recent);
                            parkingText.append("\n");
                            parkingText.append(MapUtils.highlightText(parkingVacancyText, parkingVacancyText, new StyleSpan(Typeface.BOLD)));
                            parkingText.append("\n" + recentText);
                        } else if (delta < TimeUnit.MINUTES.toMillis(70)) {
                            String lastHourText = getString(R.string.infocard_amenities_parking_spaces_status_hour);
                            parkingText.append("\n");
                            parkingText.append(MapUtils.highlightText(parkingVacancyText, parkingVacancyText, new StyleSpan(Typeface.BOLD)));
                            parkingText.append("\n" + lastHourText);
                        } else {
                            parkingText.append("\n" + getString(R.string.infocard_amenities_parking_spaces_vacancy_unknown));
                        }
                    } else {
                        // A status without a timestamp, or the unknown text, is appended plain.
                        parkingText.append("\n" + parkingVacancyText);
                    }
                }
            }
            if (amenities.restaurants == null) {
                restaurantsText.setText(question);
            } else {
                // An empty restaurants string shows an x.
                restaurantsText.setText((amenities.restaurants.isEmpty()) ? xmark : amenities.restaurants);
            }
            // The four slots hold unleaded, midgrade, premium and diesel, in the order the format
            // string receives them.
            String[] gasPrices = new String[4];
            if (amenities.gasPriceUnleaded == null) {
                gasPrices[0] = question;
            } else {
                // A price of exactly 0 shows an x; others get three decimals in the default
                // locale, for example 3.4567 becomes "3.457".
                gasPrices[0] = (amenities.gasPriceUnleaded == 0.0D) ? xmark
                        : String.format(Locale.getDefault(), "%.3f", amenities.gasPriceUnleaded);
            }
            if (amenities.gasPriceMidgrade == null) {
                gasPrices[1] = question;
            } else {
                gasPrices[1] = (amenities.gasPriceMidgrade == 0.0D) ? xmark
                        : String.format(Locale.getDefault(), "%.3f", amenities.gasPriceMidgrade);
            }
            if (amenities.gasPricePremium == null) {
                gasPrices[2] = question;
            } else {
                gasPrices[2] = (amenities.gasPricePremium == 0.0D) ? xmark
                        : String.format(Locale.getDefault(), "%.3f", amenities.gasPricePremium);
            }
            if (amenities.gasPriceDiesel == null) {
                gasPrices[3] = question;
            } else {
                gasPrices[3] = (amenities.gasPriceDiesel == 0.0D) ? xmark
                        : String.format(Locale.getDefault(), "%.3f", amenities.gasPriceDiesel);
            }
            String gasPricesText = getString(R.string.infocard_amenities_gas_prices_text, gasPrices[0], gasPrices[1], gasPrices[2], gasPrices[3]);
            // Each price string is enlarged by 1.1 within the combined text.
            gasText.setText(MapUtils.highlightAllText(gasPricesText, gasPrices, new RelativeSizeSpan(1.1f)));
            amenitiesView.setVisibility(View.VISIBLE);
            amenities2View.setVisibility(View.VISIBLE);
            amenities3View.setVisibility(View.VISIBLE);
            amenities4View.setVisibility(View.VISIBLE);
        } else {
            amenitiesView.setVisibility(View.GONE);
            amenities2View.setVisibility(View.GONE);
            amenities3View.setVisibility(View.GONE);
            amenities4View.setVisibility(View.GONE);
            wifiText.setText(null);
            tseText.setText(null);
            showerText.setText(null);
            scalesText.setText(null);
            repairsText.setText(null);
            washText.setText(null);
            parkingText.setText(null);
            restaurantsText.setText(null);
            gasText.setText(null);
        }
        // The hours row shows the survey status, or is hidden when there are no amenities or no
        // survey.
        if (amenities != null && !amenities.hasNoSurvey()) {
            final String format = "Status: %s";
            String value;
            // surveyIsOpen 0 or 1 shows closed or open together with its time. Without a timestamp
            // a case falls through, and both end at "Unknown", as does any other value.
            switch (amenities.surveyIsOpen) {
                case 0:
                    if (amenities.surveyTimestamp != null) {
                        value = "Closed as of " +
                                DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                        DateFormat.SHORT,
                                        Locale.getDefault()).format(new Date(amenities.surveyTimestamp));
                        break;
                    }
                    // fallthrough
                case 1:
                    if (amenities.surveyTimestamp != null) {
                        value = "Open as of " +
                                DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                        DateFormat.SHORT,
                                        Locale.getDefault()).format(new Date(amenities.surveyTimestamp));
                        break;
                    }
                    // fallthrough
                default:
                    value = "Unknown";
                    break;
            }
            hoursText.setText(String.format(format, value));
            hoursView.setVisibility(View.VISIBLE);
        } else {
            hoursView.setVisibility(View.GONE);
            hoursText.setText(null);
        }
    }

    /**
     * Shows a place card for a do-not-enter item, with the do-not-enter icon and only the
     * remove-avoid action. isDoNotEnter is set after showTeltaVex and is read by the redisplay
     * paths.
     */
    public void showDoNotEnter(TeltaVex place) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }

        showTeltaVex(place);
        isDoNotEnter = true;
        isComposing = false;
        composeView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);

        placemarkIcon.setImageDrawable(MapUtils.getTintedDrawable(activity,
                R.drawable.vec_turn_arrow_do_not_enter, null));

        progressBar.setVisibility(View.GONE);
        favoriteIcon.setVisibility(View.GONE);
        favoriteEditView.setVisibility(View.GONE);
        favoriteId = null;
        favorite = null;

        placemarkIcon.setVisibility(View.VISIBLE);

        // Adding an avoid is hidden, since this item is already one.
        avoidView.setVisibility(View.GONE);

        placemarkActionsView.setVisibility(View.GONE);
        teltavexActionView.setVisibility(View.GONE);
        // The remove-avoid button in this row is handled by the infocard_action_avoid_remove case
        // in onClick.
        avoidActionView.setVisibility(View.VISIBLE);
        setStartView.setVisibility(View.GONE);

        scrollToInfo();
    }

    /**
     * Returns iconRes for road-closure and rollover cards, or when the place has a POI id;
     * otherwise 0. For example, an icon card whose place has no POI id reports 0.
     */
    public int getCurrentIconRes() {
        if (iconRes != R.drawable.poi_road_closure
                && iconRes != R.drawable.vec_ic_truck_rollover
                && (teltaVex == null || TextUtils.isEmpty(teltaVex.poiId))) {
            return 0;
        } else {
            return iconRes;
        }
    }

    /**
     * Picks the position the card is about, checking a load first, then a report being composed,
     * then the place and placemark cards. It returns null when nothing is shown.
     */
    public LatLon getActiveLatLon() {
        if (trulosLoad != null) {
            return trulosLoad.origin.position;
        } else if (isComposing && reportPosition != null) {
            return reportPosition;
        } else if (restriction != null && teltaVex != null) {
            return teltaVex.position;
        } else if (isDoNotEnter && teltaVex != null) {
            return teltaVex.position;
        } else if (placemark != null) {
            return placemark.position;
        } else if (teltaVex != null) {
            return teltaVex.position;
        }
        return null;
    }

    /**
     * Hides the card's views behind the spinner and clears the host's photos while a new item is
     * looked up. Each view is null-checked because this can run before onCreateView, and reset
     * runs even when the activity has finished.
     */
    public void showLoading() {
        final Activity activity = getActivity();
        if (!MapUtils.isActivityFinished(activity)) {
            if (loadsIcon != null) {
                loadsIcon.setVisibility(View.GONE);
            }
            if (placemarkIcon != null) {
                placemarkIcon.setVisibility(View.GONE);
            }
            if (favoriteIcon != null) {
                favoriteIcon.setVisibility(View.GONE);
            }
            if (favoriteEditView != null) {
                favoriteEditView.setVisibility(View.GONE);
            }
            if (mainView != null) {
                mainView.setVisibility(View.GONE);
            }
            if (composeView != null) {
                composeView.setVisibility(View.GONE);
            }
            if (labelText != null) {
                labelText.setText(null);
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            listener.onShowPhotos(null, null);
        }
        reset();
    }

    /**
     * Shows a place with an icon and amenities, then queues a favorite lookup, with the spinner
     * running until its reply. One specific place name also shows and speaks a warning.
     */
    public void showTeltaVexWithIcon(TeltaVex place, PoiAmenities a, int icon) {
        FragmentActivity activity = getActivity();
        if (MapUtils.isActivityFinished(activity)) {
            return;
        }

        isDoNotEnter = false;
        isComposing = false;
        composeView.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);

        showTeltaVex(place);
        // showAmenities must follow showTeltaVex, which hides and empties the amenity rows.
        showAmenities(a);
        // iconRes is assigned after showTeltaVex because showTeltaVex resets it to 0.
        iconRes = icon;

        progressBar.setVisibility(View.VISIBLE);
        favoriteIcon.setVisibility(View.GONE);
        favoriteEditView.setVisibility(View.GONE);
        favoriteId = null;
        favorite = null;

        GeoPlacesJobIntentService.queryFavorite(activity, place);
        // The name is compared exactly; the warning is shown as a toast and also passed to
        // TextToSpeechService.
        if ("Walmart w/ Truck Parking".equals(place.name)) {
            final String warning = getString(R.string.warning_walmart_parking);
            Toast.makeText(activity, warning, Toast.LENGTH_SHORT).show();
            TextToSpeechService.speak(activity, warning, 0);
        }

        scrollToInfo();
    }

    /**
     * Calls from the card to its host. Where the card acts on the result, true means the host
     * accepted the request, and after routing, via, set-start, placemark changes and avoid removal
     * the card then closes.
     */
    public interface InfocardFragmentListener {
        /**
         * Moves the map to a position; called from the position links and after a rebuild.
         */
        boolean onMoveTo(LatLon latlon);

        /**
         * Called with a neighbouring placemark from the previous and next buttons.
         */
        boolean onShowPlacemark(Placemark placemark);

        /**
         * Both arguments null clear the photos, as showLoading does.
         */
        boolean onShowPhotos(TeltaVex place, List<PhotoMetadata> photoMetadatas);

        /**
         * Called on the first show of a place through showTeltaVex.
         */
        boolean onTeltaVexShown(TeltaVex place);

        /**
         * Receives the destination and an optional via list; a load passes its destination with
         * its origin as the via.
         */
        boolean onRoute(TeltaVex place, TeltaVex[] geoPlaces, TeltaVex[] geoPlaces1);

        boolean onGeoPlaces(TeltaVex[] geoPlaces);

        boolean onClose();

        /**
         * Called instead of onRoute while isStartMode is true.
         */
        boolean onSetStart(TeltaVex place);

        /**
         * Receives one place, or the origin and destination of a load.
         */
        boolean onRouteVia(TeltaVex[] geoPlaces);

        boolean onRemoveAvoid(TeltaVex place);

        /**
         * Receives the restriction count and the bounds from the map-shapes broadcast.
         */
        boolean onRestrictionsFound(int count, LatLonBounds bounds);

        /**
         * Called with the load's origin and destination and a null via list when the load's route
         * distance is unknown.
         */
        boolean onLoadRoute(TeltaVex place, TeltaVex place1, TeltaVex[] geoPlaces);

        boolean onTeltaVexRadius(TeltaVex place, double distance);

        /**
         * Called on the first show of a turn placemark and on every show of an end placemark.
         */
        boolean onPlacemarkShown(Placemark placemark);

        boolean onPlacemarkAction(Placemark placemark);
    }
}
