/*
 * Shows load-board pickup points as map markers, on top of the traffic-point and POI layers that
 * this fragment extends. refreshLoads asks TrulosJobIntentService for loads inside the visible
 * bounds, and loadReceiver handles each local broadcast by which extra it carries. A zoom result
 * syncs markers2 from the service's cached list and groups markers that share a position. A bounds
 * result fits the camera, a load-ids result opens a picker dialog, and a visibility result can
 * clear the layer. onMapReady must set googleMap2 and register the receiver first, because until
 * then both the refresh and the receiver return early.
 */
package app.map.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.Application;
import com.albetia.smarttruckroute4.services.TrulosJobIntentService;

import app.billing.MapLoadedListener;
import app.billing.RoutePoint;
import app.route.map.MapItem;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import app.settings.PoiSettingsFragment;
import app.settings.SettingsPrefs;
import app.settings.TrulosPrefsFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LoadPickupFragment extends TrafficPointsFragment {

    /**
     * Set in onMapReady and nulled in onDestroyView. The receiver and refreshLoads both do nothing
     * while it is null.
     */
    public GoogleMap googleMap2;
    /**
     * Bound to the main looper, so the refresh runs on the UI thread, where the map may be
     * touched.
     */
    public final Handler handler7 = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending refresh before a new one
     * is posted. Bursts of camera moves or resumes therefore cause one query.
     */
    public final Runnable refreshRunnable3 = this::refreshLoads;

    /**
     * Equipment-type filter last read in onResume. A change clears the markers so that results
     * from the old filter do not stay on the map.
     */
    public String lastFilter;
    /**
     * Zoom at the last handled zoom result. It is null before the first one, so the first result
     * never counts as a size change.
     */
    public Float previousZoom2;

    /**
     * Runs on the main thread, because LocalBroadcastManager delivers there. That lets it add,
     * change and hide markers directly.
     */
    public final BroadcastReceiver loadReceiver = new Host() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentActivity activity = getActivity();
            // Broadcasts can arrive after the view is gone or before the map is ready, so both
            // cases are dropped here.
            if(MapUtils.isActivityFinished(activity) || googleMap2 == null) {
                return;
            }

            String action = intent.getAction();
            if(action == null) {
                return;
            }

            if("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service".equals(action)) {
                // The extras are tested in this order and only the first match is handled, so an
                // intent carrying several of them is treated as a zoom result.
                if(intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_orig_zoom")) {
                    int totalResults = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_count", 0);
                    float zoom = googleMap2.getCameraPosition().zoom;

                    SharedPreferences prefs = MapUtils.getAppPreferences(context);
                    // Markers show only while the POI option is on (on by default) and zoom is at
                    // least 6.7. For example, zooming out to 6.5 falls to the else branch, which
                    // clears the whole layer.
                    if(prefs.getBoolean("PREFS_MAP_OPTIONS_POIS", true) && !(zoom < 6.7f)) {

                        // An empty result still prunes the registry, using the zoom the query was
                        // issued at.
                        if(totalResults == 0) {
                            double oldZoom = intent.getDoubleExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_orig_zoom", 0);
                            markers2.removeBeyondRadius(oldZoom);

                        } else {
                            double oldZoom = intent.getDoubleExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_orig_zoom", 0);

                            boolean hasSizeChanged = false;
                            int iconSize = 0;
                            if(previousZoom2 != null && previousZoom2 != zoom) {
                                // True only when the zoom crosses 12 in either direction. For
                                // example, 11.5 to 12.3 is true, but 12.3 to 14 is false.
                                if((previousZoom2 < 12f && zoom >= 12f) || (previousZoom2 >= 12f && zoom < 12f)) {
                                    hasSizeChanged = true;
                                }
                            }
                            // Icons are 48 px at zoom 12 or above, or whenever tablet2 is false.
                            // Only tablet2 true below 12 gives 32 px, so zoom 10 gives 32 and zoom
                            // 13 gives 48.
                            if(zoom >= 12f || !tablet2) {
                                iconSize = 48;
                            } else if(tablet2) {
                                iconSize = 32;
                            }

                            // Each existing marker is redrawn with its own stored drawable and
                            // group, so cluster icons keep their look at the new size.
                            if(hasSizeChanged) {
                                // Resize existing marker icons when the zoom crosses the size threshold
                                for(MapItem item : markers2.values()) {
                                    final int size = iconSize;
                                    item.marker.setIcon(MapUtils.getMarkerDescriptor(activity, item.index, size, size, item.groupId));
                                }
                            }

                            List<RoutePoint> loadboards;
                            // The cache is copied while holding the service's lock, so this loop
                            // works on a snapshot that later writes by the service cannot change.
                            synchronized(TrulosJobIntentService.loadsLock) {
                                loadboards = Collections.unmodifiableList(TrulosJobIntentService.cachedLoads == null ? new ArrayList<RoutePoint>() : new ArrayList<>(TrulosJobIntentService.cachedLoads));
                            }
                            for(RoutePoint rp : loadboards) {
                                final int size = iconSize;

                                // Points already in the registry are skipped, so repeated results
                                // never add duplicate markers and existing markers keep their
                                // current icon.
                                MapItem item = markers2.find(rp);
                                if(item == null) {
                                    // New marker
                                    Marker m = googleMap2.addMarker(new MarkerOptions()
                                            .position(rp.position)
                                            .draggable(false)
                                            .alpha(0.9f)
                                            .anchor(0.5f, 0.5f)
                                            .flat(false)
                                            .icon(MapUtils.getMarkerDescriptor(activity, R.drawable.poi_load_pickup, size, size, null))
                                            .zIndex(18.0f)
                                            .visible(true));
                                    // Keyed by the marker's id. The MapItem keeps the drawable id,
                                    // so later resizing can redraw the same icon.
                                    markers2.put(m.getId(), new MapItem(m, R.drawable.poi_load_pickup, null, rp));
                                }
                            }

                            // Pruning happens after new markers are added, so points from this
                            // result are subject to it too.
                            markers2.removeBeyondRadius(oldZoom);

                            // Group markers that share the same position
                            MapItemRegistry registry = markers2;
                            // The position groups are rebuilt from scratch on every result, so a
                            // group never holds markers that were removed earlier.
                            registry.listsByKey.clear();
                            for(MapItem item : registry.values()) {
                                Marker marker = item.marker;
                                if(marker != null) {
                                    LatLng position = marker.getPosition();
                                    // The key joins the exact latitude and longitude. Points that
                                    // differ even slightly form separate groups, and only
                                    // identical coordinates are merged.
                                    String key = position.latitude + "|" + position.longitude;
                                    if(registry.listsByKey.containsKey(key)) {
                                        List<MapItem> cluster = registry.listsByKey.get(key);
                                        if(cluster != null) {
                                            cluster.add(item);
                                        }
                                        continue;
                                    }
                                    ArrayList<MapItem> cluster = new ArrayList<>(1);
                                    cluster.add(item);
                                    registry.listsByKey.put(key, cluster);
                                }
                            }

                            // Only the first item of each group shows an icon. Size 1 keeps the
                            // item's own drawable, sizes 2 to 5 use the matching x2 to x5
                            // drawable, and 6 or more use x5plus.
                            for(List<MapItem> l : registry.listsByKey.values()) {
                                int clusterSize = l.size();
                                MapItem firstItem = l.get(0);
                                if(firstItem.marker != null) {
                                    // Made visible again because an item hidden in an earlier
                                    // grouping may now be the first of its group.
                                    firstItem.marker.setVisible(true);
                                    switch(clusterSize) {
                                        case 1: firstItem.marker.setIcon(MapUtils.getMarkerDescriptor(activity, firstItem.index, iconSize, iconSize, null)); break;
                                        case 2: firstItem.marker.setIcon(MapUtils.getMarkerDescriptor(activity, R.drawable.poi_load_pickup_x2, iconSize, iconSize, null)); break;
                                        case 3: firstItem.marker.setIcon(MapUtils.getMarkerDescriptor(activity, R.drawable.poi_load_pickup_x3, iconSize, iconSize, null)); break;
                                        case 4: firstItem.marker.setIcon(MapUtils.getMarkerDescriptor(activity, R.drawable.poi_load_pickup_x4, iconSize, iconSize, null)); break;
                                        case 5: firstItem.marker.setIcon(MapUtils.getMarkerDescriptor(activity, R.drawable.poi_load_pickup_x5, iconSize, iconSize, null)); break;
                                        default: firstItem.marker.setIcon(MapUtils.getMarkerDescriptor(activity, R.drawable.poi_load_pickup_x5plus, iconSize, iconSize, null));
                                    }
                                    // Walks down to index 1, so the first item stays visible. For
                                    // example, three loads at one spot show one x3 marker and hide
                                    // the other two.
                                    for(int i=clusterSize-1; i>0; i--) {
                                        l.get(i).marker.setVisible(false);
                                    }
                                }
                            }
                        }
                    } else {
                        // Remove markers if POIs are hidden or not in the right zoom range
                        markers2.clear();
                    }

                    // Recorded even when the layer was cleared, so the next result compares
                    // against the zoom actually seen last.
                    previousZoom2 = zoom;
                } else if(intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_bounds")) {
                    // Skipped while tracking is enabled, so results do not move the camera at that
                    // time.
                    if(!Application.isTrackingEnabled()) {
                        int totalResults = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_count", 0);
                        if(totalResults > 0) {
                            LatLonBounds latlngBounds = intent.getParcelableExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_bounds");
                            if(latlngBounds != null) {
                                // Zoom map camera to show all results
                                googleMap2.stopAnimation();
                                // Any running animation is stopped first. The padding is 48 dp
                                // converted to pixels, so a display density of 2.0 gives 96 px
                                // around the results.
                                googleMap2.animateCamera(CameraUpdateFactory.newLatLngBounds(MapUtils.toLatLngBounds(latlngBounds), Math.round(48f * MapUtils.getDisplayDensity(activity))));
                            }
                        }
                    }
                } else if(intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_load_ids")) {
                    List<Bundle> loadBundles;
                    // The bundle cache is snapshotted under its own lock, separate from the one
                    // guarding the point cache.
                    synchronized(TrulosJobIntentService.bundlesLock) {
                        loadBundles = Collections.unmodifiableList(
                                TrulosJobIntentService.cachedLoadBundles == null ? new ArrayList<Bundle>() : new ArrayList<>(TrulosJobIntentService.cachedLoadBundles));
                    }
                    // A mutable copy is handed to the adapter, and its size sets the dialog title.
                    ArrayList<Bundle> markerLoads = new ArrayList<>(loadBundles);
                    ArrayAdapter<Bundle> adapter = new ArrayAdapter<Bundle>(context, R.layout.adapter_cluster_list, markerLoads) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            View view;
                            Context context = parent.getContext();

                            // Rows are reused when the list hands back a convertView, and inflated
                            // only the first time.
                            if(convertView == null) {
                                LayoutInflater inflater = LayoutInflater.from(context);
                                view = inflater.inflate(R.layout.adapter_cluster_list, parent, false);
                            } else {
                                view = convertView;
                            }

                            Bundle item = getItem(position);
                            if(item != null) {
                                TextView textView = view.findViewById(R.id.cluster_text);

                                // Fields are read from the bundle by key and passed to the format
                                // string in this order, with the timestamp formatted as a locale
                                // date.
                                long postedTimestamp = item.getLong("_data24");
                                String clientPhone = item.getString("_data14");
                                String pickupLocation = item.getString("_data4");
                                String dropLocation = item.getString("_data4b");
                                String weightAndUnit = item.getString("_data300");
                                String companyName = item.getString("_data304");

                                String text = getString(R.string.infocard_trulos_select_load_info,
                                        DateFormat.getDateInstance().format(new Date(postedTimestamp)),
                                        clientPhone, pickupLocation, dropLocation, weightAndUnit, companyName);
                                textView.setText(text);

                                View v = view.findViewById(R.id.cluster_divider);
                                v.setVisibility(position != getCount()-1 ? View.GONE : View.VISIBLE);
                            }
                            return view;
                        }
                    };

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    // The title shows how many loads are offered, for example 3 for three bundles.
                    String title = getString(R.string.infocard_trulos_select_load_title, markerLoads.size());
                    builder.setTitle(title);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    // Here `this` is the receiver, so the listener reaches the fragment through
                    // Host's field, together with the adapter that backs the rows.
                    builder.setAdapter(adapter, new ItemSelectListener(this, adapter));
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else if(intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_update_visibility")) {
                    int updateVisibility = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.result_update_visibility", 0);
                    // Any value other than 1, including a missing extra that reads as 0, removes
                    // every load marker.
                    if(updateVisibility != 1) {
                        markers2.clear();
                    }
                }
            }
        }
    };

    /**
     * Holds the small-icon setting read in onAttach and compared again in onResume.
     */
    public boolean tablet2;
    /**
     * refreshLoads returns early unless this flag is true. onDestroyView resets it to false.
     */
    public boolean active3 = false;
    /**
     * Registry of load markers, shared by the receiver, the lifecycle methods and the grouping
     * step.
     */
    public final MapItemRegistry markers2 = new MapItemRegistry();

    /**
     * Receiver of load board results; the load picker it opens reaches this fragment through it.
     */
    public abstract class Host extends BroadcastReceiver {
        /**
         * Captured when the receiver is built, so code given only the receiver can still reach
         * this fragment.
         */
        public final LoadPickupFragment fragment = LoadPickupFragment.this;
    }

    /**
     * Converts the visible map area to the library's bounds type and enqueues an asynchronous
     * query with the current zoom. The answer arrives later through loadReceiver.
     */
    public final void refreshLoads() {
        FragmentActivity activity = getActivity();
        // Requires a live activity, a ready map and the active flag. Any missing one means no
        // query.
        if(MapUtils.isActivityFinished(activity) || googleMap2 == null || !active3) {
            return;
        }

        // Get the LatLng bounds of visible area.
        try {
            LatLngBounds latlngBounds = getVisibleBounds();
            if (latlngBounds != null) {
                LatLonBounds llBounds = MapUtils.toLatLonBounds(latlngBounds);
                double currentZoom = googleMap2.getCameraPosition().zoom;
                // The query is sent only when isPoiEnabled returns true for this id.
                if(PoiSettingsFragment.isPoiEnabled(activity, 10_000_004, null)) {
                    // Schedule an async query job
                    boolean filterSet = !"all".equals(lastFilter);
                    // A filter of "all" becomes null, and so does a null lastFilter, because the
                    // ternary then passes lastFilter itself.
                    TrulosJobIntentService.queryLoadboardsInBounds(activity, llBounds, currentZoom, filterSet ? lastFilter : null);
                }
            }

        } catch(RuntimeRemoteException e) {
            // A failure talking to the map service only skips this refresh. The next scheduled
            // refresh tries again.
            e.printStackTrace();
        }
    }

    /**
     * Debounces four refresh tasks by removing each one and posting it again 200 ms later, so only
     * the last call in a burst runs them. When the map exists it also forwards the camera position
     * to the listener.
     */
    @Override
    public void unimplemented() {
        handler7.removeCallbacks(refreshRunnable3);
        handler7.postDelayed(refreshRunnable3, 200);

        handler6.removeCallbacks(refreshRunnable2);
        handler6.postDelayed(refreshRunnable2, 200);

        handler5.removeCallbacks(updatePoisTask);
        handler5.postDelayed(updatePoisTask, 200);

        handler4.removeCallbacks(refreshRunnable);
        handler4.postDelayed(refreshRunnable, 200);

        if(map != null) {
            CameraPosition position = map.getCameraPosition();

            // While the user is moving the map, the idle task keeps getting pushed back 250 ms, so
            // it fires only once movement stops.
            if(userMoving) {
                // Restart the idle timer while the map is moving
                handler.removeCallbacks(idleRunnable);
                handler.postDelayed(idleRunnable, 250);
            }
            listener.onCameraChange(position);
        }
    }

    /**
     * The icon-size flag is read once on attach. onResume later detects changes to it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        tablet2 = SettingsPrefs.isSmallPoiIcons(context);
    }

    /**
     * Stops the pending refresh and clears the markers before dropping the map reference. It then
     * unregisters the receiver so that late broadcasts no longer arrive.
     */
    @Override
    public void onDestroyView() {
        active3 = false;
        handler7.removeCallbacks(refreshRunnable3);
        markers2.clear();
        if(googleMap2 != null) googleMap2 = null;
        Context context = getContext();
        if(context != null) LocalBroadcastManager.getInstance(context).unregisterReceiver(loadReceiver);
        super.onDestroyView();
    }

    /**
     * Hands the same map to each layer in turn, registers each layer's receiver for its own
     * service action, and starts each layer 2.5 seconds later.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap2 = map;

        Context context = getContext();
        if(context != null) {
            // Only this service's action is accepted, so other layers' broadcasts never reach
            // loadReceiver.
            IntentFilter localFilter = new IntentFilter("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service");
            LocalBroadcastManager.getInstance(context).registerReceiver(loadReceiver, localFilter);
            // Started after a delay so that the first query runs once the map has settled.
            new Handler(Looper.getMainLooper()).postDelayed(new ReloadRunnable(LoadPickupFragment.this), 2_500);
        }

        // Pass map reference to TrafficPointsFragment
        googleMap = map;

        // The context is read again before each layer, because getContext can become null between
        // steps.
        context = getContext();
        if(context != null) {
            IntentFilter localFilter = new IntentFilter("com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(super.trafficReceiver, localFilter);
            new Handler(Looper.getMainLooper()).postDelayed(new TrafficReadyTask(LoadPickupFragment.this), 2_500);
        }

        // Pass map reference to PoisFragment
        super.map3 = map;

        context = getContext();
        if(context != null) {
            IntentFilter localFilter = new IntentFilter("com.albetia.smartbusroute4.services.broadcast.pois_intent_service");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(super.poisReceiver, localFilter);
            new Handler(Looper.getMainLooper()).postDelayed(new PoiReadyTask(LoadPickupFragment.this), 2_500);
        }

        // Pass map reference to GeoPlacesFragment
        super.map2 = map;

        context = getContext();
        if(context != null) {
            IntentFilter localFilter = new IntentFilter("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service");
            LocalBroadcastManager.getInstance(context).registerReceiver(super.resultReceiver, localFilter);

            new Handler(Looper.getMainLooper()).postDelayed(new LoaderStartRunnable(LoadPickupFragment.this), 2_500);
        }

        // The loaded callback is installed only when a listener exists, and the map is kept as
        // backupMap first.
        if(this.listener != null) {
            this.backupMap = map;

            map.setOnMapLoadedCallback(new MapLoadedListener(LoadPickupFragment.this));
        }
    }

    /**
     * Cancels a pending refresh so that no query is sent while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        handler7.removeCallbacks(refreshRunnable3);
    }

    /**
     * Clears markers when the filter or the icon-size setting has changed, then schedules a fresh
     * query 200 ms later.
     */
    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if(context != null) {
            String filter = TrulosPrefsFragment.getEquipmentType(context);
            // On the first resume lastFilter is null, so this stores the current filter and clears
            // the layer, which is already empty.
            if(!filter.equals(lastFilter)) {
                // Invalidate results when the filter string has changed
                markers2.clear();
                lastFilter = filter;
            }
        }

        // Invalidate markers when user toggles between large and small POI icons
        if(context != null) {
            // Toggling the icon size clears all markers. The next result redraws them at the new
            // size instead of resizing them.
            if(tablet2 != SettingsPrefs.isSmallPoiIcons(context)) {
                tablet2 = SettingsPrefs.isSmallPoiIcons(context);
                markers2.clear();
            }
        }

        // Refresh the markers every time when user comes back to fragment
        handler7.removeCallbacks(refreshRunnable3);
        // Posted after the resets above, so the query runs with the updated filter.
        handler7.postDelayed(refreshRunnable3, 200);
    }
}
