/*
 * Places POI markers on a Google map from PoiJobIntentService's static cachedPois list when that
 * service announces results by local broadcast, and asks the service for POIs in the visible
 * bounds at the current zoom. onMapReady keeps the map and registers the receiver, and 2500 ms
 * later a PoiReadyTask sets poisReady and runs refreshPois; refreshes before that do nothing.
 * onResume, unimplemented and a corridor broadcast trigger later refreshes; the first two go
 * through a 200 ms debounce on handler5. Marker size depends on the zoom and on compactMode, which
 * is read in onAttach and onResume. Markers stay in poiStore until they are pruned by radius,
 * hidden by category or cleared.
 */
package app.map.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import app.billing.RoutePoint;
import app.route.map.MapItem;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import app.settings.SettingsPrefs;

import java.util.Collections;
import java.util.List;

/**
 * Overlay POIs on the map
 * <p>Observes intents broadcasts from the {@link PoiJobIntentService} when new POIs become available</p>
 */
public class PoisFragment extends FavoritesMapFragment {
    /** The map the POIs are drawn on */
    public GoogleMap map3;

    /** Schedules the delayed POI refresh */
    public final Handler handler5 = new Handler(Looper.getMainLooper());

    /** Update POIs if the timeout has expired */
    public final Runnable updatePoisTask = new Runnable() {
        // Runs on the main looper through handler5, so refreshPois runs on the UI thread.
        @Override
        public void run() {
            refreshPois(PoisFragment.this);
        }
    };

    /** Receive and process intent broadcasts from the POI service */
    public final BroadcastReceiver poisReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final FragmentActivity activity = getActivity();

            // Broadcasts that arrive after the activity finishes, or after onDestroyView sets map3
            // to null, are ignored.
            if (MapUtils.isActivityFinished(activity) || map3 == null) {
                return;
            }

            final String action = intent.getAction();

            if (action == null) {
                return;
            }

