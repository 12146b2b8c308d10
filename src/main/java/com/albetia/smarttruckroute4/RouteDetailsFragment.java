/*
 * Shows the current route as a scrolling list: one row per placemark from RouteRepository,
 * followed by three fixed action rows, with each placemark row filled with instruction, lane,
 * distance, arrival, Street View and weather parts. Two adapters exist, a normal one holding every
 * placemark and an alternate one limited to a set list of placemark types plus the current
 * navigation placemark, and toggleAdapter chooses which one the RecyclerView shows. Binding a row
 * can start background jobs for a Street View image, weather or a saved favorite. Their results
 * return as local broadcasts, which resultReceiver, registered only between onStart and onStop,
 * writes into the active adapter's row state and its visible holder. Preferences are copied into
 * fields in onAttach, onCreateView and onResume, and binding reads those fields.
 */
package com.albetia.smarttruckroute4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Picasso;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;
import com.albetia.smarttruckroute4.services.WeatherGovJobIntentService;

import app.teltavex.Placemark;
import app.teltavex.RouteRepository;
import app.teltavex.RouteStep;
import app.ui.ElevationsClickListener;
import app.ui.RouteStepClickListener;
import app.ui.PoiAlongRouteClickListener;
import app.ui.RegistrationDialogShowListener;
import app.ui.RouteDetailsMenuClickListener;
import app.ui.StreetViewClickListener2;
import app.route.map.Favorite;
import app.route.map.MapUtils;
import app.settings.SettingsPrefs;
import app.billing.CrashHandler;
import app.billing.IconSpan;
import app.lookup.DoubleEditTextDialogHelper;
import app.geo.math.GeoMath;
import app.util.IntentFactory;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host context must implement OnItemClickListener, or onAttach throws. navigationState and
 * altMode are public fields that adapters read at build time and again on every bind. A change to
 * either one shows only after a rebind or a new adapter.
 */
public class RouteDetailsFragment extends Fragment {

    /**
     * Zero, used in two roles: as the RouteItem type of every placemark row, and as the resource
     * id passed to setBackgroundResource, where 0 removes any background.
     */
    public static final int NO_FLAGS = 0;

    /**
     * A single Date shared by every bind. Its time is reset to the computed arrival moment just
     * before it is formatted, so its value means something only inside that step of
     * onBindViewHolder.
     */
    public Date currentDate;
    public RecyclerView recyclerView;

    /**
     * Holds the host context cast in onAttach, and is set to null again in onDetach.
     */
    public OnItemClickListener listener;
    public RouteDetailsAdapter normalAdapter;
    /**
     * Both adapters are built in onCreateView. altAdapter is built again each time toggleAdapter
     * switches into alt mode.
     */
    public RouteDetailsAdapter altAdapter;
    /**
     * The current navigation step, or null when not navigating. When set, its placemark row is
     * highlighted and always kept in the alternate list, and its distances replace the route start
     * as the base of each row's arrival line.
     */
    public RouteStep navigationState;

    /**
     * True only when the stored registration value is exactly 1. Refreshed in onResume and set by
     * a successful registration broadcast, and checked by showIftaDialog.
     */
    public boolean registered;
    /**
     * Copied from the Street View preference. It is passed to every image request, and the
     * receiver uses it to decide whether a preview bitmap is loaded from the cache.
     */
    public boolean streetViewAllowed;
    /**
     * Holds the value of SettingsPrefs.isShowTimezone. It is passed to MapUtils.getTimeFormat for
     * the unstyled arrival time.
     */
    public boolean metricUnits;
    /**
     * Holds the value of SettingsPrefs.isShowLocalTimezone. When true, arrival times use the
     * placemark's own time zone, provided that zone id is valid.
     */
    public boolean showTimeZone;
    /**
     * Copied from the PREFS_ROUTE_DETAILS_WEATHER preference. Decides whether placemark rows show
     * weather and start weather queries.
     */
    public boolean weatherEnabled;

    /**
     * Span objects made once and passed into the styled texts that both adapters build for every
     * row.
     */
    public final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    public final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
    public final RelativeSizeSpan smallSizeSpan = new RelativeSizeSpan(0.8f);
    /**
     * A red foreground span, created in onAttach where a Context for the color lookup is
     * available. It colors the whole instruction text of type 501 rows.
     */
    public ForegroundColorSpan errorColorSpan;
    
    /**
     * Selects the adapter; false means normalAdapter. Adapters read this outer field on every
     * bind, since they keep no mode field of their own. The receiver also reads it to pick which
     * adapter gets service results.
     */
    public boolean altMode = false;

