/*
 * Lets the user find a place by typing or speaking a query, and hands the chosen place back to the
 * calling activity through setResult. Each text change is debounced: the TextWatcher posts a
 * SearchTask on the main-thread handler one second later. That task either opens a nearby-POI list
 * for a recognised "nearby <category>" phrase or enqueues a geocoder job. Geocoder and POI
 * services answer through local broadcasts handled by resultReceiver, which uses lastRequestTime
 * as the request code so only the newest search fills the list. Selections end in returnPlace,
 * onTeltaVexSelected, or a POI lookup whose broadcast finishes the activity.
 */
package com.albetia.smarttruckroute4;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.billing.ScrollingActivity;
import app.lookup.CheckBoxDialogHelper;
import app.ui.SearchResultAdapter;
import app.ui.VoiceFeaturePromptDismissListener;
import app.ui.VoiceSearchClickListener;
import app.route.map.Favorite;
import app.route.map.MapUtils;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.PoiAmenities;
import com.albetia.route_lib.model.TrulosLoad;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the favorites-row click listener and the listener interfaces of the history and POI
 * fragments, whose selections arrive in the on...Selected methods below.
 */
public class SearchActivity extends ScrollingActivity
        implements View.OnClickListener,
                   SearchHistoryFragment.OnHistoryItemClickListener,
                   SearchPoiFragment.OnSearchPoiItemClickListener
{
    /**
     * Distance handed to MapUtils.offsetLatLng in onCreate to place the two corners of
     * searchBounds diagonally away from the map center, one at heading 225 and one at heading 45.
     */
    public static final float searchRadius = (float) 2.1565156E6;
    public static final Pattern nearbyPattern;
    public static final Pattern truckStopPattern;
    public static final Pattern truckParkingPattern;
    public static final Pattern restAreaPattern;
    public static final Pattern gasStationPattern;
    public static final Pattern weighStationPattern;
    public static final Pattern catScalePattern;
    public static final Pattern retailOutletPattern;
    public static final Pattern walmartPattern;
    public static final Pattern pilotPattern;
    public static final Pattern flyingJPattern;
    public static final Pattern loveStopPattern;
    public static final Pattern ambestPattern;
    public static final Pattern travelCentersPattern;
    public static final Pattern petrolPattern;
    public static final Pattern roadRangerPattern;
    static {
        Pattern.compile("^((?:\\d+)(?:-\\d+)?)(?:\\s+.*)?$");
        Pattern.compile("^\\s*(?:walmart(?:.+)?)\\s+(?:#(\\d+)(?:.*))$", Pattern.CASE_INSENSITIVE);
        // Matches "nearby <anything>" and captures the rest as group 1. SearchTask.run trims and
        // lowercases that group, then tests it against the category patterns below in a fixed
        // order. Example: "Nearby Truck Stops" gives "truck stops", which truckStopPattern
        // accepts.
        nearbyPattern = Pattern.compile("^nearby\\s+(.+)$", Pattern.CASE_INSENSITIVE);
        // Category patterns are anchored at both ends and case-insensitive, so extra words defeat
        // a match: "truckstop" and "truck stops" match, while "cheap truck stops" does not.
        truckStopPattern = Pattern.compile("^truck\\s*stops?$", Pattern.CASE_INSENSITIVE);
        truckParkingPattern = Pattern.compile("^truck\\s*parking$", Pattern.CASE_INSENSITIVE);
        restAreaPattern = Pattern.compile("^rest\\s*area$", Pattern.CASE_INSENSITIVE);
        gasStationPattern = Pattern.compile("^gas\\s*station$", Pattern.CASE_INSENSITIVE);
        weighStationPattern = Pattern.compile("^weigh\\s*station$", Pattern.CASE_INSENSITIVE);
        catScalePattern = Pattern.compile("^cat\\s*scale$", Pattern.CASE_INSENSITIVE);
        retailOutletPattern = Pattern.compile("^retail\\s*outlet$", Pattern.CASE_INSENSITIVE);
        walmartPattern = Pattern.compile("^walmarts?$", Pattern.CASE_INSENSITIVE);
        // Brand patterns accept an optional possessive or plural and an optional trailing place
        // type, so "pilot", "pilot's" and "pilots travel center" all match.
        pilotPattern = Pattern.compile("^pilot(?:'s|s)?(?:\\s+(?:truck\\s*stops?|travel\\s*centers?))?$", Pattern.CASE_INSENSITIVE);
        flyingJPattern = Pattern.compile("^flying\\s+j(?:'s|s)?(?:\\s+(?:truck\\s*stops?|travel\\s*plazas?))?$", Pattern.CASE_INSENSITIVE);
        loveStopPattern = Pattern.compile("^love'?s(?:\\s+(?:truck|travel)\\s*stops?)?$", Pattern.CASE_INSENSITIVE);
        ambestPattern = Pattern.compile("^am\\s*best(?:'s|s)?(?:\\s+(?:truck\\s*stops?|travel\\s*centers?))?$", Pattern.CASE_INSENSITIVE);
        // Accepts "travel centers", optionally followed by "of america", or "ta"/"t a" with an
        // optional "'s" or "s". Each form may be followed by "truck stop" or "truck stops", so
        // "tas truck stops" matches.
        travelCentersPattern = Pattern.compile("^(?:(?:travel\\s*centers(?:\\s+of\\s+america)?)|(?:t\\s*a(?:'s|s)?))(?:\\s+truck\\s*stops?)?$", Pattern.CASE_INSENSITIVE);
        // The optional l lets both "petro" and "petrol" match, with the same optional suffixes as
        // the other brands, for example "petro stopping center".
        petrolPattern = Pattern.compile("^petrol?(?:'s|s)?(?:\\s+(?:truck\\s*stops?|stopping\\s*centers?))?$", Pattern.CASE_INSENSITIVE);
        roadRangerPattern = Pattern.compile("^road\\s*ranger(?:'s|s)?(?:\\s+truck\\s*stops?)?$", Pattern.CASE_INSENSITIVE);
    }

    /**
     * Bound to the main looper so that SearchTask.run executes on the UI thread and may touch
     * views and fragments directly.
     */
    public final Handler handler;
    public EditText searchInput;
    public MenuItem clearHistoryItem;
    public MenuItem speakOrClearItem;
    public SearchHistoryFragment historyFragment;
    public View resultsView;
    public View categoriesView;
    public RecyclerView resultsList;
    public SearchResultAdapter resultsAdapter;
    /**
     * Place checked against a reply for geocoder request code 4100. While it is null, such a reply
     * with exactly one result returns the geocoded place itself, and any other count leaves the
     * activity open.
     */
    public TeltaVex currentPlace;
    /**
     * Null when the starting intent lacks either coordinate; SearchTask then geocodes without
     * bounds.
     */
    public LatLngBounds searchBounds;
    public ProgressBar progressBar;
    /**
     * Read from the starting intent on every creation. It selects the bold hint and is passed to
     * the POI query when a history entry carries a POI id.
     */
    public boolean fromSearch;
    /**
     * Query text to restore. It is set to null once applied in onCreate or onCreateOptionsMenu, so
     * it is appended only once.
     */
    public String searchHint;
    public boolean speechAvailable;
    /**
     * elapsedRealtime of the newest geocoder request, which doubles as that request's code; it is
     * -1 while no reply is awaited.
     */
    public long lastRequestTime;
    /**
     * Delayed search still queued on handler; it is removed when a newer keystroke or onDestroy
     * supersedes it.
     */
    public SearchTask pendingSearch;

    public SearchActivity() {
        super();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * True when there is text to clear or no speech recognizer exists; in that case the toolbar
     * action clears instead of starting voice input. Example: with a recognizer present and an
     * empty field the result is false, so the mic is offered.
     */
    public final boolean isClearMode()
    {
        return !speechAvailable || searchInput.getText().length() > 0;
    }

    /**
     * Shows the progress bar and hides the speak/clear action while a request runs, and does the
     * reverse afterwards. Needs onCreateOptionsMenu to have assigned speakOrClearItem first.
     */
    public static void setSearchInProgress(SearchActivity activity, boolean searchInProgress)
    {
        activity.progressBar.setVisibility(searchInProgress ? View.VISIBLE : View.GONE);
        activity.speakOrClearItem.setVisible(!searchInProgress);
    }

    /**
     * A non-empty extra that parses as an int is treated as a POI id. The POI service is asked for
     * it and nothing is returned yet, because its broadcast later reaches onTeltaVexSelected. Any
     * other extra, such as joined attribution text, fails parseInt; the place is then recorded in
     * history and set as the RESULT_OK payload together with the favorite. This method never
     * finishes the activity; callers do that.
     */
    public final void returnPlace(TeltaVex place, Favorite favorite)
    {
        final Intent resultIntent;
        if (!TextUtils.isEmpty(place.extra)) {
            try {
                final String id = place.extra;
                Objects.requireNonNull(id);
                // Passes false where onHistoryItemSelected passes fromSearch.
                PoiJobIntentService.queryPoi(this, Integer.parseInt(id), false);
                return;
            } catch (NumberFormatException | NullPointerException ignored) {
            }
        }
        GeoPlacesJobIntentService.updateHistory(this, place, null);
        resultIntent = new Intent();
        // The favorite may be null, as it is on the autocomplete and geocoder paths.
        resultIntent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT", place);
        resultIntent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_FAVORITE_RESULT", favorite);
        setResult(RESULT_OK, resultIntent);
    }

    /**
     * Uses the untrimmed length, so even a lone space swaps the category panel for the results
     * panel.
     */
    public final void updateClearVisibility()
    {
        if (searchInput.getText().length() > 0) {
            categoriesView.setVisibility(View.GONE);
            resultsView.setVisibility(View.VISIBLE);
        } else {
            resultsView.setVisibility(View.GONE);
            categoriesView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The clear-history action is offered only in mic mode, that is, when the field is empty and
     * speech is available.
     */
    public final void updateSpeakOrClearState()
    {
        if (isClearMode()) {
            speakOrClearItem.setIcon(R.drawable.vec_ic_close);
            speakOrClearItem.setTitle(R.string.action_clear);
            clearHistoryItem.setVisible(false);
        } else {
            speakOrClearItem.setIcon(R.drawable.vec_ic_mic);
            speakOrClearItem.setTitle(R.string.action_speak);
            clearHistoryItem.setVisible(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request codes: 4097 is speech recognition, 4098 the favorites list, and 4099 a Places
        // Autocomplete result.
        switch (requestCode) {
        case 4097: {
            if (resultCode == RESULT_OK && intent != null) {
                // Only the first candidate is used. An empty list or blank text leaves the field
                // as it was.
                final ArrayList<String> resultList = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (resultList != null && resultList.size() > 0) {
                    final String text = resultList.get(0);
                    if (!TextUtils.isEmpty(text)) {
                        // Clearing first and then appending leaves the cursor after the spoken
                        // text. The watcher first sees an empty field, which resets the list, and
                        // then the new text, which schedules a search.
                        searchInput.setText(null);
                        searchInput.append(text);
                    }
                }
            }
            break;
        }
        case 4099: {
            if (resultCode == RESULT_OK && intent != null) {
                // Copies the Autocomplete place into a TeltaVex; fields the Place leaves null keep
                // the builder defaults.
                final Place place = Autocomplete.getPlaceFromIntent(intent);
                LatLng latLng = place.getLatLng();
                if (latLng != null) {
                    TeltaVex.Builder teltaVexBuilder = new TeltaVex.Builder();
                    teltaVexBuilder.setLatLon(latLng.latitude, latLng.longitude);
                    teltaVexBuilder.placeId = place.getId();
                    teltaVexBuilder.website = place.getWebsiteUri();
                    if (place.getName() != null) {
                        teltaVexBuilder.name = place.getName();
                    }
                    if (place.getAddress() != null) {
                        teltaVexBuilder.address = place.getAddress();
                    }
                    if (place.getPhoneNumber() != null) {
                        teltaVexBuilder.phone = place.getPhoneNumber();
                    }
                    // Attributions are joined with newlines into extra, so two entries "A" and "B"
                    // give "A\nB". returnPlace treats extra as a POI id only if the whole text
                    // parses as an int.
                    List<String> attribList = place.getAttributions();
                    if (attribList != null && attribList.size() > 0) {
                        final StringBuilder sb = new StringBuilder();
                        for (String attrib: attribList) {
                            if (sb.length() > 0) {
                                sb.append("\n");
                            }
                            sb.append(attrib);
                        }
                        teltaVexBuilder.extra = sb.toString();
                    }
                    // The viewport, when present, becomes the place bounds by converting each
                    // corner with MapUtils.toLatLon.
                    com.google.android.gms.maps.model.LatLngBounds bounds = place.getViewport();
                    if (bounds != null) {
                        teltaVexBuilder.bounds = new LatLonBounds(MapUtils.toLatLon(bounds.southwest), MapUtils.toLatLon(bounds.northeast));
                    }
                    returnPlace(teltaVexBuilder.build(), null);
                }
                // Finishes whenever an OK result with data arrives, even when the place had no
                // coordinates and no result was set.
                finish();
                break;
            }
            // Result code 2 carries an error Status, which is shown as a toast; a cancelled
            // autocomplete leaves this activity open.
            if (resultCode == 2) {
                final Status status = Autocomplete.getStatusFromIntent(intent);
                Toast.makeText(this, status.getStatusMessage(), Toast.LENGTH_SHORT).show();
            }
            break;
        }
        case 4098: {
            // The favorites screen answers with the same extras this activity returns. Routing
            // them through onHistoryItemSelected resolves favorites that carry a POI id before
            // finishing.
            if (resultCode == RESULT_OK && intent != null && intent.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT")) {
                final TeltaVex teltaVex = intent.getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT");
                if (teltaVex != null) {
                    final Favorite favorite = intent.getParcelableExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_FAVORITE_RESULT");
                    onHistoryItemSelected(teltaVex, favorite);
                }
            }
            break;
        }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first empties a non-empty field and keeps the activity open; only back on an empty
        // field leaves it.
        if (searchInput.getText().length() > 0) {
            MapUtils.hideKeyboard(this, searchInput);
            searchInput.setText(null);
        } else {
            MapUtils.hideKeyboard(this, searchInput);
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.search_favorites) {
            // Opened for result 4098, which is handled in onActivityResult.
            startActivityForResult(new Intent(this, FavoritesActivity.class), 4098);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        final Intent intent = getIntent();
        final Parcelable[] teltaVexResults;
        // A fresh start takes the hint and previous results from the intent. A recreation takes
        // them from the bundle written by onSaveInstanceState.
        if (savedInstanceState == null) {
            searchHint = intent.getStringExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_HINT");
            teltaVexResults = intent.getParcelableArrayExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULTS");
        } else {
            searchHint = savedInstanceState.getString("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_HINT");
            teltaVexResults = savedInstanceState.getParcelableArray("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULTS");
        }
        fromSearch = intent.getBooleanExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_FROM", false);
        LatLng center = null;
        // Both coordinates are required; the hasExtra checks mean the 0 defaults are never used.
        if (intent.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_LAT") && intent.hasExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_LON")) {
            center = new LatLng(intent.getDoubleExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_LAT", 0), intent.getDoubleExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_LON", 0));
            // Heading 225 gives the southwest corner and heading 45 the northeast corner, the
            // order the LatLngBounds constructor expects.
            searchBounds = new LatLngBounds(
                    MapUtils.offsetLatLng(center, 180.0f + 45.0f, searchRadius),
                    MapUtils.offsetLatLng(center, 45.0f, searchRadius));
        }
        speechAvailable = SpeechRecognizer.isRecognitionAvailable(this);
        final FragmentManager manager = getSupportFragmentManager();
        // The history fragment is kept for the clear-history count check. If the layout holds
        // another type there, historyFragment stays null.
        final Fragment historyF = manager.findFragmentById(R.id.fragment_search_history);
        if (historyF instanceof SearchHistoryFragment) {
            historyFragment = (SearchHistoryFragment)historyF;
        }
        // Without a center, the POI fragment's mapCenter is left unchanged.
        if (center != null) {
            final Fragment poi = manager.findFragmentById(R.id.fragment_search_poi);
            if (poi instanceof SearchPoiFragment) {
                final SearchPoiFragment poiFragment = (SearchPoiFragment)poi;
                poiFragment.mapCenter = center;
            }
        }
        final Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        searchInput = (EditText)toolbar.findViewById(R.id.search_address);
        // Both the search and favorite icons are tinted with the enable/disable selector. When the
        // drawable cannot be loaded, the view keeps its laid-out drawables.
        final Drawable drawable0 = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_search, null);
        if (drawable0 != null) {
            searchInput.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintDrawable(this, drawable0, R.color.selector_enable_disable), null, null, null);
        }
        // When fromSearch is set, the hint is the "from" string with its bold part highlighted by
        // a StyleSpan.
        if (fromSearch) {
            final String fullHint = getString(R.string.explore_type_address_here_from);
            final String bold = getString(R.string.explore_type_address_here_from_bold);
            searchInput.setHint(MapUtils.highlightText(fullHint, bold, new StyleSpan(Typeface.BOLD)));
        }
        progressBar = (ProgressBar)toolbar.findViewById(R.id.search_progress);
        final TextView favorites = (TextView)findViewById(R.id.search_favorites);
        favorites.setOnClickListener(this);
        final Drawable drawable1 = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_favorite, null);
        if (drawable1 != null) {
            favorites.setCompoundDrawablesWithIntrinsicBounds(MapUtils.tintDrawable(this, drawable1, R.color.selector_enable_disable), null, null, null);
        }
        resultsView = findViewById(R.id.search_results);
        categoriesView = findViewById(R.id.search_categories);
        resultsList = (RecyclerView)findViewById(R.id.search_results_list);
        resultsList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        resultsAdapter = new SearchResultAdapter(
                getString(R.string.explore_places),
                new SearchResultClickHandler(this) {
                    @Override
                    public void onItemClick(final int itemPosition) {
                    }
                },
                new SearchResultLongClickHandler(this) {
                    @Override
                    public boolean onItemLongClick(int itemPosition) {
                        return false;
                    }
                }
        );
        resultsList.setAdapter(resultsAdapter);
        // One receiver handles both geocoder and POI broadcasts. It is registered here, before any
        // search can be queued, and unregistered in onDestroy.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service");
        filter.addAction("com.albetia.smartbusroute4.services.broadcast.pois_intent_service");
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, filter);
        // Restored results are shown without a new search, because the text is appended before
        // onCreateOptionsMenu attaches searchTextWatcher. Clearing searchHint keeps that method
        // from appending the text again. Both results and a non-empty hint are needed here; with
        // the hint alone, it is replayed later as a live search.
        if (teltaVexResults != null && !TextUtils.isEmpty(searchHint)) {
            searchInput.setText(null);
            searchInput.append(searchHint);
            // Each element is cast to TeltaVex. This holds only while the saved array contains
            // TeltaVex objects, as written by onSaveInstanceState.
            final ArrayList<TeltaVex> list = new ArrayList<>(teltaVexResults.length);
            for (Parcelable teltaVex: teltaVexResults) {
                list.add((TeltaVex)teltaVex);
            }
            resultsAdapter.updateResults(list, searchHint);
            // The list is made visible explicitly because updateClearVisibility only toggles the
            // panels around it.
            resultsList.setVisibility(View.VISIBLE);
            updateClearVisibility();
            searchHint = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_search, menu);
        clearHistoryItem = menu.findItem(R.id.action_clear_history);
        speakOrClearItem = menu.findItem(R.id.action_speak_or_clear);
        // Runs after onCreate, so searchInput exists. This call also sets the initial speak or
        // clear icon.
        updateSpeakOrClearState();
        // A leftover hint is appended after the watcher is attached, so it triggers a normal
        // delayed search. setText(null) first drops any text the field already holds.
        if (TextUtils.isEmpty(searchHint)) {
            searchInput.addTextChangedListener(searchTextWatcher);
        } else {
            searchInput.setText(null);
            searchInput.addTextChangedListener(searchTextWatcher);
            searchInput.append(searchHint);
            searchHint = null;
        }
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (searchInput != null) {
            searchInput.removeTextChangedListener(searchTextWatcher);
        }
        // Cancels the queued search and resets lastRequestTime so that nothing runs or matches
        // after destruction; the receiver is unregistered last.
        if (pendingSearch != null) {
            handler.removeCallbacks(pendingSearch);
            pendingSearch = null;
        }
        lastRequestTime = -1;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_clear_history: {
                // A null history cursor counts as empty, which shows a toast instead of the
                // confirmation dialog.
                if ((historyFragment.cursor != null ? historyFragment.cursor.getCount() : 0) > 0) {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.explore_clear_history_ask_title)
                            .setMessage(R.string.explore_clear_history_ask_message)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Deletion is handed to the history service.
                                    GeoPlacesJobIntentService.deleteHistory(SearchActivity.this);
                                }
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .show();
                } else {
                    Toast.makeText(this, R.string.explore_clear_history_toast, Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.action_speak_or_clear: {
                // Uses the same test that chose the icon in updateSpeakOrClearState, so the action
                // does what its icon shows.
                if (isClearMode()) {
                    MapUtils.hideKeyboard(this, searchInput);
                    searchInput.setText(null);
                } else {
                    try {
                        final SharedPreferences prefs = MapUtils.getAppPreferences(this);
                        // -1 means the preference was never written. In that case an explanatory
                        // dialog is shown instead of starting recognition; its OK listener
                        // receives this activity, and its dismiss listener also gets the checkbox
                        // helper.
                        final int numLaunches = prefs.getInt("PREFS_WARN_NEW_VOICE_FEATURE", -1);
                        if (numLaunches == -1) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setMessage(MapUtils.highlightText("You can now search for nearby truck stops by simply saying:\n\n\u00A0\u00A0" + "\"NEARBY TRUCK STOPS\"", "\"NEARBY TRUCK STOPS\"", new StyleSpan(Typeface.BOLD_ITALIC)));
                            builder.setPositiveButton(android.R.string.ok, new VoiceSearchClickListener(this));
                            final AlertDialog dialog = builder.create();
                            final CheckBoxDialogHelper checkBoxHelper = new CheckBoxDialogHelper(dialog, null);
                            dialog.setOnDismissListener(new VoiceFeaturePromptDismissListener(this, checkBoxHelper));
                            checkBoxHelper.checkBox.setText(R.string.warning_do_not_show_again);
                            checkBoxHelper.dialog.show();
                        } else {
                            // Starts free-form recognition, answered as request 4097. A device
                            // without a recognizer activity throws ActivityNotFoundException,
                            // which is only logged.
                            startActivityForResult(
                                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                                            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM),
                                    4097);
                        }
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (searchInput != null) {
            // The trimmed query is saved only if non-empty, and the result array only if the
            // adapter has rows. onCreate restores the results only when both are present.
            final String query = searchInput.getText().toString().trim();
            if (query.length() > 0) {
                outState.putString("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_HINT", query);
            }
        }
        if (resultsAdapter != null) {
            final int count = resultsAdapter.getItemCount();
            if (count > 0) {
                final Parcelable[] results = new Parcelable[count];
                for (int i = 0; i < count; ++i) {
                    results[i] = resultsAdapter.getPlace(i);
                }
                outState.putParcelableArray("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULTS", results);
            }
        }
    }

    @Override
    public void onHistoryItemSelected(final TeltaVex place, final Favorite favorite)
    {
        // A null or empty extra means an ordinary place, which is returned before the activity
        // finishes. A numeric extra starts a POI lookup, and the activity stays open until the POI
        // broadcast arrives. A non-numeric extra such as "abc" throws NumberFormatException and is
        // returned like an ordinary place.
        if (TextUtils.isEmpty(place.extra)) {
            returnPlace(place, favorite);
            finish();
        } else {
            try {
                final String id = place.extra;
                Objects.requireNonNull(id);
                PoiJobIntentService.queryPoi(this, Integer.parseInt(id), fromSearch);
            } catch (NumberFormatException | NullPointerException ignored) {
                returnPlace(place, favorite);
                finish();
            }
        }
    }

    @Override
    public void onTrulosLoadSelected(final TrulosLoad trulosLoad, final int trulosResId)
    {
        // History records the load's origin place, while the result carries the whole load and the
        // resource id.
        GeoPlacesJobIntentService.updateHistory(this, trulosLoad.origin , null);
        final Intent resultIntent = new Intent();
        resultIntent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TRULOS_LOAD_RESULT", trulosLoad);
        resultIntent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT", trulosResId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onTeltaVexSelected(TeltaVex place, PoiAmenities amenities, int resid)
    {
        // Also reached from resultReceiver with a resolved POI; amenities is null when that
        // broadcast had none.
        GeoPlacesJobIntentService.updateHistory(this, place, null);
        final Intent resultIntent = new Intent();
        resultIntent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_TELTAVEX_RESULT", place);
        resultIntent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_AMENITIES_RESULT", amenities);
        resultIntent.putExtra("com.albetia.smartbusroute4.SearchActivity.EXTRA_SEARCH_RESID_RESULT", resid);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Row click listener of the result list; the row holder reaches this activity through it.
     */
    public abstract static class SearchResultClickHandler implements SearchResultAdapter.ItemClickListener
    {
        public final SearchActivity activity;

        public SearchResultClickHandler(SearchActivity activity)
        {
            this.activity = activity;
        }
    }

    /**
     * Row long-click listener of the result list; the row holder reaches this activity through it.
     */
    public abstract static class SearchResultLongClickHandler implements SearchResultAdapter.ItemLongClickListener
    {
        public final SearchActivity activity;

        public SearchResultLongClickHandler(SearchActivity activity)
        {
            this.activity = activity;
        }
    }

    /**
     * Attached in onCreateOptionsMenu. It keeps the toolbar and panels in step with the text and
     * schedules searches.
     */
    public final TextWatcher searchTextWatcher = new TextWatcher()
    {
        // Last trimmed text seen, so edits that only change surrounding spaces start no new
        // request: "ab" followed by "ab " trims to the same string.
        private String previousText;

        @Override
        public void afterTextChanged(Editable s)
        {
            // UI state is refreshed on every change, before deciding whether to search.
            updateSpeakOrClearState();
            updateClearVisibility();
            final String text = s.toString().trim();
            final int len = text.length();
            // A single trimmed character never searches, and neither does unchanged trimmed text.
            // Only an empty field resets the list and forgets the awaited request; a single
            // character leaves the previous results and progress state as they are.
            if (len <= 1 || text.equals(previousText)) {
                if (len == 0) {
                    setSearchInProgress(SearchActivity.this, false);
                    resultsList.setVisibility(View.GONE);
                    lastRequestTime = -1;
                    resultsAdapter.updateResults(null, null);
                }
            } else {
                // Each new text restarts the one-second wait: the old task is removed, and the new
                // one carries the current time as its request code. Example: "ab" at 5000 ms and
                // "abc" at 5400 ms leave only the task tagged 5400, which runs at about 6400 ms.
                setSearchInProgress(SearchActivity.this, true);
                lastRequestTime = SystemClock.elapsedRealtime();
                if (pendingSearch != null) {
                    handler.removeCallbacks(pendingSearch);
                }
                pendingSearch = new SearchTask(lastRequestTime, text, searchBounds);
                handler.postDelayed(pendingSearch, 1000);
            }
            previousText = text;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
    };

    // Delayed search: "nearby <category>" opens the POI list, anything else goes to the geocoder.
    public class SearchTask implements Runnable
    {
        /**
         * Equal to lastRequestTime when the task was posted. The geocoder echoes it back so that
         * resultReceiver can drop replies from superseded searches.
         */
        public final long requestCode;
        public final String query;
        /**
         * Snapshot of the activity's bounds at posting time; null means an unbounded search.
         */
        public final LatLngBounds searchBounds;

        public SearchTask(final long requestCode, final String query, final LatLngBounds searchBounds)
        {
            this.requestCode = requestCode;
            this.query = query;
            this.searchBounds = searchBounds;
        }
        @Override
        public void run()
        {
            // A task that fires after the activity has finished does nothing.
            if (MapUtils.isActivityFinished(SearchActivity.this)) {
                return;
            }
            final Matcher m = nearbyPattern.matcher(query);
            // Category patterns are tried in a fixed order, and the first match sets the category
            // and optional subcategory passed to the POI fragment. Example: "nearby Pilot Travel
            // Center" trims and lowercases to "pilot travel center", which pilotPattern matches,
            // giving category 9522 and subcategory 573.
            if (m.matches() && m.groupCount() > 0) {
                int poiCategory = 0;
                Integer poiSubCategory = null;
                final String part = m.group(1).trim().toLowerCase();
                final Matcher tsmatcher = truckStopPattern.matcher(part);
                if (tsmatcher.matches()) {
                    poiCategory = 9522;
                } else {
                    final Matcher tpmatcher = truckParkingPattern.matcher(part);
                    if (tpmatcher.matches()) {
                        poiCategory = 9720;
                    } else {
                        final Matcher ramatcher = restAreaPattern.matcher(part);
                        if (ramatcher.matches()) {
                            poiCategory = 7897;
                        } else {
                            final Matcher gsmatcher = gasStationPattern.matcher(part);
                            final boolean gsgood = gsmatcher.matches();
                            if (gsgood) {
                                poiCategory = 5540;
                            } else {
                                final Matcher wsmatcher = weighStationPattern.matcher(part);
                                if (wsmatcher.matches()) {
                                    poiCategory = 9710;
                                } else {
                                    final Matcher csmatcher = catScalePattern.matcher(part);
                                    if (csmatcher.matches()) {
                                        poiCategory = 10000002;
                                    } else {
                                        final Matcher romatcher = retailOutletPattern.matcher(part);
                                        if (romatcher.matches()) {
                                            poiCategory = 10000010;
                                        } else {
                                            // Walmart shares category 10000010 with retail outlets
                                            // and narrows it with subcategory 2704.
                                            final Matcher wmmatcher = walmartPattern.matcher(part);
                                            if (wmmatcher.matches()) {
                                                poiCategory = 10000010;
                                                poiSubCategory = 2704;
                                            } else {
                                                // Each brand below reuses category 9522, the one
                                                // truck stops get, and differs only by its
                                                // subcategory.
                                                final Matcher pimatcher = pilotPattern.matcher(part);
                                                if (pimatcher.matches()) {
                                                    poiCategory = 9522;
                                                    poiSubCategory = 573;
                                                } else {
                                                    final Matcher fjmatcher = flyingJPattern.matcher(part);
                                                    if (fjmatcher.matches()) {
                                                        poiCategory = 9522;
                                                        poiSubCategory = 138;
                                                    } else {
                                                        final Matcher lsmatcher = loveStopPattern.matcher(part);
                                                        if (lsmatcher.matches()) {
                                                            poiCategory = 9522;
                                                            poiSubCategory = 4798;
                                                        } else {
                                                            final Matcher ammatcher = ambestPattern.matcher(part);
                                                            if (ammatcher.matches()) {
                                                                poiCategory = 9522;
                                                                poiSubCategory = 9900000;
                                                            } else {
                                                                final Matcher tcmatcher = travelCentersPattern.matcher(part);
                                                                if (tcmatcher.matches()) {
                                                                    poiCategory = 9522;
                                                                    poiSubCategory = 5001;
                                                                } else {
                                                                    final Matcher ptmatcher = petrolPattern.matcher(part);
                                                                    if (ptmatcher.matches()) {
                                                                        poiCategory = 9522;
                                                                        poiSubCategory = 5002;
                                                                    } else {
                                                                        final Matcher rrmatcher = roadRangerPattern.matcher(part);
                                                                        if (rrmatcher.matches()) {
                                                                            poiCategory = 9522;
                                                                            poiSubCategory = 21;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // If no pattern matched or the POI fragment is absent, the full query, including
                // "nearby", goes to the geocoder below.
                if (poiCategory != 0) {
                    final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_search_poi);
                    if (fragment instanceof SearchPoiFragment) {
                        final SearchPoiFragment poiFragment = (SearchPoiFragment)fragment;
                        poiFragment.startNearbyPois(poiCategory, poiSubCategory);
                        // Clearing the field makes the watcher reset the list, the progress state
                        // and lastRequestTime, since no geocoder reply is expected for a POI
                        // search.
                        searchInput.setText(null);
                        return;
                    }
                }
            }
            // Asks for at most 10 results tagged with requestCode; with bounds, the two corners
            // are passed as separate coordinates.
            if (searchBounds == null) {
                GeocoderJobIntentService.enqueueGetFromLocationName(SearchActivity.this, query, 10, requestCode, false, false);
            } else {
                GeocoderJobIntentService.enqueueGetFromLocationNameWithBounds(
                        SearchActivity.this, query, 10,
                        searchBounds.southwest.latitude, searchBounds.southwest.longitude,
                        searchBounds.northeast.latitude, searchBounds.northeast.longitude,
                        requestCode, false, false);
            }
        }
    }

    public final BroadcastReceiver resultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent i)
        {
            // Broadcasts that arrive after the activity has finished are ignored.
            if (MapUtils.isActivityFinished(SearchActivity.this)) {
                return;
            }
            final String action = i.getAction();
            if ("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service".equals(action)) {
                // A reply without a request code reads as 0. Code 4100 marks the single-result
                // lookups this receiver enqueues to check currentPlace, and those are handled
                // regardless of lastRequestTime.
                final long requestCode = i.getLongExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_request_code", 0);
                if (4100L == requestCode) {
                    setSearchInProgress(SearchActivity.this, false);
                    final int resultsCount = i.getIntExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results_count", 0);
                    // With exactly one result, that result is compared with currentPlace, or
                    // returned as it is when there is no current place.
                    if (resultsCount == 1) {
                        final Parcelable[] points = i.getParcelableArrayExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results");
                        if (points != null) {
                            final TeltaVex place = (TeltaVex)points[0];
                            if (currentPlace == null) {
                                returnPlace(place, null);
                            } else {
                                // When the descriptions differ, the geocoded place is accepted
                                // only if one address is a prefix of the other or
                                // MapUtils.isPrefixMatch passes at threshold 70; otherwise it is
                                // rejected.
                                if (!currentPlace.getDescription(true).equals(place.getDescription(true))) {
                                    if ((place.address == null || currentPlace.address == null
                                            || (!place.address.startsWith(currentPlace.address) && !currentPlace.address.startsWith(place.address)))
                                            && !MapUtils.isPrefixMatch(place.address, currentPlace.address, true, 70.0f)) {
                                        // When the extra is absent it reads as true, so the
                                        // current place is returned unchanged and the activity
                                        // finishes. When it is false, one more lookup by
                                        // currentPlace's address is made with both flags set, and
                                        // the activity stays open for that 4100 reply.
                                        if (i.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", true)) {
                                            returnPlace(currentPlace, null);
                                            finish();
                                        } else {
                                            setSearchInProgress(SearchActivity.this, true);
                                            GeocoderJobIntentService.enqueueGetFromLocationName(SearchActivity.this, currentPlace.address, 1, 4100L, true, true);
                                        }
                                        return;
                                    }
                                }
                                // Distance in metres between the current and geocoded positions,
                                // written into the first array slot.
                                final float[] distanceResults = new float[1];
                                Location.distanceBetween(currentPlace.position.latitude, currentPlace.position.longitude, place.position.latitude, place.position.longitude, distanceResults);
                                // Within about half a mile, or with no position of its own: keep the current place, take the new location
                                if (distanceResults[0] < 805.0f || !currentPlace.placeInfo.fromRemoteSource) {
                                    // Keeps every field of currentPlace except its position, which
                                    // comes from the geocoder. Example: points 300 m apart take
                                    // this branch, while points 2 km apart with a remote source go
                                    // to the else branch.
                                    final TeltaVex.Builder builder = new TeltaVex.Builder(currentPlace);
                                    builder.position = place.position;
                                    returnPlace(builder.build(), null);
                                } else {
                                    // Follows the same retry rule as above: a reply that is not
                                    // http-only leads to a second lookup by address instead of a
                                    // return.
                                    if (!i.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_use_http_only", true)) {
                                        setSearchInProgress(SearchActivity.this, true);
                                        GeocoderJobIntentService.enqueueGetFromLocationName(SearchActivity.this, currentPlace.address, 1, 4100L, true, true);
                                        return;
                                    }
                                    returnPlace(currentPlace, null);
                                }
                            }
                        }
                    } else {
                        // With zero or several results and no current place, the activity stays
                        // open; otherwise the current place is returned as it is.
                        if (currentPlace == null) {
                            return;
                        }
                        returnPlace(currentPlace, null);
                    }
                    // Every path of a 4100 reply that does not retry or return early ends here.
                    finish();
                } else if (requestCode == lastRequestTime) {

                    setSearchInProgress(SearchActivity.this, false);
                    lastRequestTime = -1;
                    // The count doubles as a status: -1 is a geocoder error, 0 means nothing
                    // found, and a positive value means a result list. The default of -2 when
                    // absent, and any other negative value, fall through to the route-pair branch.
                    int errorCode = i.getIntExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results_count", -2);
                    if (errorCode == -1) {
                        Toast.makeText(SearchActivity.this, getString(R.string.error_geocoder_exception), Toast.LENGTH_SHORT).show();
                    } else if (errorCode == 0) {
                        final String results = i.getStringExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name");
                        // A bounded search with no hits is sent again without bounds under a fresh
                        // request code, so that reply is the one accepted.
                        if (i.hasExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_lower_left_latitude") && !TextUtils.isEmpty(results)) {
                            lastRequestTime = SystemClock.elapsedRealtime();
                            GeocoderJobIntentService.enqueueGetFromLocationName(SearchActivity.this, results, 10, lastRequestTime, false, false);
                        } else {
                            // Otherwise a single placeholder row is shown: its positions are empty
                            // LatLon values, its name is the business-search suggestion, and its
                            // extra holds the original query text.
                            final ArrayList<TeltaVex> list = new ArrayList<>(1);
                            final LatLon empty = new LatLon();
                            final TeltaVex.Builder builder = new TeltaVex.Builder();
                            builder.navLatLon = empty;
                            builder.position = empty;
                            builder.routingPosition = empty;
                            builder.name = getString(R.string.explore_suggest_search_for_business);
                            builder.extra = results;
                            list.add(builder.build());
                            resultsAdapter.updateResults(list, results);
                            resultsList.setVisibility(View.VISIBLE);
                        }
                    } else if (errorCode > 0) {
                        final String results = i.getStringExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name");
                        final Parcelable[] points = i.getParcelableArrayExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results");
                        if (points != null) {
                            final ArrayList<TeltaVex> list = new ArrayList<>(points.length);
                            // Each point is cast to TeltaVex and passed to the adapter along with
                            // the original query.
                            for (Parcelable point: points) {
                                list.add((TeltaVex)point);
                            }
                            resultsAdapter.updateResults(list, results);
                            resultsList.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // The last branch expects a route query answered as two nested intents,
                        // one for each end; without both, an unknown-error toast is shown.
                        if (!i.hasExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results_from")
                                || !i.hasExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results_to")) {
                            Toast.makeText(SearchActivity.this, R.string.error_geocoder_unknown, Toast.LENGTH_SHORT).show();
                        } else {
                            final Intent fromIntent = i.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results_from");
                            final Intent toIntent = i.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results_to");
                            if (fromIntent != null && toIntent != null) {
                                final Parcelable[] points0 = fromIntent.getParcelableArrayExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results");
                                final Parcelable[] points1 = toIntent.getParcelableArrayExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_results");
                                if (points0 != null && points1 != null) {
                                    final String loc0 = fromIntent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name");
                                    final String loc1 = toIntent.getStringExtra("com.albetia.smartbusroute4.services.broadcast.geocoder_intent_service.extra_result_orig_location_name");
                                    // Every "from" result is paired with every "to" result, in
                                    // from-major order, so 2 and 3 results give 6 pairs.
                                    final ArrayList<Pair<TeltaVex, TeltaVex>> list = new ArrayList<>(points0.length * points1.length);
                                    for (Parcelable point0: points0) {
                                        for (Parcelable point1 : points1) {
                                            list.add(new Pair<>((TeltaVex)point0, (TeltaVex)point1));
                                        }
                                    }
                                    // The adapter is switched to pair mode by setting its fields
                                    // directly, hence the explicit notifyDataSetChanged. Query
                                    // words are split on single spaces after trimming.
                                    final SearchResultAdapter adapter = resultsAdapter;
                                    adapter.places = null;
                                    adapter.routePairs = list;
                                    if (loc0 != null) {
                                        adapter.queryWords = loc0.trim().split(" ");
                                    } else {
                                        adapter.queryWords = null;
                                    }
                                    if (loc1 != null) {
                                        adapter.routeQueryWords = loc1.trim().split(" ");
                                    } else {
                                        adapter.routeQueryWords = null;
                                    }
                                    adapter.notifyDataSetChanged();
                                    resultsList.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }
                }
            } else if ("com.albetia.smartbusroute4.services.broadcast.pois_intent_service".equals(action)) {
                // Only replies carrying a POI id are handled. A null place shows a failure toast
                // unless poiid_server equals 2. A resolved place is returned with its amenities
                // and resource id, and the activity finishes.
                if (i.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_poiid")) {
                    final int poiIDserver = i.getIntExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_poiid_server", -1);
                    final TeltaVex place = i.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_teltavex");
                    if (place == null) {
                        if (poiIDserver != 2) {
                            Toast.makeText(SearchActivity.this, R.string.warning_poi_info_fail, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        final PoiAmenities amenities = i.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_amenities");
                        final int resId = i.getIntExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_resid", 0);
                        onTeltaVexSelected(place, amenities, resId);
                        finish();
                    }
                }
            }
        }
    };
}