            switch (action) {
                case "com.albetia.smartbusroute4.services.broadcast.pois_intent_service":
                    // Result broadcasts are recognised by the orig_zoom extra, and a missing count
                    // reads as 0; other broadcasts may hide categories or request a refresh.
                    if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_orig_zoom")) {
                        final int count = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_count", 0);

                        // With no camera position nothing happens, and lastZoom2 keeps its old
                        // value.
                        if (map3.getCameraPosition() != null) {
                            final float zoom = map3.getCameraPosition().zoom;
                            final SharedPreferences preferences = MapUtils.getAppPreferences(context);
                            final boolean poiEnabled = preferences.getBoolean("PREFS_MAP_OPTIONS_POIS", true);

                            // POIs show only when the preference is on, which is its default, and
                            // the zoom is at least 6.7; otherwise every stored marker is cleared,
                            // e.g. after zooming out to 6.5.
                            if (poiEnabled && zoom >= 6.7f) {
                                // With no new POIs, only markers beyond the reported radius are
                                // pruned.
                                if (count == 0) {
                                    final double radius = intent.getDoubleExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_orig_zoom", 0D);

                                    poiStore.removeBeyondRadius(radius);
                                } else {
                                    int size = 48;

                                    boolean rezooming = false;

                                    // A rezoom is a change that crosses zoom 12 in either
                                    // direction since the last processed broadcast: 11.5 to 12.3
                                    // counts, 12.3 to 14 does not. No rezoom is detected while
                                    // lastZoom2 is still null.
                                    if (lastZoom2 != null && lastZoom2 != zoom) {
                                        if (lastZoom2 < 12f && zoom >= 12f
                                                || lastZoom2 >= 12f && zoom < 12f) {
                                            rezooming = true;
                                        }
                                    }

                                    // Icon size is 48, or 32 when compactMode is on and the zoom
                                    // is below 12; e.g. compact at zoom 11 gives 32, and compact
                                    // at zoom 13 gives 48.
                                    if (zoom < 12f && compactMode) {
                                        size = 32;
                                    }

                                    // Existing markers get new icons at the new size only on a
                                    // rezoom, built from each item's stored index and groupId;
                                    // otherwise they keep the size they were created with.
                                    if (rezooming) {
                                        for (final MapItem item : poiStore.values()) {
                                            item.marker.setIcon(MapUtils.getMarkerDescriptor(activity, item.index, size, size, item.groupId));
                                        }
                                    }

                                    final double radius = intent.getDoubleExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_orig_zoom", 0D);
                                    final List<RoutePoint> routes = Collections.unmodifiableList(PoiJobIntentService.cachedPois);

                                    for (final RoutePoint route : routes) {
                                        // Routes that find already matches in the store are
                                        // skipped, so repeated broadcasts do not add a duplicate
                                        // marker for the same POI.
                                        MapItem marker = poiStore.find(route);

                                        if (marker == null) {
                                            float zIndex = 1f;
                                            float anchorY = 0.5f;

                                            // Rank sets the draw order, with higher zIndex drawn
                                            // above lower and unlisted ranks at 1. Rank 10000001
                                            // draws lowest, at 0, and is anchored at the icon's
                                            // bottom edge, so the icon sits above its point
                                            // instead of centred on it.
                                            switch (route.rank) {
                                                case 5540:
                                                    zIndex = 15f;
                                                    break;
                                                case 9522:
                                                    zIndex = 20f;
                                                    break;
                                                case 9710:
                                                    zIndex = 19f;
                                                    break;
                                                case 424990:
                                                case 10000010:
                                                    zIndex = 18f;
                                                    break;
                                                case 9720:
                                                    zIndex = 16f;
                                                    break;
                                                case 721211:
                                                    zIndex = 21f;
                                                    break;
                                                case 10000002:
                                                case 10000003:
                                                    zIndex = 17f;
                                                    break;
                                                case 10000001:
                                                    zIndex = 0f;
                                                    anchorY = 1f;
                                                    break;
                                                case 7897:
                                                case 10000005:
                                                case 10000009:
                                                    zIndex = 14f;
                                                    break;
                                                case 10000007:
                                                    zIndex = 16.5f;
                                                    break;
                                            }

                                            int imageResId = R.drawable.vec_poi;
                                            // The generic POI drawable is kept when getPoiIconRes
                                            // returns -1 for this type and rank.
                                            final int category = MapUtils.getPoiIconRes(route.type, route.rank);

                                            if (category != -1) {
                                                imageResId = category;
                                            }

                                            // New marker icons are built with a null group, unlike
                                            // the rezoom branch, which passes each item's groupId.
                                            marker = new MapItem(map3.addMarker(new MarkerOptions()
                                                    .position(route.position)
                                                    .draggable(false)
                                                    .alpha(0.9f)
                                                    .anchor(0.5f, anchorY)
                                                    .flat(false)
                                                    .icon(MapUtils.getMarkerDescriptor(activity, imageResId, size, size, null))
                                                    .zIndex(zIndex)
                                                    .visible(true)),
                                                    imageResId, null, route);
                                            // Stored under the marker's own id.
                                            poiStore.put(marker.marker.getId(), marker);
                                        }
                                    }

                                    // Pruning runs after the new markers are added, using the
                                    // radius sent with the broadcast.
                                    poiStore.removeBeyondRadius(radius);
                                }
                            } else {
                                poiStore.clear();
                            }

                            // Recorded after every processed result, including when POIs are
                            // cleared, so the next rezoom check compares against it.
                            lastZoom2 = zoom;
                        }
                    } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_category_hide")) {
                        // Missing extras read as -1, and both values are passed on to
                        // removeMatching.
                        final int category = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_category_hide", -1);
                        final int categories = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_category_chain_hide", -1);