    /**
     * Flips altMode and shows the matching adapter. Entering alt mode builds a fresh alternate
     * adapter from the current placemarks, navigationState and preferences, unless the activity is
     * finishing, so its filtered rows match the present navigation step. Leaving alt mode reuses
     * the existing normal adapter. Each switch calls notifyDataSetChanged so every visible row
     * rebinds.
     */
    public void toggleAdapter()
    {
        altMode = !altMode;
        recyclerView.setAdapter(altMode ? altAdapter : normalAdapter);
        if(altMode && altAdapter != null) {
            FragmentActivity activity = getActivity();
            if (!MapUtils.isActivityFinished(activity)) {
                // The same preference-to-flag mapping as in onCreateView: isUseMetric feeds the
                // imperialUnits argument and isAlternateRoadNames feeds twentyFourHour. This keeps
                // the rebuilt adapter consistent with the normal one.
                final boolean imperialUnits = SettingsPrefs.isUseMetric(activity);
                final boolean twentyFourHour = SettingsPrefs.isAlternateRoadNames(activity);
                altAdapter = new RouteDetailsAdapter(activity, imperialUnits, twentyFourHour, true);
            }
            recyclerView.setAdapter(altAdapter);
            altAdapter.notifyDataSetChanged();
        }
        else if(!altMode && normalAdapter != null){
            recyclerView.setAdapter(normalAdapter);
            normalAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the IFTA web page only when the user is registered and IFTA is enabled. A registered
     * user with IFTA off gets a dialog that can enable it. An unregistered user gets a dialog that
     * leads to a phone-number registration prompt, whose result arrives later through
     * resultReceiver. Nothing happens if the activity is finishing.
     */
    public void showIftaDialog() {
        final FragmentActivity activity = getActivity();
        if (!MapUtils.isActivityFinished(activity)) {
            if (registered) {
                if (SettingsPrefs.isIftaEnabled(activity)) {
                    // The page address comes from a string resource formatted with the
                    // repository's hashed serial. If no app can open it, MapUtils.openUrl receives
                    // the given error string.
                    MapUtils.openUrl(activity, getString(R.string.app_website_ifta, RouteRepository.getInstance2().getHashedSerial("ttt")), R.string.error_no_app_available);
                }else{
                    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.warning_ifta_disabled);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The activity is fetched again inside the click, because the dialog
                            // can outlive the activity that opened it.
                            FragmentActivity activity = getActivity();
                            if (!MapUtils.isActivityFinished(activity)) {
                                SettingsPrefs.enableIfta(activity);
                                // Both adapters are refreshed because the type 1 action row picks
                                // its icon from the IFTA setting at bind time, and either adapter
                                // may be on screen.
                                normalAdapter.notifyDataSetChanged();
                                altAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    builder.show();
                }
            } else {
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.warning_registration_ifta);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.setPositiveButton(R.string.action_register, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final FragmentActivity activity = getActivity();
                        if (!MapUtils.isActivityFinished(activity)) {
                            // A second dialog collects the phone number. Its positive button gets
                            // no listener here. The show listener is given this fragment and the
                            // helper that wraps the dialog's fields.
                            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(R.string.warning_registration_title);
                            builder.setMessage(R.string.flavors_warning_registration_body);
                            builder.setPositiveButton(R.string.action_register, null);
                            builder.setNegativeButton(android.R.string.cancel, null);

                            final AlertDialog alertDialog = builder.create();

                            final DoubleEditTextDialogHelper helper = new DoubleEditTextDialogHelper(alertDialog);
                            alertDialog.setOnShowListener(new RegistrationDialogShowListener(RouteDetailsFragment.this, helper));
                            // Only the helper's key field is used, as a phone-number input. The
                            // value field is hidden and the soft keyboard starts hidden.
                            helper.keyEditText.setHint(R.string.warning_registration_phone_hint);
                            helper.keyEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                            helper.valueEditText.setVisibility(View.GONE);
                            helper.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            helper.dialog.show();
                        }
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Casts the host to OnItemClickListener and rethrows the failure with a message that names the
     * missing interface. Also reads the weather flag and builds the error color span. A weather
     * preference stored with a non-boolean type throws ClassCastException, which is caught and
     * treated as disabled, so attaching still succeeds.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            listener = (OnItemClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement RouteDetailsFragment.OnItemClickListener");
        }
        boolean weatherEnabled;
        try {
            weatherEnabled = MapUtils.getAppPreferences(context).getBoolean("PREFS_ROUTE_DETAILS_WEATHER", false);
        } catch (ClassCastException e) {
            weatherEnabled = false;
        }
        this.weatherEnabled = weatherEnabled;
        this.errorColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorRed));
    }

    /**
     * Inflates the list, copies display preferences into fields, builds both adapters and shows
     * the one matching altMode. An inflation error is reported through CrashHandler with device
     * info and then rethrown, so the framework still sees the failure.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Created here before any bind, because onBindViewHolder only resets its time and never
        // allocates it.
        currentDate = new Date();
        final View view;
        try {
            view = inflater.inflate(R.layout.fragment_recycler_view, container, false);
        } catch (Exception e) {
            CrashHandler handler = new CrashHandler(inflater.getContext());
            handler.collectDeviceInfo();
            handler.uncaughtException(Thread.currentThread(), e);
            throw e;
        }

        // Set the adapter
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        final Context context = view.getContext();
        // These flags are passed to the adapters exactly as the preference calls return them:
        // isUseMetric becomes imperialUnits and isAlternateRoadNames becomes twentyFourHour.
        final boolean imperialUnits = SettingsPrefs.isUseMetric(context);
        final boolean twentyFourHour = SettingsPrefs.isAlternateRoadNames(context);
        this.streetViewAllowed = SettingsPrefs.isStreetViewEnabled(context);
        this.metricUnits = SettingsPrefs.isShowTimezone(context);
        this.showTimeZone = SettingsPrefs.isShowLocalTimezone(context);

        // Tells RecyclerView that item changes never resize the list view itself.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        normalAdapter = new RouteDetailsAdapter(context, imperialUnits, twentyFourHour, false);
        altAdapter = new RouteDetailsAdapter(context, imperialUnits, twentyFourHour, true);
        recyclerView.setAdapter(!altMode ? normalAdapter : altAdapter);
        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            // Runs 200 ms later on the main thread, after the list has had time to lay out. It
            // scrolls so the row one before the navigation placemark's index sits at the top, or
            // row 0 when that index is 0; index 5 puts position 4 at the top. It does nothing if
            // the activity is finishing, the view is gone, or there is no navigation placemark.
            @Override
            public void run() {
                FragmentActivity activity = getActivity();
                if(MapUtils.isActivityFinished(activity) || recyclerView == null || navigationState == null || navigationState.placemark == null) { return; }
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if(layoutManager != null)
                    layoutManager.scrollToPositionWithOffset((navigationState.placemark.index == 0) ? 0 : (navigationState.placemark.index - 1), 0);
            }
        }, 200L);
        return view;
    }


    /**
     * Releases the host reference so the fragment holds no activity after it detaches.
     */
    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * Re-reads registration and display preferences on every resume, so changes made elsewhere
     * apply at the next bind. The adapters are not rebuilt, so values they captured in their
     * constructors stay unchanged.
     */
    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if(context == null)
            return;

        Integer isRegistered = SettingsPrefs.getUserRegistered(context);
        // A null, or any stored value other than 1, counts as not registered.
        registered = (isRegistered != null && isRegistered.intValue() == 1);

        this.streetViewAllowed = SettingsPrefs.isStreetViewEnabled(context);
        this.metricUnits = SettingsPrefs.isShowTimezone(context);
        this.showTimeZone = SettingsPrefs.isShowLocalTimezone(context);

        // Same fallback as onAttach: a weather preference of the wrong type reads as disabled.
        boolean weatherEnabled;
        try {
            weatherEnabled = MapUtils.getAppPreferences(context).getBoolean("PREFS_ROUTE_DETAILS_WEATHER", false);
        } catch (ClassCastException e) {
            weatherEnabled = false;
        }
        this.weatherEnabled = weatherEnabled;
    }

    /**
     * Handles results from the account, Street View, weather and places services while the
     * fragment is started. Each branch first needs a live activity and a non-null action, and
     * returns early when its key extras are missing. Only the adapter matching the current altMode
     * is updated, so the other adapter keeps its older per-row state until it is rebuilt.
     */
    public final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final FragmentActivity activity = getActivity();
            if (MapUtils.isActivityFinished(activity)) { return; }

            final String action = intent.getAction();
            if (action == null) { return; }
            switch (action) {
                // Registration result. Success stores 1 as the registration value and sets
                // registered, so the next showIftaDialog call opens the page. Failure only shows a
                // short message.
                case "com.albetia.smartbusroute4.services.broadcast.account_intent_service":
                    if (!intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_set_registration_result")) {
                        return;
                    }

                    boolean success = intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_set_registration_result", false);
                    if (success) {
                        Toast.makeText(activity, R.string.warning_registration_success, Toast.LENGTH_SHORT).show();
                        SettingsPrefs.setUserRegistered(context, 1);
                        registered = true;
                    } else {
                        Toast.makeText(activity, R.string.warning_registration_fail, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case "com.albetia.smartbusroute4.services.broadcast.streetview_intent_service":
                    if (!intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_request_code")) {
                        return;
                    }
                    // Only results tagged with request code 256, the code onBindViewHolder uses
                    // for row thumbnails, are handled. A missing code reads as -1 and is dropped,
                    // as is any result when neither adapter exists.
                    long requestCode = intent.getLongExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_request_code", -1L);
                    if ((normalAdapter == null && altAdapter == null) || 256L != requestCode) {
                        return;
                    }
                    // The original placemark is needed to find the row, because updateStreetView
                    // matches rows by placemark equality.
                    Placemark placemark = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_orig_placemark");
                    if(placemark == null){
                        return;
                    }
                    final String metaStatus = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_status");
                    // With status OK and a non-empty file id, the row is marked available. If
                    // Street View is not allowed or no preview was requested, it stores only the
                    // returned pano id, location and bearing. Otherwise it loads the cached bitmap
                    // and, when one exists, stores it together with the same position.
                    if ("OK".equals(metaStatus)) {
                        final String filename = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_file_id");
                        if (!TextUtils.isEmpty(filename)) {
                            final boolean getPreview = intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_orig_getpreview", false);
                            final TeltaVex teltaVex = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_orig_teltavex");
                            if (!streetViewAllowed || !getPreview) {
                                LatLng location = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_location");
                                String panoId = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_pano_id");
                                float bearing = intent.getFloatExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing", -1f);
                                if (altMode && altAdapter != null)
                                    altAdapter.updateStreetView(activity, placemark, teltaVex, new StreetViewJobIntentService.StreetViewPosition(panoId, location, bearing), null);
                                else if (!altMode && normalAdapter != null)
                                    normalAdapter.updateStreetView(activity, placemark, teltaVex, new StreetViewJobIntentService.StreetViewPosition(panoId, location, bearing), null);
                                return;
                            }
                            // A null bitmap, like an empty file id or a status other than OK,
                            // falls through to the retry-or-unavailable step below.
                            final Bitmap bitmap = StreetViewJobIntentService.loadCachedBitmap(activity, filename);
                            if (bitmap != null) {
                                LatLng location = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_location");
                                String panoId = intent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_pano_id");
                                float bearing = intent.getFloatExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_meta_ex_bearing", -1f);
                                if (altMode && altAdapter != null)
                                    altAdapter.updateStreetView(activity, placemark, teltaVex, new StreetViewJobIntentService.StreetViewPosition(panoId, location, bearing), bitmap);
                                else if (!altMode && normalAdapter != null)
                                    normalAdapter.updateStreetView(activity, placemark, teltaVex, new StreetViewJobIntentService.StreetViewPosition(panoId, location, bearing), bitmap);
                                return;
                            }
                        }
                    }
                    // A result that came from the cache (assumed so when the extra is absent) with
                    // a status other than ZERO_RESULTS is requested again with the original width,
                    // height and request code, and true as the fifth argument. Anything else gets
                    // a null position, which updateStreetView records as unavailable and draws as
                    // the camera-off icon.
                    if (intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_from_cache", true) && !"ZERO_RESULTS".equals(metaStatus)) {
                        int width = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_orig_width", -1);
                        int height = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service.extra.result_orig_height", -1);
                        StreetViewJobIntentService.enqueuePlacemarkImage(activity, placemark, width, height, true, streetViewAllowed, requestCode);
                    } else {
                        if (altMode && altAdapter != null)
                            altAdapter.updateStreetView(activity, placemark, null, null, null);
                        else if (!altMode && normalAdapter != null)
                            normalAdapter.updateStreetView(activity, placemark, null, null, null);
                    }
                    break;
                case "com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service":
                    if (!intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_weather_for_placemark")) {
                        return;
                    }

                    // Weather result. Both the bundle and the original placemark must be present;
                    // the placemark is how updateWeather finds the row.
                    Bundle weatherBundle = intent.getBundleExtra("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_weather_for_placemark");
                    Placemark placemark2 = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_orig_placemark");

                    if (weatherBundle != null && placemark2 != null) {
                        if (altMode && altAdapter != null)
                            altAdapter.updateWeather(activity, placemark2, weatherBundle);
                        else if (!altMode && normalAdapter != null)
                            normalAdapter.updateWeather(activity, placemark2, weatherBundle);
                    }
                    break;
                // Favorite lookup result for a type 12 row. onBindViewHolder starts the lookup
                // with that row's adapter position, which comes back in the result. The favorite's
                // notes replace the row's secondary text, or the secondary text is hidden when the
                // notes are empty.
                case "com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service":
                    if (!intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_adapter_position")) {
                        return;
                    }
                    if (!intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite")) {
                        return;
                    }
                    final int adapterPosition = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_adapter_position", RecyclerView.NO_POSITION);
                    Favorite favorite = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorite");
                    // A missing position reads as NO_POSITION, and both it and a null favorite end
                    // the handling.
                    if (adapterPosition == RecyclerView.NO_POSITION || favorite == null) { return; }
                    // Only a holder currently laid out at that position is updated. If the row is
                    // off screen the result is dropped; its next bind hides the secondary text
                    // again and starts a fresh lookup.
                    final RouteDetailsViewHolder holder = (RouteDetailsViewHolder) recyclerView.findViewHolderForAdapterPosition(adapterPosition);
                    if (holder != null) {
                        String note = favorite.notes;
                        if (TextUtils.isEmpty(note)) {
                            holder.secondaryText.setText(null);
                            holder.secondaryText.setVisibility(View.GONE);
                        } else {
                            holder.secondaryText.setText(note);
                            holder.secondaryText.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Registers the receiver for the four service actions with the local broadcast manager. onStop
     * unregisters it, so results sent while the fragment is stopped never reach the adapters.
     */
    @Override
    public void onStart() {
        super.onStart();

        Context context = getContext();
        if(context == null)
            return;

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.albetia.smartbusroute4.services.broadcast.account_intent_service");
        intentFilter.addAction("com.albetia.smartbusroute4.services.broadcast.streetview_intent_service");
        intentFilter.addAction("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service");
        intentFilter.addAction("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
        LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, intentFilter);
    }

    /**
     * Pairs with onStart and stops delivery of service results to this fragment.
     */
    @Override
    public void onStop() {
        super.onStop();

        Context context = getContext();
        if(context == null)
            return;

        LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
    }

    /**
     * Starts StreetViewActivity with the row's teltaVex and pano position as extras. It does
     * nothing when the fragment's activity is gone or finishing. Called from the click listeners
     * that updateStreetView installs.
     */
    public static void openStreetView(RouteDetailsFragment fragment, TeltaVex teltaVex, StreetViewJobIntentService.StreetViewPosition streetViewPosition) {
        final FragmentActivity activity = fragment.getActivity();
        if (!MapUtils.isActivityFinished(activity)) {
            fragment.startActivity(new Intent(activity, StreetViewActivity.class)
                    .putExtra("com.albetia.smartbusroute4.StreetViewActivity.extra.teltaVex", teltaVex)
                    .putExtra("com.albetia.smartbusroute4.StreetViewActivity.extra.info", streetViewPosition));
        }
    }

    /**
     * Caches the views of one route row. The same holders serve action rows and placemark rows, so
     * onBindViewHolder sets every view's visibility and colors on each bind.
     */
    public static class RouteDetailsViewHolder extends RecyclerView.ViewHolder {
        public final View clickableView, backgroundView;
        public final ImageView imageView, streetViewImage, weatherImage;
        public final ImageView[] laneImages;
        public final TextView instructionText, primaryText, secondaryText, distanceText, remainingTimeText, destinationText, viaNotesText;
        public final View weatherProgress, streetViewProgress, laneAssistView;
        public final LinearLayout dividerView;

        public RouteDetailsViewHolder(View view) {
            super(view);
            this.clickableView = view.findViewById(R.id.route_details_clickable);
            this.backgroundView = view.findViewById(R.id.route_details_background);
            this.imageView = (ImageView) view.findViewById(R.id.route_details_image);
            this.laneAssistView = view.findViewById(R.id.route_details_lane_assist);
            // Six lane slots. A row with more lanes than this hides the whole lane view but keeps
            // the lane message.
            this.laneImages = new ImageView[6];
            this.laneImages[0] = (ImageView) view.findViewById(R.id.route_details_lane_assist_lane_1);
            this.laneImages[1] = (ImageView) view.findViewById(R.id.route_details_lane_assist_lane_2);
            this.laneImages[2] = (ImageView) view.findViewById(R.id.route_details_lane_assist_lane_3);
            this.laneImages[3] = (ImageView) view.findViewById(R.id.route_details_lane_assist_lane_4);
            this.laneImages[4] = (ImageView) view.findViewById(R.id.route_details_lane_assist_lane_5);
            this.laneImages[5] = (ImageView) view.findViewById(R.id.route_details_lane_assist_lane_6);
            this.instructionText = (TextView) view.findViewById(R.id.route_details_text0);
            this.primaryText = (TextView) view.findViewById(R.id.route_details_text1);
            this.secondaryText = (TextView) view.findViewById(R.id.route_details_text1_5);
            this.distanceText = (TextView) view.findViewById(R.id.route_details_text2);
            this.remainingTimeText = (TextView) view.findViewById(R.id.route_details_text2_5);
            this.destinationText = (TextView) view.findViewById(R.id.route_details_text3);
            this.viaNotesText = (TextView) view.findViewById(R.id.route_details_text4);
            this.streetViewProgress = view.findViewById(R.id.route_details_street_view_progress);
            this.streetViewImage = (ImageView) view.findViewById(R.id.route_details_street_view);
            this.weatherProgress = view.findViewById(R.id.route_details_weather_progress);
            this.weatherImage = (ImageView) view.findViewById(R.id.route_details_weather);
            this.dividerView = (LinearLayout) view.findViewById(R.id.route_details_divider);
        }
    }

    /**
     * Base class for click listeners that need the bound holder; subclasses supply onClick.
     */
    public static abstract class RouteViewHolderClickListener implements View.OnClickListener {
        public final RouteDetailsViewHolder holder;

        public RouteViewHolderClickListener(RouteDetailsViewHolder holder) {
            this.holder = holder;
        }
    }

    /**
     * Base class for click listeners that need a row's RouteItem. updateStreetView subclasses it
     * so a tap reads the item's Street View state at click time.
     */
    public static abstract class RouteItemClickListener implements View.OnClickListener {
        public final RouteDetailsAdapter.RouteItem item;

        public RouteItemClickListener(RouteDetailsAdapter.RouteItem item) {
            super();
            this.item = item;
        }
    }

    /**
     * Builds its row list once in the constructor and then binds rows on demand. Service results
     * are written into RouteItem fields by updateStreetView and updateWeather, which redraw the
     * visible holder or fall back to a full rebind. As an inner class it reads the fragment's
     * navigationState, altMode and preference fields on every bind.
     */
    public class RouteDetailsAdapter extends RecyclerView.Adapter<RouteDetailsViewHolder> {
        public final RouteDetailsFragment fragment = RouteDetailsFragment.this;

        public final int textColor;
        public final int tertiaryTextColor;
        public final int onSurfaceColor;
        public final int whiteColor;
        public final int laneArrowColor;
        public final int laneArrowColor2;
        public final double originLat;
        public final double originLng;

        /**
         * Format strings resolved once, with placeholder tokens in place of their arguments.
         * Binding swaps the tokens for styled text with TextUtils.replace, which keeps spans that
         * String.format would drop.
         */
        public final String toGoFormat;
        public final String toNextViaFormat;
        public final String fromPosFormat;
        public final String fromStartFormat;
        public final String toDestinationFormat;
        public final String toDestinationWithLayoverFormat;
        public final String layoverHereFormat;
        public final String[] placeholders;
        public final String[] placeholders3;
        /**
         * Scratch argument arrays shared by every bind. Each use writes the slots its format needs
         * right before calling replace.
         */
        public final CharSequence[] args2;
        public final CharSequence[] args3;
        public final boolean twentyFourHour;
        public final boolean imperialUnits;
        /**
         * Fixed at construction, so placemarks added to the repository later only appear in a
         * newly built adapter.
         */
        public final int itemCount;
        public final List<RouteItem> items;
        public final IconSpan viaNoteIcon;
        /**
         * Set in onCreateViewHolder, which runs before any holder can be bound, and then used to
         * color layover lines.
         */
        public ForegroundColorSpan layoverColorSpan;

        /**
         * Resolves formats, colors and the via-note icon, then builds the rows. In normal mode
         * every placemark gets a row. In alt mode a placemark gets a row only if its type is in
         * the list below or it is the current navigation placemark. Three action rows with no
         * placemark, types 1, 2 and 3, always come last.
         */
        public RouteDetailsAdapter(Context context, boolean imperialUnits, boolean twentyFourHour, boolean altMode) {
            super();
            this.toGoFormat = RouteDetailsFragment.this.getString(R.string.route_details_to_go, "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!");
            this.toNextViaFormat = RouteDetailsFragment.this.getString(R.string.route_details_to_next_via, "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!");
            this.fromStartFormat = RouteDetailsFragment.this.getString(R.string.route_details_from_start, "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!");
            this.fromPosFormat = RouteDetailsFragment.this.getString(R.string.route_details_from_pos, "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!", "!@PLACEHOLDER3@!");
            this.toDestinationFormat = RouteDetailsFragment.this.getString(R.string.route_details_to_destination, "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!");
            this.toDestinationWithLayoverFormat = RouteDetailsFragment.this.getString(R.string.route_details_to_destination_with_layover, "!@PLACEHOLDER@!");
            this.layoverHereFormat = RouteDetailsFragment.this.getString(R.string.route_details_layover_here, "!@PLACEHOLDER@!");
            this.placeholders = new String[] { "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!" };
            this.placeholders3 = new String[] { "!@PLACEHOLDER@!", "!@PLACEHOLDER2@!", "!@PLACEHOLDER3@!" };
            this.args2 = new CharSequence[2];
            this.args3 = new CharSequence[3];
            this.textColor = ContextCompat.getColor(context, R.color.colorText);
            this.tertiaryTextColor = ContextCompat.getColor(context, R.color.colorTextTertiary);
            this.onSurfaceColor = ContextCompat.getColor(context, R.color.colorOnSurface);
            this.whiteColor = ContextCompat.getColor(context, R.color.colorWhite);
            this.laneArrowColor = ContextCompat.getColor(context, R.color.colorLaneArrowFill);
            this.laneArrowColor2 = ContextCompat.getColor(context, R.color.colorLaneArrowFill2);
            this.viaNoteIcon = new IconSpan(context, 1, R.drawable.vec_ic_via_note, ContextCompat.getColor(context, R.color.colorOnSurface));
            RouteRepository routeRepository = RouteRepository.getInstance2();
            List<Placemark> placemarks = routeRepository.getAllPlacemarks();
            items = new ArrayList<>(placemarks.size() + 1);
            for(Placemark placemark : placemarks) {
                // The navigation placemark is always kept, whatever its type. Every placemark is
                // kept when the altMode argument is false.
                if (!altMode || (navigationState != null && navigationState.placemark != null && navigationState.placemark.equals(placemark))) { items.add(new RouteItem(NO_FLAGS, placemark)); continue; }
                // The same type list decides row background and divider visibility in
                // onBindViewHolder. Types outside it are skipped here in alt mode.
                switch (placemark.type) {
                    case 9:
                    case 12:
                    case 90000: case 90001: case 90002: case 90003: case 90004: case 90005:
                    case 90006: case 90007: case 90008: case 90009: case 90010:
                    case 130000: case 130001: case 130002: case 130003:
                    case 130004: case 130005: case 130006: case 130007:
                    case 140000: case 140001: case 140002: case 140003:
                    case 140004: case 140005: case 140006: case 140007:
                        items.add(new RouteItem(NO_FLAGS, placemark));
                        break;
                }
            }
            // Action rows. onBindViewHolder matches type 1 to the IFTA row, type 2 to the
            // points-of-interest toggle and type 3 to the elevation toggle.
            items.add(new RouteItem(1, null));
            items.add(new RouteItem(2, null));
            items.add(new RouteItem(3, null));
            // With no placemarks this is 3, and the first item is then an action row, which the
            // origin totals below treat as zero.
            this.itemCount = items.size();
            this.twentyFourHour = twentyFourHour;
            this.imperialUnits = imperialUnits;
            // The first row's placemark supplies the route totals that "from start" figures are
            // measured against. When the first row is an action row, both totals are zero. With a
            // first placemark at 120 distance-to-end and 90 time-to-end, a row at 80 and 60 shows
            // 40 covered in 30.
            this.originLat = this.items.get(0).placemark != null ? this.items.get(0).placemark.distToDest : 0D;
            this.originLng = this.items.get(0).placemark != null ? this.items.get(0).placemark.timeToDest : 0D;
        }

        /**
         * Every row uses one layout; viewType is ignored.
         */
        @Override
        public RouteDetailsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.adapter_route_details, parent, false);
            // A new span is made for each holder created, with the layover color from that
            // parent's context.
            layoverColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorLayoverText));
            return new RouteDetailsViewHolder(view);
        }

        /**
         * Binds one row. Action rows hide all placemark parts and set their own icon, label and
         * click listener. Placemark rows build the instruction text, lane arrows, Street View and
         * weather state, then the via, arrival and destination lines. Each branch sets every
         * view's visibility, because a recycled holder may still show another row's state. Nothing
         * is bound when the activity is finishing.
         */
        @Override
        public void onBindViewHolder(RouteDetailsViewHolder holder, int position) {
            final FragmentActivity activity = getActivity();
            if (MapUtils.isActivityFinished(activity)) {
                return;
            }
            RouteItem item = items.get(position);
            if (item.type == 1) {
                // Removes any highlight gradient left on a recycled holder that last showed the
                // current navigation step.
                holder.backgroundView.setBackgroundResource(NO_FLAGS);
                holder.instructionText.setTextColor(this.textColor);
                holder.primaryText.setTextColor(this.textColor);
                holder.secondaryText.setTextColor(this.textColor);
                holder.distanceText.setTextColor(this.tertiaryTextColor);
                holder.remainingTimeText.setTextColor(this.tertiaryTextColor);
                holder.destinationText.setTextColor(this.tertiaryTextColor);
                // The icon follows the IFTA setting at bind time; showIftaDialog refreshes both
                // adapters after enabling it.
                if (SettingsPrefs.isIftaEnabled(activity))
                    holder.imageView.setImageDrawable(MapUtils.getTintedDrawable(activity, R.drawable.vec_ic_ifta_decal, null));
                else
                    holder.imageView.setImageDrawable(MapUtils.getTintedDrawable(activity, R.drawable.vec_ic_ifta_decal_disabled, null));
                holder.laneAssistView.setVisibility(View.GONE);
                holder.primaryText.setText(R.string.route_details_ifta);
                holder.secondaryText.setVisibility(View.GONE);
                holder.distanceText.setVisibility(View.GONE);
                holder.remainingTimeText.setVisibility(View.GONE);
                holder.destinationText.setVisibility(View.GONE);
                holder.dividerView.setVisibility(View.VISIBLE);
                holder.viaNotesText.setVisibility(View.GONE);
                holder.viaNotesText.setText(null);
                holder.streetViewProgress.setVisibility(View.GONE);
                holder.streetViewImage.setVisibility(View.GONE);
                holder.weatherProgress.setVisibility(View.GONE);
                holder.weatherImage.setVisibility(View.GONE);
                // The click listener gets this adapter and holder. Types 2 and 3 below use
                // different listener classes that also receive the activity.
                holder.clickableView.setOnClickListener(new RouteDetailsMenuClickListener(this, holder));
                holder.backgroundView.setVisibility(View.VISIBLE);
            } else if (item.type == 2) {
                holder.backgroundView.setBackgroundResource(NO_FLAGS);
                holder.instructionText.setTextColor(this.textColor);
                holder.primaryText.setTextColor(this.textColor);
                holder.secondaryText.setTextColor(this.textColor);
                holder.distanceText.setTextColor(this.tertiaryTextColor);
                holder.remainingTimeText.setTextColor(this.tertiaryTextColor);
                holder.destinationText.setTextColor(this.tertiaryTextColor);
                IntentFactory.setTintedImage(this.onSurfaceColor, activity, R.drawable.vec_ic_stars, holder.imageView);
                holder.laneAssistView.setVisibility(View.GONE);
                holder.primaryText.setText(R.string.route_details_toggle_poi);
                holder.secondaryText.setVisibility(View.GONE);
                holder.distanceText.setVisibility(View.GONE);
                holder.remainingTimeText.setVisibility(View.GONE);
                holder.destinationText.setVisibility(View.GONE);
                holder.dividerView.setVisibility(View.VISIBLE);
                holder.viaNotesText.setVisibility(View.GONE);
                holder.viaNotesText.setText(null);
                holder.streetViewProgress.setVisibility(View.GONE);
                holder.streetViewImage.setVisibility(View.GONE);
                holder.weatherProgress.setVisibility(View.GONE);
                holder.weatherImage.setVisibility(View.GONE);
                holder.clickableView.setOnClickListener(new PoiAlongRouteClickListener(this, holder, activity));
                holder.backgroundView.setVisibility(View.VISIBLE);
            } else if (item.type == 3) {
                holder.backgroundView.setBackgroundResource(NO_FLAGS);
                holder.instructionText.setTextColor(this.textColor);
                holder.primaryText.setTextColor(this.textColor);
                holder.secondaryText.setTextColor(this.textColor);
                holder.distanceText.setTextColor(this.tertiaryTextColor);
                holder.remainingTimeText.setTextColor(this.tertiaryTextColor);
                holder.destinationText.setTextColor(this.tertiaryTextColor);
                IntentFactory.setTintedImage(this.onSurfaceColor, activity, R.drawable.vec_ic_terrain, holder.imageView);
                holder.laneAssistView.setVisibility(View.GONE);
                holder.primaryText.setText(R.string.route_details_toggle_elevation);
                holder.secondaryText.setVisibility(View.GONE);
                holder.distanceText.setVisibility(View.GONE);
                holder.remainingTimeText.setVisibility(View.GONE);
                holder.destinationText.setVisibility(View.GONE);
                holder.dividerView.setVisibility(View.VISIBLE);
                holder.viaNotesText.setVisibility(View.GONE);
                holder.viaNotesText.setText(null);
                holder.streetViewProgress.setVisibility(View.GONE);
                holder.streetViewImage.setVisibility(View.GONE);
                holder.weatherProgress.setVisibility(View.GONE);
                holder.weatherImage.setVisibility(View.GONE);
                holder.clickableView.setOnClickListener(new ElevationsClickListener(this, holder, activity));
                holder.backgroundView.setVisibility(View.VISIBLE);
            } else {
                final Placemark placemark = item.placemark;

                // The current navigation step gets the gradient and white text. Other rows of the
                // listed types stay visible, while rows of any other type are hidden whenever the
                // fragment is in alt mode.
                if (navigationState != null && navigationState.placemark != null && navigationState.placemark.equals(placemark)) {
                    holder.backgroundView.setBackgroundResource(R.drawable.nav_panel_gradient);
                    holder.instructionText.setTextColor(this.whiteColor);
                    holder.primaryText.setTextColor(this.whiteColor);
                    holder.secondaryText.setTextColor(this.whiteColor);
                    holder.distanceText.setTextColor(this.whiteColor);
                    holder.remainingTimeText.setTextColor(this.whiteColor);
                    holder.destinationText.setTextColor(this.whiteColor);
                    holder.backgroundView.setVisibility(View.VISIBLE);
                } else {
                    switch (placemark.type) {
                        case 9:
                        case 12:
                        case 90000: case 90001: case 90002: case 90003: case 90004: case 90005:
                        case 90006: case 90007: case 90008: case 90009: case 90010:
                        case 130000: case 130001: case 130002: case 130003:
                        case 130004: case 130005: case 130006: case 130007:
                        case 140000: case 140001: case 140002: case 140003:
                        case 140004: case 140005: case 140006: case 140007:
                            holder.backgroundView.setVisibility(View.VISIBLE);
                            break;
                        default:
                            holder.backgroundView.setVisibility(altMode ? View.GONE : View.VISIBLE);
                            break;
                    }
                    holder.backgroundView.setBackgroundResource(NO_FLAGS);
                    holder.instructionText.setTextColor(this.textColor);
                    holder.primaryText.setTextColor(this.textColor);
                    holder.secondaryText.setTextColor(this.textColor);
                    holder.distanceText.setTextColor(this.tertiaryTextColor);
                    holder.remainingTimeText.setTextColor(this.tertiaryTextColor);
                    holder.destinationText.setTextColor(this.tertiaryTextColor);
                }
                CharSequence primaryTextFinal;
                // The turn icon comes from the placemark first. The text that follows does not
                // change it.
                holder.imageView.setImageDrawable(MapUtils.getDefaultTurnDrawable(activity, placemark));
                // Type 12 rows with a teltaVex read its JSON extra. A favoriteId other than -1
                // starts a favorite lookup for this position, a display name replaces the built
                // instruction, and viaNotes are appended on a new line. Unreadable JSON or a
                // non-numeric id is ignored.
                if (placemark.type == 12 && placemark.teltaVex != null) {
                    CharSequence primaryText;
                    if (!TextUtils.isEmpty(placemark.teltaVex.extra)) {
                        try {
                            // When favoriteId is missing, optString returns the text -1, so
                            // parseLong yields -1 and no query starts.
                            long favoriteId = Long.parseLong(new JSONObject(placemark.teltaVex.extra).optString("favoriteId", "-1"));
                            if (favoriteId != -1L) {
                                // The result returns as a geoplaces broadcast with this position,
                                // and the receiver writes the note into secondaryText.
                                GeoPlacesJobIntentService.queryFavoriteAtPosition(activity, placemark.teltaVex, position);
                            }
                        } catch (JSONException | NumberFormatException ignored) {}
                    }
                    String name = placemark.teltaVex.getDisplayName();
                    if (name == null) {
                        primaryText = MapUtils.buildInstructionText(activity, placemark, twentyFourHour, SettingsPrefs.isShowBigHighwayShields(activity), boldSpan);
                    } else {
                        primaryText = MapUtils.highlightText(name, name, boldSpan);
                    }
                    if (!TextUtils.isEmpty(placemark.teltaVex.extra)) {
                        try {
                            String viaNotes = new JSONObject(placemark.teltaVex.extra).optString("viaNotes", null);
                            if (!TextUtils.isEmpty(viaNotes)) {
                                // Example: viaNotes Gate B gives a newline, then the 15-character
                                // token, a space and Gate B. start is 1, the icon covers positions
                                // 1 to 16, and the small italic style covers 16 to the end,
                                // including the space.
                                String text = String.format("\n%s %s", "!@PLACEHOLDER@!", viaNotes);
                                int start = TextUtils.indexOf(text, "!@PLACEHOLDER@!");
                                SpannableString sSPrimaryText = new SpannableString(text);
                                // the placeholder (15 chars) is drawn as the via note icon
                                sSPrimaryText.setSpan(smallSizeSpan, start + 15, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                sSPrimaryText.setSpan(italicSpan, start + 15, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                sSPrimaryText.setSpan(viaNoteIcon, start, start + 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                primaryText = TextUtils.concat(primaryText, sSPrimaryText);
                            }
                        } catch (JSONException ignored) {}
                    }
                    primaryTextFinal = primaryText;
                } else {
                    primaryTextFinal = MapUtils.buildInstructionText(activity, placemark, twentyFourHour, SettingsPrefs.isShowBigHighwayShields(activity), boldSpan);
                }
                // Type 501 rows get the error color over the whole instruction, applied after any
                // via note has been appended.
                if(placemark.type == 501) {
                    primaryTextFinal = MapUtils.highlightText(primaryTextFinal, primaryTextFinal, errorColorSpan);
                }
                holder.primaryText.setText(primaryTextFinal, TextView.BufferType.SPANNABLE);
                // Hidden on every bind; a favorite lookup result may show it again.
                holder.secondaryText.setVisibility(View.GONE);

                // Lane fields are 1-based and inclusive: lanes laneInfoStart through laneInfoEnd
                // out of laneInfoTotal. The message is the left form when the range starts at lane
                // 1, the right form when it ends at the last lane, and the center form otherwise.
                // A range covering every lane therefore counts as left.
                final int laneCount = placemark.laneInfoTotal;
                final String message;
                if (laneCount > 0) {
                    final int fromLane = placemark.laneInfoStart;
                    final int toLane = placemark.laneInfoEnd;
                    // Example: lanes 2 to 3 of 4 give laneDiff 2, which selects the plural form.
                    // That range touches neither edge, so the center message is used.
                    final int laneDiff = (toLane - fromLane) + 1;
                    if (fromLane == 1) {
                        message = RouteDetailsFragment.this.getResources().getQuantityString(R.plurals.route_instr_lane_assist_left, laneDiff, laneDiff);
                    } else if (toLane == laneCount) {
                        message = RouteDetailsFragment.this.getResources().getQuantityString(R.plurals.route_instr_lane_assist_right, laneDiff, laneDiff);
                    } else {
                        message = RouteDetailsFragment.this.getResources().getQuantityString(R.plurals.route_instr_lane_assist_center, laneDiff, laneDiff);
                    }
                    holder.instructionText.setText(message);
                    // More than six lanes cannot be drawn, so the lane view is hidden while the
                    // message stays.
                    if (laneCount <= holder.laneImages.length) {
                        final int from = fromLane - 1;
                        final int to = toLane - 1;
                        // Drawing follows the same left, right, middle order as the message, on
                        // 0-based slots. In the left case, slots 0 through to get the arrow chosen
                        // by placemark type, the rest up to laneCount get the continue-off arrow,
                        // and unused slots are hidden. Lanes 1 to 2 of 4 fill slots 0 and 1 with
                        // the chosen arrow and slots 2 and 3 with the off arrow, and hide slots 4
                        // and 5.
                        if (from == 0) {
                            /* Left Lane: Color On */
                            Drawable green = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_continue_off, this.laneArrowColor2, PorterDuff.Mode.MULTIPLY);
                            final Drawable main;
                            // The placemark type picks the highlighted arrow: one set of types
                            // gets the left arrow, another the slight-left arrow, and every other
                            // type the continue arrow.
                            switch (placemark.type) {
                                case 1:
                                case 24:
                                case 28:
                                case 100:
                                case 105:
                                case 240000:
                                    main = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_left_on, this.laneArrowColor, PorterDuff.Mode.MULTIPLY);
                                    break;
                                case 2:
                                case 5:
                                case 25:
                                case 29:
                                case 32:
                                case 37:
                                    main = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_slight_left_on, this.laneArrowColor, PorterDuff.Mode.MULTIPLY);
                                    break;
                                default:
                                    main = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_continue_on, this.laneArrowColor, PorterDuff.Mode.MULTIPLY);
                                    break;
                            }
                            int i = 0;
                            for(; i <= to; i++) {
                                holder.laneImages[i].setImageDrawable(main);
                                holder.laneImages[i].setVisibility(View.VISIBLE);
                            }
                            for(; i < laneCount; i++) {
                                holder.laneImages[i].setImageDrawable(green);
                                holder.laneImages[i].setVisibility(View.VISIBLE);
                            }
                            for(; i < holder.laneImages.length; i++) {
                                holder.laneImages[i].setVisibility(View.GONE);
                            }
                        } else if (to == laneCount - 1) {
                            /* Right Lane: Color On */
                            Drawable green = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_continue_off, this.laneArrowColor2, PorterDuff.Mode.MULTIPLY);
                            // Right case: slots before from get the continue-off arrow, and from
                            // through the last lane get the arrow chosen by type, so the highlight
                            // runs to the right edge. Lanes 3 to 4 of 4 give off arrows in slots 0
                            // and 1 and the chosen arrow in slots 2 and 3.
                            final Drawable main;
                            switch (placemark.type) {
                                case 3:
                                case 26:
                                case 30:
                                case 101:
                                case 104:
                                case 260000:
                                    main = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_right_on, this.laneArrowColor, PorterDuff.Mode.MULTIPLY);
                                    break;
                                case 4:
                                case 5:
                                case 27:
                                case 31:
                                case 33:
                                case 36:
                                    main = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_slight_right_on, this.laneArrowColor, PorterDuff.Mode.MULTIPLY);
                                    break;
                                default:
                                    main = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_continue_on, this.laneArrowColor, PorterDuff.Mode.MULTIPLY);
                                    break;
                            }
                            int i = 0;
                            for(; i < from; i++) {
                                holder.laneImages[i].setImageDrawable(green);
                                holder.laneImages[i].setVisibility(View.VISIBLE);
                            }
                            for(; i < laneCount; i++) {
                                holder.laneImages[i].setImageDrawable(main);
                                holder.laneImages[i].setVisibility(View.VISIBLE);
                            }
                            for(; i < holder.laneImages.length; i++) {
                                holder.laneImages[i].setVisibility(View.GONE);
                            }
                        } else {
                            /* Middle Lane: Color On */
                            Drawable green = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_slight_left_off, this.laneArrowColor2, PorterDuff.Mode.MULTIPLY);
                            // Middle case: slots before from get the slight-left off arrow, from
                            // through to the continue arrow, and the rest up to laneCount the
                            // slight-right off arrow. Lanes 2 to 3 of 4 give slot 0 slight-left,
                            // slots 1 and 2 continue, slot 3 slight-right, and hide slots 4 and 5.
                            Drawable main = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_continue_on, this.laneArrowColor, PorterDuff.Mode.MULTIPLY);
                            Drawable green2 = MapUtils.getTintedDrawableWithMode(activity, R.drawable.vec_lane_arrow_slight_right_off, this.laneArrowColor2, PorterDuff.Mode.MULTIPLY);
                            int i = 0;
                            for(; i < from; i++) {
                                holder.laneImages[i].setImageDrawable(green);
                                holder.laneImages[i].setVisibility(View.VISIBLE);
                            }
                            for(; i <= to; i++) {
                                holder.laneImages[i].setImageDrawable(main);
                                holder.laneImages[i].setVisibility(View.VISIBLE);
                            }
                            for(; i < laneCount; i++) {
                                holder.laneImages[i].setImageDrawable(green2);
                                holder.laneImages[i].setVisibility(View.VISIBLE);
                            }
                            for(; i < holder.laneImages.length; i++) {
                                holder.laneImages[i].setVisibility(View.GONE);
                            }
                        }
                        holder.laneAssistView.setVisibility(View.VISIBLE);
                    } else {
                        holder.laneAssistView.setVisibility(View.GONE);
                    }
                } else {
                    holder.laneAssistView.setVisibility(View.GONE);
                }
                // Each row keeps Street View state: null means not asked yet, so a spinner shows
                // and a 160 by 90 image is requested with code 256, and the receiver's answer sets
                // the state through updateStreetView. While the state stays null, every bind of
                // the row requests again. This checks the live setting rather than
                // streetViewAllowed.
                if (SettingsPrefs.isStreetViewEnabled(activity)) {
                    if(item.streetViewAvailable == null) {
                        holder.streetViewProgress.setVisibility(View.VISIBLE);
                        holder.streetViewImage.setVisibility(View.INVISIBLE);
                        holder.streetViewImage.setOnClickListener(null);
                        StreetViewJobIntentService.enqueuePlacemarkImage(activity, placemark, 160, 90, false, streetViewAllowed, 256L);
                    } else {
                        holder.streetViewProgress.setVisibility(View.INVISIBLE);
                        // An available row opens Street View on tap and shows its small picture,
                        // or a generic icon when it has none. An unavailable row shows the
                        // camera-off icon and ignores taps.
                        if(item.streetViewAvailable) {
                            holder.streetViewImage.setOnClickListener(new StreetViewClickListener2(this, item));
                            if(item.streetViewBitmap == null) {
                                IntentFactory.setTintedImage(this.onSurfaceColor, activity, R.drawable.vec_ic_streetview, holder.streetViewImage);
                            } else{
                                holder.streetViewImage.setImageBitmap(item.streetViewBitmap);
                            }
                        } else {
                            holder.streetViewImage.setOnClickListener(null);
                            IntentFactory.setTintedImage(this.onSurfaceColor, activity, R.drawable.vec_ic_camera_off, holder.streetViewImage);
                        }
                        holder.streetViewImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.streetViewProgress.setVisibility(View.GONE);
                    holder.streetViewImage.setVisibility(View.GONE);
                }
                // Uses the fragment's weatherEnabled field rather than a live settings call, so it
                // follows the value last read in onAttach or onResume.
                if(weatherEnabled) {
                    // When WeatherGovJobIntentService reports the row's bundle as stale, a spinner
                    // shows and a query is queued, and its result reaches updateWeather through
                    // the receiver. Otherwise the bundle's icon name is loaded by Picasso from a
                    // fixed weather image path, or the cloud-off icon is shown when the name is
                    // empty.
                    if (WeatherGovJobIntentService.isStale(item.weatherBundle)) {
                        holder.weatherProgress.setVisibility(View.VISIBLE);
                        holder.weatherImage.setVisibility(View.GONE);
                        WeatherGovJobIntentService.enqueuePlacemarkWeatherQuery(activity, placemark);
                    } else {
                        final String icon = item.weatherBundle.getString("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_weather_icon");
                        if (TextUtils.isEmpty(icon)) {
                            IntentFactory.setTintedImage(this.onSurfaceColor, activity, R.drawable.vec_ic_cloud_off, holder.weatherImage);
                        } else {
                            Picasso.get().load("https://forecast.weather.gov/newimages/medium/" + icon).into(holder.weatherImage, null);
                        }
                        holder.weatherProgress.setVisibility(View.INVISIBLE);
                        holder.weatherImage.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.weatherProgress.setVisibility(View.GONE);
                    holder.weatherImage.setVisibility(View.GONE);
                }
                // The line to the next via point, shown only when that distance is positive.
                if (placemark.distToNextVia > 0D) {
                    this.args2[0] = MapUtils.formatDistanceStyled(activity, placemark.distToNextVia, imperialUnits, true, boldSpan);
                    this.args2[1] = MapUtils.formatDuration(activity, placemark.timeToNextVia, false, boldSpan);
                    holder.distanceText.setText(TextUtils.replace(toNextViaFormat, this.placeholders, this.args2));
                    holder.distanceText.setVisibility(View.VISIBLE);
                } else {
                    holder.distanceText.setVisibility(View.GONE);
                    holder.distanceText.setText(null);
                }
                // Without navigation, the arrival line measures from the route start using the
                // origin totals. It is hidden for the first row, where the difference is 0, and
                // for any row whose difference is not positive.
                if (navigationState == null) {
                    final double dt = this.originLat - placemark.distToDest;
                    if (dt > 0) {
                        this.args2[0] = MapUtils.formatDistanceStyled(activity, dt, imperialUnits, true, boldSpan);
                        this.args2[1] = MapUtils.formatDuration(activity, this.originLng - placemark.timeToDest, false, boldSpan);
                        holder.remainingTimeText.setText(TextUtils.replace(fromStartFormat, this.placeholders, this.args2));
                        holder.remainingTimeText.setVisibility(View.VISIBLE);
                    } else {
                        holder.remainingTimeText.setVisibility(View.GONE);
                        holder.remainingTimeText.setText(null);
                    }
                } else {
                    // With navigation, the base is what remains from the current position: the
                    // navigation placemark's distance and time to destination plus the step's
                    // distance and time to the next placemark. Rows already passed give a
                    // difference of zero or less, and the line is hidden for them.
                    double totalDist = 0D;
                    double totalTime = 0D;
                    if(navigationState.placemark != null) {
                        totalDist = navigationState.placemark.distToDest;
                        totalTime = navigationState.placemark.timeToDest;
                    }
                    totalDist += navigationState.distToNext;
                    totalTime += navigationState.timeToNext;
                    // Example: a navigation placemark 50 from the destination, with 3 left to the
                    // next placemark, gives a base of 53, so a row 20 from the destination shows
                    // 33 ahead. Times of 40 plus 2 against the row's 15 give tt of 27.
                    final double dt = totalDist - placemark.distToDest;
                    final double tt = totalTime - placemark.timeToDest;
                    if (dt > 0 && tt > 0) {
                        this.args3[0] = MapUtils.formatDistanceStyled(activity, dt, imperialUnits, true, boldSpan);
                        this.args3[1] = MapUtils.formatDuration(activity, tt, false, boldSpan);

                        // tt is rounded and treated as minutes added to the current clock, so a tt
                        // of 27 gives an arrival of now plus 27 minutes.
                        final int mins = Long.valueOf(Math.round(tt)).intValue();

                        currentDate.setTime(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis((long) mins));

                        // The plain format follows the metricUnits field, while the styled one
                        // always passes false. Both formatted times go to highlightText with
                        // boldSpan.
                        final DateFormat dateFormat = MapUtils.getTimeFormat(activity, metricUnits);
                        final DateFormat dateFormatStyled = MapUtils.getTimeFormat(activity, false);
                        if(showTimeZone && !TextUtils.isEmpty(placemark.timeZoneId)) {
                            // The id is checked first because TimeZone.getTimeZone returns GMT for
                            // unknown ids. An unknown id is logged and the device zone is kept.
                            if (Arrays.asList(TimeZone.getAvailableIDs()).contains(placemark.timeZoneId)) {
                                final TimeZone timeZone = TimeZone.getTimeZone(placemark.timeZoneId);
                                dateFormat.setTimeZone(timeZone);
                                dateFormatStyled.setTimeZone(timeZone);
                            } else {
                                Log.w("STR", "Invalid Time Zone Id: " + placemark.timeZoneId);
                            }
                        }

                        this.args3[2] = MapUtils.highlightText(dateFormat.format(currentDate), dateFormatStyled.format(currentDate), boldSpan);
                        holder.remainingTimeText.setText(TextUtils.replace(fromPosFormat, this.placeholders3, this.args3));
                        holder.remainingTimeText.setVisibility(View.VISIBLE);
                    } else {
                        holder.remainingTimeText.setVisibility(View.GONE);
                        holder.remainingTimeText.setText(null);
                    }
                }
                // Shows the distance and time to the destination. A type 12 row with a positive
                // layoverMins in its JSON extra gets a layover-here line. A positive layoverTime
                // adds an arrival line timed at timeToDest plus layoverTime, so 120 plus 30 shows
                // 150. Both extra lines are appended after setText, in the layover color.
                if (placemark.distToDest > 0D) {
                    this.args2[0] = MapUtils.formatDistanceStyled(activity, placemark.distToDest, imperialUnits, true, boldSpan);
                    this.args2[1] = MapUtils.formatDuration(activity, placemark.timeToDest, false, boldSpan);
                    holder.destinationText.setText(TextUtils.replace(toDestinationFormat, this.placeholders, this.args2));
                    if(placemark.type == 12 && placemark.teltaVex != null && !TextUtils.isEmpty(placemark.teltaVex.extra)) {
                        int layoverMins;
                        try {
                            // A missing key gives 0. Unreadable JSON is printed and also treated
                            // as 0, so no layover line appears.
                            layoverMins = new JSONObject(placemark.teltaVex.extra).optInt("layoverMins", 0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            layoverMins = 0;
                        }
                        if(layoverMins > 0) {
                            CharSequence adjText;
                            this.args2[0] = MapUtils.formatDuration(activity, layoverMins, true, boldSpan);
                            holder.destinationText.append("\n");
                            adjText = TextUtils.replace(layoverHereFormat, this.placeholders, this.args2);
                            holder.destinationText.append(MapUtils.highlightText(adjText, adjText, this.layoverColorSpan));
                        }
                    }
                    if(placemark.layoverTime > 0) {
                        CharSequence adjText;
                        this.args2[0] = MapUtils.formatDuration(activity, placemark.timeToDest + placemark.layoverTime, false, boldSpan);
                        holder.destinationText.append("\n");
                        adjText = TextUtils.replace(this.toDestinationWithLayoverFormat, this.placeholders, this.args2);
                        holder.destinationText.append(MapUtils.highlightText(adjText, adjText, this.layoverColorSpan));
                    }
                    holder.destinationText.setVisibility(View.VISIBLE);
                } else {
                    holder.destinationText.setVisibility(View.GONE);
                    holder.destinationText.setText(null);
                }
                // The to-go line is hidden in alt mode. The divider always shows for the listed
                // types and when there is no distance to the next step. For other types it shows
                // in normal mode; in alt mode it shows only when this position equals the
                // navigation placemark's index.
                if (placemark.distToNext > 0D) {
                    this.args2[0] = MapUtils.formatDistanceStyled(activity, placemark.distToNext, imperialUnits, true, boldSpan);
                    this.args2[1] = MapUtils.formatDuration(activity, placemark.timeToNext, false, boldSpan);
                    holder.viaNotesText.setText(TextUtils.replace(toGoFormat, this.placeholders, this.args2));
                    holder.viaNotesText.setVisibility(altMode ? View.GONE : View.VISIBLE);
                    switch (placemark.type) {
                        case 9:
                        case 12:
                        case 90000: case 90001: case 90002: case 90003: case 90004: case 90005:
                        case 90006: case 90007: case 90008: case 90009: case 90010:
                        case 130000: case 130001: case 130002: case 130003:
                        case 130004: case 130005: case 130006: case 130007:
                        case 140000: case 140001: case 140002: case 140003:
                        case 140004: case 140005: case 140006: case 140007:
                            holder.dividerView.setVisibility(View.VISIBLE);
                            break;
                        default:
                            holder.dividerView.setVisibility(navigationState != null && navigationState.placemark != null && navigationState.placemark.index == position ? View.VISIBLE : altMode ? View.GONE : View.VISIBLE);
                            break;
                    }
                } else {
                    holder.dividerView.setVisibility(View.VISIBLE);
                    holder.viaNotesText.setVisibility(View.GONE);
                    holder.viaNotesText.setText(null);
                }
                // Tapping a placemark row goes to RouteStepClickListener with this adapter and
                // holder.
                holder.clickableView.setOnClickListener(new RouteStepClickListener(this, holder));
            }
        }

        @Override
        public int getItemCount() {
            return this.itemCount;
        }

        /**
         * One row's data: its type (NO_FLAGS for placemark rows, 1 to 3 for action rows), its
         * placemark or null, and the Street View and weather results that the update methods fill
         * in later.
         */
        public class RouteItem {
            public final int type;
            public final Placemark placemark;
            /**
             * Null until a Street View result arrives. It then becomes true when a position was
             * returned and false otherwise.
             */
            public Boolean streetViewAvailable;
            public TeltaVex teltaVex;
            public StreetViewJobIntentService.StreetViewPosition streetViewInfo;
            public Bitmap streetViewBitmap;
            public Bundle weatherBundle;

            public RouteItem(int type, Placemark placemark) {
                super();
                this.type = type;
                this.placemark = placemark;
                this.streetViewAvailable = null;
                this.teltaVex = null;
                this.streetViewInfo = null;
                this.streetViewBitmap = null;
                this.weatherBundle = null;
            }
        }

        /**
         * Finds the first row whose placemark equals orig; its index in items is its adapter
         * position. It stores the result on that item, sets availability by whether a position was
         * given, and then redraws the holder at that position, or calls notifyDataSetChanged when
         * no holder is laid out there. orig must not be null, which the receiver checks. When no
         * row matches, nothing changes.
         */
        public void updateStreetView(Context context, Placemark orig, TeltaVex teltaVex, StreetViewJobIntentService.StreetViewPosition streetViewPositisn, Bitmap smallBitmap) {
            try {
                int i = 0;
                RouteDetailsAdapter.RouteItem item = null;
                for (RouteDetailsAdapter.RouteItem routeItem : this.items) {
                    if (orig.equals(routeItem.placemark)) {
                        item = routeItem;
                        break;
                    }
                    i++;
                }
                if (item != null) {
                    item.teltaVex = teltaVex;
                    item.streetViewInfo = streetViewPositisn;
                    item.streetViewBitmap = smallBitmap;
                    // A position with a null bitmap still counts as available; the row then shows
                    // the generic Street View icon.
                    item.streetViewAvailable = streetViewPositisn != null;
                    if (recyclerView != null) {
                        RouteDetailsFragment.RouteDetailsViewHolder holder = (RouteDetailsFragment.RouteDetailsViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                        if (holder == null) {
                            notifyDataSetChanged();
                            return;
                        }
                        holder.streetViewProgress.setVisibility(View.INVISIBLE);
                        if (item.streetViewAvailable) {
                            // The listener checks the item again at tap time, so a later result
                            // that marks the row unavailable shows a message instead of opening
                            // Street View.
                            holder.streetViewImage.setOnClickListener(new RouteItemClickListener(item) {
                                @Override
                                public void onClick(View view) {
                                    if (Boolean.TRUE.equals(item.streetViewAvailable)) {
                                        openStreetView(RouteDetailsFragment.this, item.teltaVex, item.streetViewInfo);
                                    } else {
                                        Toast.makeText(view.getContext(), R.string.warning_street_view_unavailable, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });

                            if (item.streetViewBitmap == null) {
                                holder.streetViewImage.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_streetview, null));
                            } else {
                                holder.streetViewImage.setImageBitmap(item.streetViewBitmap);
                            }
                        } else {
                            holder.streetViewImage.setOnClickListener(null);
                            holder.streetViewImage.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_camera_off, null));
                        }
                        holder.streetViewImage.setVisibility(View.VISIBLE);
                    }
                }
            } catch (IndexOutOfBoundsException ignored) {
            }
        }

        /**
         * Uses the same lookup and redraw path as updateStreetView, but for weather. The bundle is
         * stored even when weather is off; in that case the row's weather views are just hidden,
         * and a later bind with weather on uses the stored bundle.
         */
        public void updateWeather(Context context, Placemark orig, Bundle bundle) {
            try {
                int i = 0;
                RouteDetailsAdapter.RouteItem item = null;
                for (RouteDetailsAdapter.RouteItem routeItem : this.items) {
                    if (orig.equals(routeItem.placemark)) {
                        item = routeItem;
                        break;
                    }
                    i++;
                }
                if (item != null) {
                    item.weatherBundle = bundle;
                    if (recyclerView != null) {
                        RouteDetailsFragment.RouteDetailsViewHolder holder = (RouteDetailsFragment.RouteDetailsViewHolder) recyclerView.findViewHolderForAdapterPosition(i);
                        if (holder == null) {
                            notifyDataSetChanged();
                            return;
                        }
                        if (weatherEnabled) {
                            final String icon2 = item.weatherBundle.getString("com.albetia.smartbusroute4.services.broadcast.weathergov_intent_service.extra.result_weather_icon");
                            if (TextUtils.isEmpty(icon2)) {
                                holder.weatherImage.setImageDrawable(MapUtils.getTintedDrawable(context, R.drawable.vec_ic_cloud_off, null));
                            } else {
                                Picasso.get().load("https://forecast.weather.gov/newimages/medium/" + icon2).into(holder.weatherImage, null);
                            }
                            holder.weatherProgress.setVisibility(View.INVISIBLE);
                            holder.weatherImage.setVisibility(View.VISIBLE);
                        } else {
                            holder.weatherProgress.setVisibility(View.GONE);
                            holder.weatherImage.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (IndexOutOfBoundsException ignored) {
            }
        }
    }

    /**
     * Callback type that onAttach requires the host to implement. It takes the clicked view and
     * its position.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
