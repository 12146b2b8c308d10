/*
 * Finishes wiring a Google map once it reports loaded: the fragment's backupMap becomes its live
 * map, each map event gets a handler, and the fragment's listener is told the map is ready. Most
 * handlers forward straight to that listener. The camera-move handler stops the fragment's pending
 * refresh tasks. The marker-click handler first tries to match the marker to loads, traffic points
 * or POIs and starts background lookups for them. Every handler shares the one fragment instance
 * and casts it to MapShapesFragment or LoadPickupFragment where needed.
 */
package app.billing;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.TrafficPointJobIntentService;
import com.albetia.smarttruckroute4.services.TrulosJobIntentService;

import app.map.overlay.LoadPickupFragment;
import app.map.overlay.MapShapesFragment;
import app.route.map.MapItem;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;

import app.util.IntentFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapLoadedListener implements GoogleMap.OnMapLoadedCallback {
	public final RouteMapFragment mapFragment;

	public MapLoadedListener(final RouteMapFragment mapFragment) {
		this.mapFragment = mapFragment;
	}

	@Override
	public void onMapLoaded() {
		final RouteMapFragment m = mapFragment;
		// With no listener there is nobody to notify, so the pending map is dropped and nothing is
		// wired.
		if (m.listener == null) {
			m.backupMap = null;
			return;
		}
		final GoogleMap b = m.backupMap;
		if (b != null) {
			final GoogleMap s = m.map = b;
			// Clearing backupMap means a later onMapLoaded call finds nothing to promote and
			// leaves the handlers as they are.
			m.backupMap = null;
			s.setOnCameraIdleListener(
					new GoogleMap.OnCameraIdleListener() {
						@Override
						public void onCameraIdle() {
							mapFragment.unimplemented();
						}
					});
			m.map.setOnCameraMoveListener(
					new GoogleMap.OnCameraMoveListener() {
						@Override
						public void onCameraMove() {
							// Cancel every pending overlay refresh while the camera is moving.
							final MapShapesFragment fragment = (MapShapesFragment)mapFragment;
							// The cast above assumes the fragment is a MapShapesFragment; any
							// other RouteMapFragment would throw ClassCastException here.
							fragment.handler8.removeCallbacks(fragment.updateShapesTask);
							fragment.handler4.removeCallbacks(fragment.refreshRunnable);
							fragment.handler7.removeCallbacks(fragment.refreshRunnable3);
							fragment.handler6.removeCallbacks(fragment.refreshRunnable2);
							fragment.handler5.removeCallbacks(fragment.updatePoisTask);
						}
					});
			m.map.setOnMapClickListener(
					new GoogleMap.OnMapClickListener() {
						@Override
						public void onMapClick(LatLng latLng) {
							mapFragment.listener.onMapClick(latLng);
						}
					});
			m.map.setOnMapLongClickListener(
					new GoogleMap.OnMapLongClickListener() {
						@Override
						public void onMapLongClick(LatLng latLng) {
							mapFragment.listener.onMapLongClick(latLng);
						}
					});
			m.map.setOnMarkerClickListener(
					new GoogleMap.OnMarkerClickListener() {
						@Override
						public boolean onMarkerClick(final Marker marker) {
							// Marker clicks are matched in order: loads at that position, then the
							// marker's own load, then traffic markers, then POIs, and finally the
							// fragment's listener.
							final LoadPickupFragment fragment = (LoadPickupFragment)mapFragment;
							final Context context = fragment.getContext();
							if (context != null) {
								final MapItemRegistry loads = fragment.markers2;
								final LatLng position = marker.getPosition();
								// Markers at the same spot share one list under a
								// latitude|longitude key; for example 40.5 and -73.25 give
								// "40.5|-73.25".
								final String key = position.latitude + "|" + position.longitude;
								final List found = loads.listsByKey.get(key);
								final List<MapItem> items;
								if (found == null) {
									// With no group at this position, fall back to the single load
									// registered under the marker's id, wrapped as a one-item
									// list.
									final MapItem item = loads.get(marker.getId());
									if (item == null) {
										items = null;
									} else {
										final List<MapItem> single = new ArrayList<>(1);
										single.add(item);
										items = Collections.unmodifiableList(single);
									}
								} else {
									items = Collections.unmodifiableList(found);
								}
								if (items != null) {
									final int size = items.size();
									if (size > 0) {
										// A single load is queried directly by its route label.
										if (size == 1) {
											TrulosJobIntentService.queryLoadboard(context, ((MapItem)items.get(0)).getRoute().label);
											return true;
										}
										// Several loads go into one job carrying all their labels,
										// in the same order as the list.
										final String[] loadIds = new String[size];
										for (int i = size - 1; i >= 0; i--) {
											loadIds[i] = ((MapItem)items.get(i)).getRoute().label;
										}
										final Context applicationContext = context.getApplicationContext();
										final Intent intent = IntentFactory.createIntent(applicationContext, TrulosJobIntentService.class,
												"com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.action.query_loadboards_by_id");
										intent.putExtra("com.albetia.smartbusroute4.services.broadcast.trulos_intent_service.extra.param_load_id",
												loadIds);
										JobIntentService.enqueueWork(applicationContext, TrulosJobIntentService.class, 2147476647, intent);
										return true;
									}
								}
							}
							// Reached when no load matched, the group was empty or the context was
							// null; traffic markers are checked next.
							final MapItem trafficItem = fragment.markers.get(marker.getId());
							if (trafficItem != null) {
								final Context trafficContext = fragment.getContext();
								if (trafficContext != null) {
									final RoutePoint tag = trafficItem.getRoute();
									if (tag != null) {
										// The route's timeStamp serves as the point id; with no
										// value no query is sent, yet the click still counts as
										// handled.
										final Long poiId = tag.timeStamp;
										if (poiId != null) {
											final Context applicationContext = trafficContext.getApplicationContext();
											final Intent intent = IntentFactory.createIntent(applicationContext,
													TrafficPointJobIntentService.class,
													"com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.action.query_trafficpoint");
											intent.putExtra("com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.bundle",
													MapUtils.newBundle("com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.extra.param_poiid",
															poiId));
											JobIntentService.enqueueWork(applicationContext, TrafficPointJobIntentService.class, 2147480647,
													intent);
										}
									}
								}
							} else {
								// If it is not a traffic marker, try the POI store under the same
								// marker id.
								final MapItem poiItem = fragment.poiStore.get(marker.getId());
								if (poiItem != null) {
									final Context poiContext = fragment.getContext();
									if (poiContext != null) {
										final RoutePoint tag = poiItem.getRoute();
										if (tag != null) {
											final Long poiId = tag.timeStamp;
											if (poiId != null) {
												PoiJobIntentService.queryPoi(poiContext, poiId, false);
											}
										}
									}
								} else {
									// Only markers found in neither the traffic nor the POI store
									// reach the fragment's own listener.
									fragment.listener.onMarkerClick(marker);
								}
							}
							// Returning true tells Google Maps the click was consumed, so its
							// default camera move and info window are skipped.
							return true;
						}
					});
			m.map.setOnCircleClickListener(
					new GoogleMap.OnCircleClickListener() {
						@Override
						public void onCircleClick(Circle circle) {
							mapFragment.listener.onCircleClick(circle);
						}
					});
			m.map.setOnPolylineClickListener(
					new GoogleMap.OnPolylineClickListener() {
						@Override
						public void onPolylineClick(Polyline polyline) {
							mapFragment.listener.onPolylineClick(polyline);
						}
					});
			m.map.setOnPoiClickListener(
					new GoogleMap.OnPoiClickListener() {
						@Override
						public void onPoiClick(PointOfInterest pointOfInterest) {
							mapFragment.listener.onPoiClick(pointOfInterest);
						}
					});
			// MapInfoAdapter is an inner class of the fragment, so it is created through m.
			m.map.setInfoWindowAdapter(m.new MapInfoAdapter());
			m.updateScreenCorners();
			// The listener is told last, once every handler and the info adapter are in place.
			m.listener.onMapReady(m.map);
		}
	}
}