                        poiStore.removeMatching(category, categories);
                    } else if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.result_corridor")) {
                        // A corridor broadcast refreshes at once and bypasses the 200 ms debounce.
                        refreshPois(PoisFragment.this);
                    }
                    break;
            }
        }
    };

    /**
     * compactMode mirrors SettingsPrefs.isSmallPoiIcons and is rechecked in onResume; poisReady
     * gates refreshPois; lastZoom2 holds the zoom of the last processed result broadcast and is
     * null until the first one.
     */
    public boolean compactMode;
    public boolean poisReady = false;
    public Float lastZoom2;

    /** Stores the POIs overlaid on the map */
    public final MapItemRegistry poiStore = new MapItemRegistry();

    /**
     * Requests the POIs within the visible bounds at the current zoom
     *
     * @param frag the fragment to refresh
     */
    public static void refreshPois(final PoisFragment frag) {
        final FragmentActivity activity = frag.getActivity();

        // Does nothing until the map is set, PoiReadyTask has run and the activity is still alive.
        if (MapUtils.isActivityFinished(activity) || frag.map3 == null || !frag.poisReady) {
            return;
        }

        try {
            final LatLngBounds bounds = frag.getVisibleBounds();

            // No bounds means no query; the camera zoom is passed as the third argument, named
            // radius.
            if (bounds != null) {
                final LatLonBounds latLonBounds = MapUtils.toLatLonBounds(bounds);
                final double radius = frag.map3.getCameraPosition().zoom;
                final Context context = frag.getContext();

                // No query is sent without a context.
                if (context != null) {
                    PoiJobIntentService.queryInBounds(context, latLonBounds, radius);
                }
            }
        } catch (RuntimeRemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Debounces a POI refresh 200 ms ahead before handing on to the superclass.
     */
    @Override
    public void unimplemented() {
        handler5.removeCallbacks(updatePoisTask);
        handler5.postDelayed(updatePoisTask, 200L);

        super.unimplemented();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Reads the icon setting on attach, giving onResume a value to compare against.
        compactMode = SettingsPrefs.isSmallPoiIcons(context);
    }

    @Override
    public void onDestroyView() {
        // poisReady is cleared and pending refreshes are removed first; the PoiReadyTask on its
        // own Handler still runs later, but its refreshPois call returns early because map3 is
        // null.
        poisReady = false;

        handler5.removeCallbacks(updatePoisTask);

        poiStore.clear();

        if (map3 != null) {
            map3 = null;
        }

        final Context context = getContext();

        if (context != null) {
            // Pairs with the registration in onMapReady.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(poisReceiver);
        }

        super.onDestroyView();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        map3 = googleMap;

        // Without a context neither the receiver nor the ready task is set up, so poisReady stays
        // false.
        if (getContext() != null) {
            final IntentFilter poisFilter = new IntentFilter("com.albetia.smartbusroute4.services.broadcast.pois_intent_service");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(poisReceiver, poisFilter);

            final Handler handler = new Handler(Looper.getMainLooper());
            // Uses a fresh Handler, so handler5.removeCallbacks never cancels this 2500 ms task.
            handler.postDelayed(new PoiReadyTask(this), 2500L);
        }

        super.onMapReady(googleMap);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pending refreshes are dropped while paused; onResume schedules a new one.
        handler5.removeCallbacks(updatePoisTask);
    }

    @Override
    public void onResume() {
        super.onResume();

        final Context context = getContext();

        // If the icon setting changed while the fragment was away, every marker is cleared, so the
        // next result broadcast recreates them at the new size.
        if (context != null && compactMode != SettingsPrefs.isSmallPoiIcons(context)) {
            compactMode = SettingsPrefs.isSmallPoiIcons(getContext());

            poiStore.clear();
        }

        schedulePoisUpdate();
    }

    /** Resets the timeout handler for POI update check */
    public void schedulePoisUpdate() {
        // Removing before posting collapses a burst of calls into one refreshPois, 200 ms after
        // the last call.
        handler5.removeCallbacks(updatePoisTask);
        handler5.postDelayed(updatePoisTask, 200L);
    }
}
