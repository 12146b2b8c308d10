/*
 * Shows points of interest, or loads for one category, near a chosen search point and within a
 * chosen range. onCreate reads the category, chain and map center extras and picks the list
 * fragment. It also registers a local receiver for geocoder results. onPostCreate then starts a
 * search from the map center, the last known location or a saved typed text. For the map center
 * and own location, the fragment search starts at once and the reverse geocode only fills the
 * label. For typed text, the search waits for the geocoder result and uses its first place. While
 * a geocode is pending, the progress bar shows and the location and range views are disabled; the
 * receiver restores them. A selected item goes back to the caller as the activity result.
 */
package com.albetia.smarttruckroute4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.TrulosLoad;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;

import app.billing.ScrollingActivity;
import app.ui.CursorRecyclerFragment;
import app.ui.NearbyPoisFragment;
import app.ui.NearbyTrulosLoadsFragment;
import app.ui.SearchRangeClickListener;
import app.settings.SettingsPrefs;
import app.route.map.MapUtils;

import java.util.Locale;

/**
 * Acts as the click listener for the location and range views and as the selection listener for
 * both fragment kinds, so a pick from either list ends this activity.
 */
public class NearbyPoisActivity extends ScrollingActivity implements View.OnClickListener, NearbyPoisFragment.OnNearbyPoisListener,
        NearbyTrulosLoadsFragment.OnNearbyTrulosLoadsListener {

    public static final int DEFAULT_SELECTION = 0;

    /**
     * Created once and reused on every label update, where MapUtils.highlightText applies them to
     * the hint part of the label.
     */
    public final StyleSpan italicSpan = new StyleSpan(Typeface.ITALIC);
    /**
     * Draws the highlighted hint at 0.8 of the normal text size.
     */
    public final RelativeSizeSpan smallSizeSpan = new RelativeSizeSpan(.8f);

    /**
     * Null means no chain filter: a missing extra, the -1 default and an explicit -1 all leave it
     * null before it reaches searchAt.
     */
    public Integer chainId;
    /**
     * Holds the category extra, or 0 when the intent has none; it chooses the title, the default
     * range, the fragment kind and whether the legend menu item shows.
     */
    public int poiCategory;
    /**
     * Comes from the intent extra; when null, the options dialog is skipped and every search falls
     * back to the last location or to typed entry.
     */
    public LatLng mapCenter;
    /**
     * Read in onCreate and again in onResume; it decides both the unit label and the factor used
     * by toMeters.
     */
    public boolean useMetric;
    /**
     * One of the numeric entries of the search_ranges array, in kilometers or miles depending on
     * useMetric; it is saved and restored as "DISTANCE".
     */
    public int searchRange;
    // 209: map center, 210: my location, 211: entered location text
    public long requestCode;
    /**
     * The point last passed to the fragment; it stays null until a search starts, and the range
     * dialog does nothing while it is null.
     */
    public LatLng searchLocation;
    /**
     * The last text entered in the location dialog, kept so a typed search can be geocoded again
     * after recreation.
     */
    private String typedLocation;

    /**
     * Set in onCreate, either created or taken from the restored fragment, and cleared in onPause
     * when the activity is finishing.
     */
    public CursorRecyclerFragment poiFragment;

    public ProgressBar progressBar;

    public TextView locationText;
    public TextView rangeText;

    /**
     * The parameter is kilometers when useMetric is true and miles otherwise; it is scaled by 1000
     * or 1609.34. For example, 25 gives 25000 m metric or 40233.5 m in miles, narrowed to float.
     */
    public static float toMeters(boolean useMetric, int miles) {
        return Double.valueOf(miles * (useMetric ? 1000.0 : 1609.34)).floatValue();
    }

    /**
     * Formats the number with the separator pattern first, then puts it into the kilometers or
     * miles unit string.
     */
    public static String formatRange(Context context, boolean useMetric, int miles) {
        return context.getString(
                useMetric
                        ? R.string.label_unit_kilometers
                        : R.string.label_unit_miles,
                context.getString(R.string.format_number_integer_with_separator, miles)
        );
    }

    /**
     * Asks for a place name; OK with non-blank text starts a forward geocode tagged 211, and the
     * fragment search is run later by geocoderReceiver once a position comes back.
     */
    public final void showLocationEntryDialog() {
        final EditText input = new EditText(this);
        input.setHint(R.string.nearby_pois_enter_location_hint);
        input.setInputType(
                InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.nearby_pois_enter_location);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Trimming makes whitespace-only input count as empty, so OK then just closes the
                // dialog without a search.
                final String location = input.getText().toString().trim();
                if (!TextUtils.isEmpty(location)) {
                    NearbyPoisActivity.this.progressBar.setVisibility(View.VISIBLE);
                    NearbyPoisActivity.this.locationText.setEnabled(false);
                    NearbyPoisActivity.this.rangeText.setEnabled(false);
                    // The label is cleared here, and the typed text is kept so onSaveInstanceState
                    // saves it as "SEARCH" for code 211. The receiver later fills the label with
                    // the resolved place name.
                    NearbyPoisActivity.this.typedLocation = location;
                    NearbyPoisActivity.this.locationText.setText(null);
                    NearbyPoisActivity.this.requestCode = 211L;
                    // Asks for a single result, matching the receiver, which reads only the first
                    // place.
                    GeocoderJobIntentService.enqueueGetFromLocationName(NearbyPoisActivity.this,
                            location, 1, 211L,
                            false, false);
                }
                // Runs whether or not a search started, so the keyboard is hidden in both
                // outcomes.
                MapUtils.hideKeyboard(NearbyPoisActivity.this, input);
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                MapUtils.hideKeyboard(NearbyPoisActivity.this, input);
            }
        });

        // The text input is the dialog's custom view
        dialog.setView(input);

        final AlertDialog alert = dialog.create();
        // Outside touches don't dismiss the dialog, which leaves OK and Cancel, both of which hide
        // the keyboard.
        alert.setCanceledOnTouchOutside(false);
        alert.show();

        // The lookup happens after show(), when the dialog's views exist. If a message view is
        // found, its side padding becomes the input's margins; otherwise the input keeps its
        // default layout.
        View messageView = alert.findViewById(android.R.id.message);
        if (messageView != null) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );

            layoutParams.setMargins(
                    messageView.getPaddingLeft(),
                    0,
                    messageView.getPaddingRight(),
                    0
            );

            input.setLayoutParams(layoutParams);
        }
    }

    /**
     * With a map center, offers the choices of the location_centers array; without one, there is
     * nothing to choose, so it searches from the last location directly.
     */
    public final void showLocationOptions() {
        if (mapCenter != null) {
            final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.nearby_pois_search_location_select);
            dialog.setItems(R.array.location_centers, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The indexes must follow the order of the location_centers array: 0 map
                    // center, 1 own location, 2 typed entry.
                    switch (which) {
                        case 0:
                            searchFromMapCenter();
                            break;
                        case 1:
                            searchFromMyLocation();
                            break;
                        case 2:
                            showLocationEntryDialog();
                            break;
                    }
                }
            });
            dialog.setNegativeButton(android.R.string.cancel, null);
            dialog.show();
        } else {
            searchFromMyLocation();
        }
    }

    /**
     * Starts the list search at the map center right away and queues a reverse geocode only to
     * label it; requestCode is set first so the request carries 209.
     */
    public final void searchFromMapCenter() {
        if (mapCenter == null) {
            searchFromMyLocation();
        } else {
            progressBar.setVisibility(View.VISIBLE);
            locationText.setEnabled(false);
            locationText.setText(null);
            rangeText.setEnabled(false);
            requestCode = 209L;
            searchLocation = mapCenter;
            poiFragment.searchAt(poiCategory, chainId, searchLocation, toMeters(useMetric, searchRange));
            GeocoderJobIntentService.enqueueGetFromLocation(NearbyPoisActivity.this,
                    searchLocation.latitude, searchLocation.longitude, 1,
                    requestCode, false);
        }
    }

    /**
     * Fallback order: last location, then map center, then typed entry. It can't loop with
     * searchFromMapCenter, because that method calls back here only when mapCenter is null, which
     * is checked first.
     */
    public final void searchFromMyLocation() {
        Location lastLocation = Application.getLastLocation();
        if (lastLocation == null) {
            if (mapCenter == null) {
                showLocationEntryDialog();
            } else {
                searchFromMapCenter();
            }
        } else {
            progressBar.setVisibility(View.VISIBLE);
            locationText.setEnabled(false);
            locationText.setText(null);
            rangeText.setEnabled(false);
            requestCode = 210L;
            searchLocation = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            poiFragment.searchAt(poiCategory, chainId, searchLocation, toMeters(useMetric, searchRange));
            GeocoderJobIntentService.enqueueGetFromLocation(NearbyPoisActivity.this,
                    searchLocation.latitude, searchLocation.longitude, 1,
                    requestCode, false);
        }
    }

    /**
     * Returns the picked place, its amenities and the id under the SearchActivity extra keys, then
     * closes the screen.
     */
    @Override
    public void onPoiSelected(TeltaVex teltaVex, PoiAmenities amenities, int notificationId) {
        final Intent intent = new Intent();
        intent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT", teltaVex);
        intent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_AMENITIES_RESULT", amenities);
        intent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT", notificationId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.nearby_pois_location_search:
                showLocationOptions();
                break;
            case R.id.nearby_pois_location_search_range: {
                // The range listener is built around the current search point, so a click before
                // any search position exists is ignored.
                final LatLng center = searchLocation;
                if (center == null) {
                    return;
                }

                final String[] searchRanges = getResources().getStringArray(R.array.search_ranges);
                final String selectedRange = Integer.toString(searchRange);

                // Counts up to the entry equal to searchRange, so a match at the third entry stops
                // at 2; with no match the count ends equal to the array length.
                int currentRange = 0;
                for (int i = 0; i < searchRanges.length && !selectedRange.equals(searchRanges[i]); i++) {
                    currentRange++;
                }

                final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle(useMetric
                        ? R.string.nearby_pois_select_search_range_metric
                        : R.string.nearby_pois_select_search_range_us
                );

                // Single choice list of the search ranges
                final SearchRangeClickListener listener = new SearchRangeClickListener(this, center);
                // Pre-checks the current range; the choice is handled by SearchRangeClickListener.
                dialog.setSingleChoiceItems(R.array.search_ranges, currentRange, listener);
                dialog.setNegativeButton(android.R.string.cancel, null);
                dialog.show();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby_pois);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Default index into search_ranges when the intent has no category extra.
        int currentRange = 3;

        final Intent intent = getIntent();
        if (intent.hasExtra("com.albetia.smartbusroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY")) {
            // Assigns poiCategory and picks the title in one step; codes not listed here keep the
            // default title.
            switch (poiCategory = intent.getIntExtra("com.albetia.smartbusroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CATEGORY", -1)) {
                case 5540:
                    setTitle(R.string.explore_poi_gas_stations);
                    break;
                case 7897:
                    setTitle(R.string.explore_poi_rest_areas);
                    break;
                case 9522:
                    setTitle(R.string.explore_poi_truck_stops);
                    break;
                case 9710:
                    setTitle(R.string.explore_poi_weigh_stations);
                    break;
                case 9719:
                    setTitle(R.string.explore_poi_truck_dealerships);
                    break;
                case 9720:
                    setTitle(R.string.explore_poi_truck_parking);
                    break;
                case 424990:
                    setTitle(R.string.explore_poi_distribution_centers);
                    break;
                case 721211:
                    setTitle(R.string.explore_poi_rv_campgrounds);
                    break;
                case 10000001:
                    setTitle(R.string.explore_poi_mile_markers);
                    break;
                case 10000003:
                    setTitle(R.string.explore_poi_truck_washes);
                    break;
                case 10000004:
                    setTitle(R.string.explore_poi_trulos_loadboards);
                    break;
                case 10000005:
                    setTitle(R.string.explore_poi_speed_cameras);
                    break;
                case 10000007:
                    setTitle(R.string.explore_poi_verified_truck_lots);
                    break;
                case 10000009:
                    setTitle(R.string.explore_poi_red_light_cameras);
                    break;
                case 10000010:
                    setTitle(R.string.explore_poi_retail_outlets);
                    break;
            }

            // Index into the search ranges array
            switch (poiCategory) {
                case 7897:
                    currentRange = 2;
                    break;
                case 5540:
                case 10000001:
                    currentRange = 1;
                    break;
                default:
                    currentRange = 3;
                    break;
            }

            if (intent.hasExtra("com.albetia.smartbusroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CHAIN_ID")) {
                // Read only when a category extra is present; the -1 default marks a missing or
                // unset chain.
                chainId = intent.getIntExtra("com.albetia.smartbusroute4.NearbyPoisActivity.EXTRA_PARAM_POI_CHAIN_ID", -1);
                if (chainId == -1) {
                    chainId = null;
                }
            }
        }

        final FragmentManager fragMgr = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment, so it is reused
        // instead of adding a second one.
        Fragment frag = fragMgr.findFragmentById(R.id.nearby_fragment);
        if (frag == null) {
            // The code that sets the loadboards title gets the loads fragment; every other
            // category gets the POI fragment.
            if (poiCategory == 10000004) {
                poiFragment = new NearbyTrulosLoadsFragment();
            } else {
                poiFragment = new NearbyPoisFragment();
            }
            final FragmentTransaction transaction = fragMgr.beginTransaction();
            transaction.add(R.id.nearby_fragment, poiFragment);
            // commitNow adds the fragment synchronously, before onPostCreate starts a search on
            // it.
            transaction.commitNow();
        } else if (frag instanceof CursorRecyclerFragment) {
            poiFragment = (CursorRecyclerFragment) frag;
        } else {
            // Any other fragment at this id can't be searched, so startup stops here.
            throw new IllegalStateException("Wrong fragment");
        }

        final IntentFilter geocoderFilter = new IntentFilter(
                "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service");

        // Stays registered until onDestroy; every geocoder broadcast with this action reaches
        // geocoderReceiver.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(geocoderReceiver, geocoderFilter);

        progressBar = findViewById(R.id.nearby_pois_progress);
        locationText = findViewById(R.id.nearby_pois_location_search);
        Drawable drawableStart = MapUtils.getTintedDrawable(this,
                R.drawable.vec_ic_my_location, null);
        if (drawableStart != null) {
            // Tinted with the enable/disable selector, so the icon greys out together with the
            // view while a geocode is pending.
            locationText.setCompoundDrawablesWithIntrinsicBounds(
                    MapUtils.tintDrawable(this, drawableStart, R.color.selector_enable_disable),
                    null, null, null);
        }
        locationText.setOnClickListener(this);

        rangeText = findViewById(R.id.nearby_pois_location_search_range);
        Drawable drawableEnd = MapUtils.getTintedDrawable(this,
                R.drawable.vec_ic_arrow_drop_down, null);
        if (drawableEnd != null) {
            rangeText.setCompoundDrawablesWithIntrinsicBounds(
                    null, null, MapUtils.tintDrawable(this, drawableEnd, R.color.selector_enable_disable),
                    null);
        }
        rangeText.setOnClickListener(this);

        // Read before onPostCreate, which decides from it whether to search at the map center.
        if (intent.hasExtra("com.albetia.smartbusroute4.NearbyPoisActivity.EXTRA_PARAM_MAP_CENTER")) {
            mapCenter = intent.getParcelableExtra("com.albetia.smartbusroute4.NearbyPoisActivity.EXTRA_PARAM_MAP_CENTER");
        }

        // A saved range wins over the category default; otherwise the array string at the default
        // index is parsed to an int.
        if (savedInstanceState != null && savedInstanceState.containsKey("DISTANCE")) {
            searchRange = savedInstanceState.getInt("DISTANCE");
        } else {
            searchRange = Integer.parseInt(getResources().getStringArray(R.array.search_ranges)[currentRange]);
        }

        useMetric = SettingsPrefs.isUseMetric(this);
        // Shows the starting range; useMetric is read just above so the unit matches.
        rangeText.setText(formatRange(this, useMetric, searchRange));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_nearby_pois, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(geocoderReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_show_amenities_legend: {
                final AlertDialog.Builder dialoBuilder = new AlertDialog.Builder(this);
                dialoBuilder.setTitle(R.string.action_show_legend);
                dialoBuilder.setView(R.layout.content_amenities_legend);
                dialoBuilder.setPositiveButton(android.R.string.ok, null);
                dialoBuilder.show();
                break;
            }
            case R.id.action_search_location_select:
                showLocationOptions();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // When the activity is finishing, the fragment is removed and the field cleared; the
        // receiver's own finished check then drops late geocoder results.
        if (MapUtils.isActivityFinished(this) && poiFragment != null) {
            final FragmentManager fragMgr = getSupportFragmentManager();
            final FragmentTransaction transaction = fragMgr.beginTransaction();
            transaction.remove(poiFragment);
            transaction.commit();
            poiFragment = null;
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // This repeats the search mode that was saved. A typed search is geocoded again from its
        // saved typed text. Any other mode, including 209, goes back to the map center, or to my
        // location when there is no map center.
        if (savedInstanceState != null && savedInstanceState.containsKey("MODE")) {
            requestCode = savedInstanceState.getLong("MODE");
            if (requestCode == 210L) {
                searchFromMyLocation();
            } else if (requestCode == 211L &&
                    savedInstanceState.containsKey("SEARCH")) {
                // Same setup as the OK handler in showLocationEntryDialog, using the saved text
                // instead of new input.
                progressBar.setVisibility(View.VISIBLE);
                locationText.setEnabled(false);
                rangeText.setEnabled(false);
                locationText.setText(null);
                requestCode = 211L;
                typedLocation = savedInstanceState.getString("SEARCH");
                GeocoderJobIntentService.enqueueGetFromLocationName(NearbyPoisActivity.this,
                        typedLocation,
                        1, requestCode, false, false);
            } else {
                if (mapCenter != null) {
                    searchFromMapCenter();
                } else {
                    searchFromMyLocation();
                }
            }
        } else {
            if (mapCenter != null) {
                searchFromMapCenter();
            } else {
                searchFromMyLocation();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The legend is shown only for the category code that sets the truck stops title.
        if (poiCategory == 9522) {
            menu.findItem(R.id.action_show_amenities_legend)
                    .setVisible(true);
        } else {
            menu.findItem(R.id.action_show_amenities_legend)
                    .setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up a unit change made while the activity was in the background.
        useMetric = SettingsPrefs.isUseMetric(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // requestCode and searchRange are always saved; onPostCreate and onCreate read them back.
        outState.putInt("DISTANCE", searchRange);
        outState.putLong("MODE", requestCode);

        // The typed text is saved only for typed-entry searches, because only that mode needs it
        // to run the search again.
        if (requestCode == 211L &&
                typedLocation != null) {
            outState.putString("SEARCH", typedLocation);
        }
    }

    @Override
    public void onTrulosLoadSelected(TrulosLoad trulosLoad, int notificationId) {
        final Intent intent = new Intent();
        intent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TRULOS_LOAD_RESULT", trulosLoad);
        intent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT", notificationId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Turns each geocoder broadcast into the location label and, for typed entries, runs the
     * fragment search at the resolved place.
     */
    public final BroadcastReceiver geocoderReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Results that arrive after finishing are dropped, since the fragment may already be
            // removed.
            if (MapUtils.isActivityFinished(NearbyPoisActivity.this)) {
                return;
            }

            if ("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service"
                    .equals(intent.getAction())) {
                String resultString = null;
                TeltaVex place = null;

                // A missing count reads as -2, so places are read only for a positive count.
                final int resultsCount = intent.getIntExtra(
                        "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results_count", -2);
                if (resultsCount > 0) {
                    final Parcelable[] places = intent.getParcelableArrayExtra(
                            "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results");

                    if (places != null && places.length > 0) {
                        // Only the first place is used; it is labeled as locality and region, or
                        // as sub-locality and region, and either form needs a non-empty region.
                        place = (TeltaVex) places[0];
                        if (!TextUtils.isEmpty(place.locality) &&
                                !TextUtils.isEmpty(place.region)) {
                            resultString = getString(R.string.nearby_pois_format_region,
                                    place.locality, place.region);
                        } else if (!TextUtils.isEmpty(place.subLocality) &&
                                !TextUtils.isEmpty(place.region)) {
                            resultString = getString(R.string.nearby_pois_format_region,
                                    place.subLocality, place.region);
                        }
                    }
                }

                // Without a usable place name, the original coordinates are shown instead;
                // Integer.MAX_VALUE marks a coordinate extra that is absent.
                if (TextUtils.isEmpty(resultString)) {
                    final double oLat = intent.getDoubleExtra(
                            "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_latitude",
                            Integer.MAX_VALUE);

                    final double oLng = intent.getDoubleExtra(
                            "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_longitude",
                            Integer.MAX_VALUE);

                    if (oLat != Integer.MAX_VALUE && oLng != Integer.MAX_VALUE) {
                        resultString = new LatLon(oLat, oLng)
                                .toCompactString(Locale.getDefault());
                    }
                }

                if (TextUtils.isEmpty(resultString)) {
                    // In this case requestCode keeps its previous value, because the broadcast's
                    // code is not read.
                    locationText.setText(R.string.nearby_pois_search_location_none);
                } else {
                    // Overwrites the field with the code the geocode was queued with; a missing
                    // extra gives 0, which matches no branch below.
                    requestCode = intent.getLongExtra(
                            "com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_request_code",
                            0L);

                    if (requestCode == 209L) {
                        final String pickLocText = getString(R.string.nearby_pois_use_map_center_hint);
                        final String strText = getString(R.string.nearby_pois_format_region_hint,
                                resultString, pickLocText);
                        // The label is the place plus a hint naming its source, with the hint part
                        // in small italics.
                        locationText.setText(MapUtils.highlightText(strText, pickLocText, italicSpan, smallSizeSpan));
                    } else if (requestCode == 210L) {
                        final String pickLocText = getString(R.string.nearby_pois_use_my_location_hint);
                        final String strText = getString(R.string.nearby_pois_format_region_hint,
                                resultString, pickLocText);
                        locationText.setText(MapUtils.highlightText(strText, pickLocText, italicSpan, smallSizeSpan));
                    } else if (requestCode == 211L) {
                        // The typed search runs only when a place came back; a coordinate-only
                        // result labels nothing and starts no search.
                        if (place != null) {
                            locationText.setText(resultString);
                            // Also sets searchLocation, which the range dialog needs.
                            searchLocation = MapUtils.toLatLng(place.position);
                            poiFragment.searchAt(poiCategory, chainId, searchLocation,
                                    toMeters(useMetric, searchRange));
                        }
                    }
                }
                // Runs for every matching broadcast, failures included, so the views are never
                // left disabled.
                progressBar.setVisibility(View.GONE);
                locationText.setEnabled(true);
                rangeText.setEnabled(true);
            }
        }
    };
}
