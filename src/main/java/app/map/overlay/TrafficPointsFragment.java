/*
 * Adds a road-closure marker layer above PoisFragment. fetchTrafficPoints asks
 * TrafficPointJobIntentService for points in the visible bounds, and trafficReceiver turns each
 * result broadcast into markers. It adds new points from the service's cached list, resizes icons
 * when zoom crosses 12, and removes expired entries. The markers registry, previousZoom and the
 * road-closure flag are shared between the receiver and the lifecycle methods. onResume re-reads
 * the settings and schedules a debounced refresh.
 */
package app.map.overlay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.TrafficPointJobIntentService;

import app.billing.RoutePoint;
import app.route.map.MapItem;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import app.settings.SettingsPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TrafficPointsFragment extends PoisFragment {

    /**
     * Assigned by the map-ready code and nulled in onDestroyView. Both the fetch and the receiver
     * stop while it is null.
     */
    public GoogleMap googleMap;
    public final Handler handler6 = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable, so removeCallbacks on handler6 can cancel a queued fetch before another
     * is posted.
     */
    public final Runnable refreshRunnable2 = new Runnable() {
        @Override
        public void run() {
            fetchTrafficPoints(TrafficPointsFragment.this);
        }
    };

    /**
     * Zoom at the last handled result. It is null at first, so the first result never triggers a
     * resize.
     */
    public Float previousZoom;

    public final BroadcastReceiver trafficReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentActivity activity = getActivity();
            if(MapUtils.isActivityFinished(activity) || googleMap == null) {
                return;
            }

            String action = intent.getAction();
            if(action == null) {
                return;
            }

            if("com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service".equals(action)) {
                // Only broadcasts carrying a result count are handled, and other extras on this
                // action are ignored.
                if(intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.result_count")) {
                    int totalResults = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.result_count", 0);
                    float zoom = googleMap.getCameraPosition().zoom;

                    SharedPreferences prefs = MapUtils.getAppPreferences(context);
                    // Road-closure markers need three things: the POI option on, the road-closure
                    // setting on, and zoom of at least 6.7. If any is missing, the whole layer is
                    // cleared.
                    if(prefs.getBoolean("PREFS_MAP_OPTIONS_POIS", true) && roadClosuresEnabled && !(zoom < 6.7f)) {

                        // An empty result still drops expired entries from the registry.
                        if(totalResults == 0) {
                            markers.removeExpired();

                        } else {
                            boolean hasSizeChanged = false;
                            int iconSize = 0;
                            // A size change means the zoom crossed 12 either way. For example,
                            // 12.5 to 11 is true, but 8 to 11 is false.
                            if(previousZoom != null && previousZoom != zoom) {
                                if((previousZoom < 12f && zoom >= 12f) || (previousZoom >= 12f && zoom < 12f)) {
                                    hasSizeChanged = true;
                                }
                            }
                            // Icons are smaller than the load layer's: 32 px at zoom 12 or above
                            // or when tablet is false, otherwise 24 px.
                            if(zoom >= 12f || !tablet) {
                                iconSize = 32;
                            } else if(tablet) {
                                iconSize = 24;
                            }

                            if(hasSizeChanged) {
                                // Resize existing marker icons when the zoom crosses the size threshold
                                for(MapItem item : markers.values()) {
                                    final int size = iconSize;
                                    item.marker.setIcon(MapUtils.getMarkerDescriptor(activity, item.index, size, size, item.groupId));
                                }
                            }

                            List<RoutePoint> roadclosures;
                            // The cache is copied under the service's lock, so iterating it cannot
                            // race the service's writes.
                            synchronized(TrafficPointJobIntentService.cacheLock) {
                                roadclosures = Collections.unmodifiableList(TrafficPointJobIntentService.cachedPoints == null ? new ArrayList<RoutePoint>() : new ArrayList<>(TrafficPointJobIntentService.cachedPoints));
                            }
                            for(RoutePoint rp : roadclosures) {
                                final int size = iconSize;

                                // Existing points are skipped, so only new closures get a marker.
                                // Their z-index of 1 draws them below the load markers at 18.
                                MapItem item = markers.find(rp);
                                if(item == null) {
                                    // New marker
                                    Marker m = googleMap.addMarker(new MarkerOptions()
                                            .position(rp.position)
                                            .draggable(false)
                                            .alpha(0.9f)
                                            .anchor(0.5f, 0.5f)
                                            .flat(false)
                                            .icon(MapUtils.getMarkerDescriptor(activity, R.drawable.poi_road_closure, size, size, null))
                                            .zIndex(1.0f)
                                            .visible(true));
                                    markers.put(m.getId(), new MapItem(m, R.drawable.poi_road_closure, null, rp));
                                }
                            }

                            // Runs after the adds, so expired points from this result are removed
                            // too.
                            markers.removeExpired();
                        }
                    } else {
                        // Remove markers if POIs or road closures are hidden or not in the right zoom range
                        markers.clear();
                    }

                    // Stored in both branches, so the next result compares against this zoom.
                    previousZoom = zoom;
                }
            }
        }
    };

    /**
     * Holds the small-icon setting. It is read on attach and re-checked in onResume.
     */
    public boolean tablet;
    public boolean active2 = false;
    /**
     * Starts false and is set from preferences on resume. Both the fetch and the receiver require
     * it.
     */
    public boolean roadClosuresEnabled = false;
    public final MapItemRegistry markers = new MapItemRegistry();

    /**
     * Static and given the fragment explicitly. It enqueues a bounds query, and the reply comes
     * back through trafficReceiver.
     */
    public static void fetchTrafficPoints(TrafficPointsFragment f) {
        FragmentActivity activity = f.getActivity();
        // No query is sent without a live activity, a map, the active flag and road closures
        // enabled.
        if(MapUtils.isActivityFinished(activity) || f.googleMap == null || !f.active2 || !f.roadClosuresEnabled) {
            return;
        }

        // Get the LatLng bounds of visible area.
        try {
            LatLngBounds latlngBounds = f.getVisibleBounds();
            if(latlngBounds != null) {
                LatLonBounds llBounds = MapUtils.toLatLonBounds(latlngBounds);
                Context context = f.getContext();
                if(context != null) {
                    // Schedule an async query job
                    TrafficPointJobIntentService.enqueueInBoundsQuery(context, llBounds);
                }
            }

        } catch(RuntimeRemoteException e) {
            // A map-service failure only skips this fetch.
            e.printStackTrace();
        }
    }

    /**
     * Reads the icon-size setting when attached, before any marker is drawn.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        tablet = SettingsPrefs.isSmallPoiIcons(context);
    }

    /**
     * Clears the markers before dropping the map reference, then unregisters the receiver so that
     * late broadcasts stop arriving.
     */
    @Override
    public void onDestroyView() {
        active2 = false;
        handler6.removeCallbacks(refreshRunnable2);
        markers.clear();
        if(googleMap != null) googleMap = null;
        Context context = getContext();
        if(context != null) LocalBroadcastManager.getInstance(context).unregisterReceiver(trafficReceiver);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler6.removeCallbacks(refreshRunnable2);
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if(context != null) {
            boolean showRoadClosuresSettings = true;
            try {
                // A value stored under this key that is not a boolean throws ClassCastException.
                // In that case the setting stays on.
                showRoadClosuresSettings = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_ROAD_CLOSURES", true);
            } catch(ClassCastException e) {
                // The stored value is not a boolean; keep the default
            }
            roadClosuresEnabled = showRoadClosuresSettings;
        }
        // Turning the setting off removes existing closures right away, instead of waiting for the
        // next result.
        if(!roadClosuresEnabled) {
            markers.clear();
        }

        // Invalidate markers when user toggles between large and small POI icons
        if(context != null) {
            // An icon-size change clears the markers, so they are redrawn at the new size.
            if(tablet != SettingsPrefs.isSmallPoiIcons(context)) {
                tablet = SettingsPrefs.isSmallPoiIcons(context);
                markers.clear();
            }
        }

        // Any queued fetch is cancelled and a new one is posted 200 ms later, so repeated resumes
        // send one query.
        handler6.removeCallbacks(refreshRunnable2);
        handler6.postDelayed(refreshRunnable2, 200);
    }
}
