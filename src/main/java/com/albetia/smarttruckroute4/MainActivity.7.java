package com.albetia.smarttruckroute4;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertController;

import c.b.c.k;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.GeocoderJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import app.geo.util.GeoMath;
import app.billing.ScrollingActivity;
import app.billing.MessageDialog;
import app.billing.RouteMapFragment;
import app.teltavex.RouteRepository;
import app.shared.data.regex.ColumnChecker;
import app.shared.route.FactoryResetClickListener;
import app.ui.CancelRouteJobListener;
import app.ui.RouteCancelListener;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.settings.SettingsPrefs;
import app.settings.RouteSettingsFragment;
import app.settings.VehiclePreferenceFragment;
import app.route.map.MapUtils;
import app.route.map.MapItemRegistry;
import app.common.android.util.PreferenceUtils;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends ScrollingActivity implements
		NavigationView.OnNavigationItemSelectedListener,
		RouteMapFragment.MapFragmentListener,
		UnreadMessagesFragment.UnreadListener,
		WeatherLayerMapFragment.OverlayListener,
		c.h.b.a_2.b_2,
		NavPanelFragment.NavPanelListener,
		InfocardFragment.InfocardListener {
	public LocationUpdateService.LocationBinder locationBinder;

	public class CameraZoomOutCallback implements GoogleMap.CancelableCallback {
		public final LatLng target;

		public CameraZoomOutCallback(LatLng target) {
			this.target = target;
		}

		@Override
		public void onFinish() {
			try {
				// Keeps zooming out one step at a time, passing itself as the callback, until the
				// target lies on or below the top edge of the screen or the minimum zoom is
				// reached. IllegalStateException from a map that is no longer usable is ignored.
				if (googleMap != null && googleMap.getCameraPosition().zoom > googleMap.getMinZoomLevel() &&
							googleMap.getProjection().toScreenLocation(target).y < 0) {
					googleMap.animateCamera(CameraUpdateFactory.zoomOut(), 100, this);
				}
			} catch (IllegalStateException e) {}
		}

		@Override
		public void onCancel() {
		}
	}

	public View infoPanel;
	public View routePanel;
	public TextView statusText2;
	public MessageDialog progressDialog;
	public View alertsPanel;

	public ImageView arrowImage;
	public Marker startMarker;
	public Marker endMarker;
	public NavPanelFragment navPanelFragment;
	public InfocardFragment infocardFragment;
	public boolean circlesVisible;
	public Point screenSize;
	public MapScaleView scaleView;
	public MapItemRegistry markerManager;
	public GoogleMap googleMap;
	public boolean satelliteEnabled;
	public boolean fullscreenNav;

	/**
	 * Returns 0 when the URI was handled or handed to a background job, 1 when it is malformed or
	 * the dialog path ran, and -1 when the activity is not ready yet (no map or views, or no known
	 * location).
	 */
	public final int handleIntentUri(Uri uri) {
		String schemeStr = uri.getScheme();

		if ("geo".equals(schemeStr)) {
			if (googleMap == null || MapUtils.isActivityFinished(this) || infocardFragment == null || endMarker == null ||
					startMarker == null || screenSize == null || infoPanel == null || routePanel == null) {
				return -1;
			}

			//geo:latitude,longitude
			//geo:latitude,longitude?z=zoom
			//geo:latitude,longitude?q=query
			//geo:latitude,longitude?q=query&z=zoom
			//geo:latitude,longitude?q=lat,lng(placeName)
			//geo:0,0?q=lat,lng(placeName)
			Pattern pattern = Pattern.compile("^(.+?)(?:(?:\\?)(.+))?$");
			// Group 1 is everything before the first "?", and group 2 is everything after it, or
			// null when there is no query part; for "12.5,-7.25?z=10", group 1 is "12.5,-7.25" and
			// group 2 is "z=10".
			Matcher matcher = pattern.matcher(uri.getSchemeSpecificPart());
			double latitude = 0;
			double longitude = 0;
			boolean myLocation = false;

			if (matcher.matches()) {
				String param1 = matcher.group(1);
				String param2 = matcher.group(2);

				if (param1 != null) {
					Matcher param1Matcher = ColumnChecker.COORDINATE_PATTERN.matcher(param1);

					// matches() is tried first and find() second, so a coordinate pair can also be
					// picked out of a longer first part; only when both fail is the URI rejected.
					if (!param1Matcher.matches() && !param1Matcher.find()) {
						return 1;
					}

					try {
						latitude = Double.parseDouble(Objects.requireNonNull(param1Matcher.group(1)));
						longitude = Double.parseDouble(Objects.requireNonNull(param1Matcher.group(2)));
					} catch (NumberFormatException | NullPointerException e) {
						return 1;
					}
				}

				// Coordinates of exactly 0,0 mean "no position given", as in "geo:0,0?q=...", so
				// the device location takes their place and myLocation records that the point was
				// not explicit.
				if (latitude == 0 && longitude == 0) {
					LocationUpdateService.LocationBinder locationUpdateBinder = this.locationBinder;
					Location currentLocation = locationUpdateBinder == null ? null : locationUpdateBinder.getLocation();

					if (currentLocation == null) {
						return -1;
					}

					latitude = currentLocation.getLatitude();
					longitude = currentLocation.getLongitude();
					myLocation = true;
				}

				Double queryLatitude = null;
				Double queryLongitude = null;
				String placeLabel = null;
				String searchQuery = null;
				Float zoom = null;

				if (param2 != null) {
					String query = null;

					for (String param : param2.split("&")) {
						String[] paramValues = param.split("=");

						// A bare key or a value that itself holds "=" splits into a count other
						// than 2, and the whole URI is rejected rather than that one parameter
						// being skipped.
						if (paramValues.length != 2) {
							//Invalid parameter value
							return 1;
						}

						switch (paramValues[0]) {
							case "q":
								// Only the first q and the first z count; later repeats are
								// skipped. An unparsable z leaves zoom null, so the default zoom
								// is used.
								if (query != null) {
									continue;
								}

								query = paramValues[1];
								break;
							case "z":
								if (zoom != null) {
									continue;
								}

								try {
									zoom = Float.parseFloat(paramValues[1]);
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}

								break;
						}
					}

					//q=lat,lng(label)
					//q=label@lat,lng
					//q=query
					if (query != null) {
						// Flag 32 is Pattern.DOTALL. The latitude must be within ±90 and the
						// longitude within ±180, so "91,10" falls through to the next form or to a
						// plain search. An optional "(label)" is captured as group 3.
						Pattern paramRegEx = Pattern.compile(
								"^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:(?:180(?:\\.0+)?)|(?:(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?)))(?:(?:\\()(.+)(?:\\)))?$",
								32);
						Matcher paramMatcher = paramRegEx.matcher(query);

						if (paramMatcher.matches()) {
							try {
								queryLatitude = Double.parseDouble(Objects.requireNonNull(paramMatcher.group(1)));
								queryLongitude = Double.parseDouble(Objects.requireNonNull(paramMatcher.group(2)));
							} catch (NumberFormatException | NullPointerException e) {
								// Clearing only the latitude is enough, because every later branch
								// tests queryLatitude alone to decide whether the query gave a
								// point.
								queryLatitude = null;
							}

							placeLabel = paramMatcher.group(3);

							if (placeLabel != null) {
								placeLabel = placeLabel.replaceAll("\\+", " ");
							}
						} else {
							// This is the "label@lat,lng" form; the label comes first here, so the
							// coordinates are groups 2 and 3 rather than 1 and 2.
							paramRegEx = Pattern.compile(
									"^(.+)@([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:(?:180(?:\\.0+)?)|(?:(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?)))$",
									32);
							paramMatcher = paramRegEx.matcher(query);

							if (paramMatcher.matches()) {
								try {
									queryLatitude = Double.parseDouble(Objects.requireNonNull(paramMatcher.group(2)));
									queryLongitude = Double.parseDouble(Objects.requireNonNull(paramMatcher.group(3)));
								} catch (NumberFormatException | NullPointerException e) {
									queryLatitude = null;
								}

								placeLabel = paramMatcher.group(1);

								if (placeLabel != null) {
									placeLabel = placeLabel.replaceAll("\\+", " ");
								}
							} else {
								searchQuery = query.replaceAll("\\+", " ");
							}
						}
					}
				}

				if (searchQuery != null) {
					// We found a query string
					if (!myLocation || zoom != null) {
						// We have a location already
						MapUtils.moveCamera(googleMap, latitude, longitude, null, null, zoom == null ? -1 : zoom, false, false);

						// The bounds are read after moveCamera so that the search covers the area
						// just moved to.
						LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

						GeocoderJobIntentService.startSearchInBounds(this,
								searchQuery,
								1,
								bounds.southwest.latitude,
								bounds.southwest.longitude,
								bounds.northeast.latitude,
								bounds.northeast.longitude,
								247L,
								false,
								false);
					} else {
						// No location given: search around the current location
						GeocoderJobIntentService.startSearch(this, searchQuery, 1, 247L, false, false);
					}
				} else if (queryLatitude != null) {
					MapUtils.moveCamera(googleMap, queryLatitude, queryLongitude, null, null, zoom == null ? -1 : zoom, false, false);

					if (placeLabel == null) {
						GeocoderJobIntentService.startReverseGeocode(this,
								queryLatitude,
								queryLongitude,
								1,
								247L,
								false);
					} else {
						TeltaVex.Builder placeBuilder = new TeltaVex.Builder();
						placeBuilder.setLatLon(queryLatitude, queryLongitude);
						placeBuilder.name = placeLabel;
						TeltaVex teltaVex = placeBuilder.build();

						GeoPlacesJobIntentService.savePlace(this, teltaVex, null);
						infocardFragment.reset();

						if (infocardFragment.showPlace(teltaVex, null)) {
							endMarker.setVisible(false);
							startMarker.setVisible(true);
							startMarker.showInfoWindow();
						}

						setNavigationMode(false);
						c.b.c.a_2 actionBar = getSupportActionBar();

						if (actionBar != null) {
							actionBar.g();
						}

						// The padding takes up the full width in landscape or the full height in
						// portrait, so the card can cover that side of the map. This must happen
						// before the camera is moved so the place is framed in the remaining area.
						if (screenSize.x > screenSize.y) {
							// Landscape
							setMapPadding(screenSize.x, 0, 0, 0);
						} else {
							// Portrait
							setMapPadding(0, screenSize.y, 0, 0);
						}

						MapUtils.fadeOut(infoPanel);
						routePanel.setVisibility(View.GONE);
						LatLng position = MapUtils.toLatLng(teltaVex.latLon);
						startMarker.setPosition(position);
						endMarker.setPosition(position);
						float dA = 0;
						MapUtils.moveCamera(googleMap, position.latitude, position.longitude, dA, dA, zoom == null ? -1 : zoom, false, false);

						// The fragment transaction can throw IllegalStateException when state has
						// already been saved; it is caught so the URI still counts as handled.
						if (!infocardFragment.isVisible()) {
							try {
								c.m.b.q fragmentManager = getSupportFragmentManager();
								c.m.b.a_2 ft = new c.m.b.a_2(fragmentManager);
								ft.k(android.R.anim.fade_in, android.R.anim.fade_in);
								ft.m(infocardFragment);
								ft.e();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
						}
					}
				} else if (!myLocation || zoom != null) {
					// We have a location already
					MapUtils.moveCamera(googleMap, latitude, longitude, 0F, 0F, zoom == null ? -1 : zoom, false, false);
				}

				return 0;
			} else {
				return 1;
			}
		} else if ("google.navigation".equals(schemeStr)) {
			if (googleMap == null) {
				return -1;
			}

			LocationUpdateService.LocationBinder locationUpdateBinder = this.locationBinder;
			Location currentLocation = locationUpdateBinder == null ? null : locationUpdateBinder.getLocation();

			if (currentLocation == null) {
				return -1;
			}

			String paramsStr = uri.getSchemeSpecificPart();
			String query = null;
			String mode = null;
			String parameterValResult = null;
			boolean avoidAllTol = false;
			boolean avoidOnlyTol = false;

			if (paramsStr != null) {
				for (String param : paramsStr.split("&")) {
					String[] paramValues = param.split("=");

					if (paramValues.length != 2) {
						//Invalid parameter value
						return 1;
					}

					// As with geo URIs, only the first value of each key counts. Any mode other
					// than "d" rejects the URI, because only driving is handled.
					switch (paramValues[0]) {
						case "q":
							if (query != null) {
								continue;
							}

							query = paramValues[1];

							break;
						case "mode":
							if (mode != null) {
								continue;
							}

							mode = paramValues[1];

							// Only driving mode is supported
							if (!"d".equals(mode)) {
								return 1;
							}

							break;
						case "avoid":
							if (parameterValResult != null) {
								continue;
							}

							parameterValResult = paramValues[1];
							Pattern pattern = Pattern.compile("^([thf])?([thf])?([thf])?$");
							Matcher matcher = pattern.matcher(parameterValResult);

							if (!matcher.matches()) {
								return 1;
							}

							// Each of the up to three captured letters may set the toll flags;
							// groups that matched nothing are null and skipped.
							for (int i = 1; i <= 3; ++i) {
								String avoidVal = matcher.group(i);

								if (avoidVal != null) {
									switch (avoidVal) {
										case "a":
											avoidAllTol = true;
										case "t":
											avoidOnlyTol = true;
										default:
											break;
									}
								}
							}

							break;
					}
				}
			}

			if (query != null) {
				Pattern pattern = Pattern.compile(
						"^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?)),([-+]?(?:(?:180(?:\\.0+)?)|(?:(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?)))$",
						32);
				Matcher matcher = pattern.matcher(query);

				if (matcher.matches()) {
					try {
						double lat = Double.parseDouble(Objects.requireNonNull(matcher.group(1)));
						double lng = Double.parseDouble(Objects.requireNonNull(matcher.group(2)));
						LatLon geopoint = new LatLon(lat, lng);
						TeltaVex.Builder placeBuilder = new TeltaVex.Builder();
						placeBuilder.latLon = geopoint;
						placeBuilder.name = geopoint.format(Locale.getDefault());
						TeltaVex teltaVex = placeBuilder.build();
						Route.Builder routeBuilder = new Route.Builder();
						routeBuilder.origin = new TeltaVex.Builder(currentLocation).build();
						routeBuilder.destination = teltaVex;
						// reads a static of SettingsPrefs so the class is initialized here
						CharacterStyle style = SettingsPrefs.EMPHASIS_STYLE;
						routeBuilder.setVehicleType(RouteSettingsFragment.getVehicleType(this));
						routeBuilder.setMinimizeTolls(avoidOnlyTol);
						// Full toll avoidance is set only when minimizing is also on, so avoiding
						// tolls always implies minimizing them.
						routeBuilder.setAvoidTolls(avoidOnlyTol && avoidAllTol);
						routeBuilder.simplifiedInstructions = SettingsPrefs.isSimplifiedInstructions(this);
						routeBuilder.metricUnits = GeoMath.isMetric(this);
						routeBuilder.avoidFerries = SettingsPrefs.isAvoidFerries(this);
						routeBuilder.destinationGoogleMaps = MapUtils.isDestinationGoogleMaps(this);
						Route newRoute = routeBuilder.build();
						int vehicleType = newRoute.vehicleType;
						// For vehicle types 1, 2 and 21 a default Vehicle.ofType(0) is used
						// instead of the saved vehicle profile.
						Vehicle vehicle = vehicleType != 1 && vehicleType != 2 && vehicleType != 21
								? SettingsPrefs.loadVehicle(this)
								: Vehicle.ofType(0);

						GeoPlacesJobIntentService.savePlace(this, teltaVex, null);
						RouteSettingsFragment.setMinimizeTolls(this, avoidOnlyTol);
						// The current route state is torn down before the progress dialog opens
						// and routing starts, so nothing from the old route is drawn while the new
						// one is computed.
						this.closeSecondaryFragment();
						this.updateNavigationMode(false, false);
						RouteRepository.getInstance().clearAllData();
						this.drawRoute(null, null, true);
						this.updateNavMenu();
						this.resetRouteViews();
						this.scheduleEntranceSurvey(null);
						this.progressDialog = MessageDialog.showDialog(this, null, getString(com.albetia.smartbusroute4.R.string.route_status_initializing), true, new CancelRouteJobListener(this));
						// The dialog can be dismissed only through its cancel listener, which
						// cancels the routing job, not by a tap outside it.
						this.progressDialog.setCanceledOnTouchOutside(false);
						Integer startingBearing = 0;
						Float snappedSpeed = currentLocation.hasSpeed() ? currentLocation.getSpeed() : null;
						Float snappedBearing = currentLocation.hasBearing() ? currentLocation.getBearing() : null;
						RouteJobIntentService.startRouting(this, newRoute, vehicle, snappedSpeed, snappedBearing, startingBearing);

						return 0;
					} catch (NumberFormatException | NullPointerException e) {
						return 1;
					}
				} else {
					// reads a static of SettingsPrefs so the class is initialized here
					CharacterStyle style = SettingsPrefs.EMPHASIS_STYLE;
					RouteSettingsFragment.setMinimizeTolls(this, avoidOnlyTol);
					// A q value that is not a plain "lat,lng" is geocoded as text. The toll choice
					// is stored first so the routing started after the search uses it.
					GeocoderJobIntentService.startSearch(this, query.replaceAll("\\+", " "), 1, 249L, false, false);

					return 0;
				}
			} else {
				return 1;
			}
		} else {
			String host = uri.getHost();

			if (host != null) {
				// Any host that contains "google" is passed to handleGeoUri. Otherwise "/reset"
				// opens a confirmation dialog and returns 1 even though it was handled.
				if (host.contains("google")) {
					return handleGeoUri(uri);
				}

				if ("/reset".equals(uri.getEncodedPath())) {
					if (googleMap == null) {
						return -1;
					}

					LocationUpdateService.LocationBinder locationUpdateBinder = this.locationBinder;
					Location currentLocation = locationUpdateBinder == null ? null : locationUpdateBinder.getLocation();

					if (currentLocation == null) {
						return -1;
					}

					List<String> paramList = uri.getQueryParameters("prefs");
					String title = getString(com.albetia.smartbusroute4.R.string.warning_factory_reset_title,
							getString(com.albetia.smartbusroute4.R.string.app_name));
					String message = getString(com.albetia.smartbusroute4.R.string.warning_factory_reset_message,
													  getString(android.R.string.cancel),
													  getString(android.R.string.ok));

					k.a_2 dialogBuilder = new k.a_2(this);
					AlertController.b_2 dialogParams = dialogBuilder.a;
					dialogParams.d = title;
					dialogParams.f = message;
					dialogBuilder.e(android.R.string.cancel, null);
					dialogBuilder.i(android.R.string.ok, new FactoryResetClickListener(this, paramList));
					dialogBuilder.l();
					return 1;
				}
			}

			if (googleMap == null) {
				return -1;
			}

			LocationUpdateService.LocationBinder locationUpdateBinder = this.locationBinder;
			Location currentLocation = locationUpdateBinder == null ? null : locationUpdateBinder.getLocation();

			if (currentLocation == null) {
				return -1;
			}

			List<String> parameterList = uri.getQueryParameters("daddr");

			// Only the first daddr counts. A destination that cannot be parsed locally goes
			// through the geocoder with the whole URI, and an empty one is rejected.
			if (parameterList.size() == 0) {
				return 1;
			}

			String address = parameterList.get(0);

			if (address != null) {
				address = address.replaceAll("\\+", " ");
			}

			TeltaVex destinationPlace = MapUtils.parsePlace(address);

			if (destinationPlace == null) {
				if (TextUtils.isEmpty(address)) {
					return 1;
				}

				GeocoderJobIntentService.startUriGeocode(this, uri, currentLocation, 252L, false, false);
				return 0;
			}

			Route.Builder routeBuilder = new Route.Builder();
			routeBuilder.origin = new TeltaVex.Builder(currentLocation).build();
			List<String> pathSegments = uri.getPathSegments();

			// A second path segment picks the vehicle type and turns the URI into a routing
			// request. Without one, the destination is only shown on an info card.
			if (pathSegments.size() > 1) {
				Vehicle vehicle;
				List<String> vehicleConfigList;

				switch (pathSegments.get(1)) {
					case "rv":
						routeBuilder.setVehicleType(13);
						vehicleConfigList = uri.getQueryParameters("vehConfig");

						// For rv, bus and truck, vehConfig overrides the saved vehicle, and a
						// vehConfig that cannot be parsed rejects the URI.
						if (vehicleConfigList.size() == 0) {
							vehicle = SettingsPrefs.loadVehicle(this);
						} else {
							vehicle = MapUtils.parseVehicle(vehicleConfigList.get(0));

							if (vehicle == null) {
								return 1;
							}
						}

						break;
					case "bus":
						routeBuilder.setVehicleType(16);
						vehicleConfigList = uri.getQueryParameters("vehConfig");

						if (vehicleConfigList.size() == 0) {
							vehicle = SettingsPrefs.loadVehicle(this);
						} else {
							vehicle = MapUtils.parseVehicle(vehicleConfigList.get(0));

							if (vehicle == null) {
								return 1;
							}
						}

						break;
					case "car":
						routeBuilder.setVehicleType(1);
						vehicle = Vehicle.ofType(0);
						break;
					case "truck":
						routeBuilder.setVehicleType(8);
						vehicleConfigList = uri.getQueryParameters("vehConfig");

						if (vehicleConfigList.size() == 0) {
							vehicle = SettingsPrefs.loadVehicle(this);
						} else {
							vehicle = MapUtils.parseVehicle(vehicleConfigList.get(0));

							if (vehicle == null) {
								return 1;
							}
						}

						break;
					default:
						return 1;
				}

				//Waypoints
				for (String waypoint : uri.getQueryParameters("vaddr")) {
					if (waypoint != null) {
						waypoint = waypoint.replaceAll("\\+", " ");
					}

					TeltaVex waypointPlace = MapUtils.parsePlace(waypoint);

					if (waypointPlace == null) {
						if (!TextUtils.isEmpty(waypoint)) {
							GeocoderJobIntentService.startUriGeocode(this, uri, currentLocation, 252L, false, false);
							return 0;
						}
					} else {
						routeBuilder.viaPlaces.add(waypointPlace);
						GeoPlacesJobIntentService.savePlace(this, waypointPlace, null);
					}
				}

				for (String waypoint : uri.getQueryParameters("xaddr")) {
					if (waypoint != null) {
						waypoint = waypoint.replaceAll("\\+", " ");
					}

					TeltaVex waypointPlace = MapUtils.parsePlace(waypoint);

					if (waypointPlace == null) {
						if (!TextUtils.isEmpty(waypoint)) {
							GeocoderJobIntentService.startUriGeocode(this, uri, currentLocation, 252L, false, false);
							return 0;
						}
					} else {
						routeBuilder.extraPlaces.add(waypointPlace);
						GeoPlacesJobIntentService.savePlace(this, waypointPlace, null);
					}
				}

				routeBuilder.destination = destinationPlace;
				GeoPlacesJobIntentService.savePlace(this, destinationPlace, null);
				List<String> minimizeTollsList = uri.getQueryParameters("minimizeTolls");
				// A flag counts only when its first value is exactly "1"; any other value, or a
				// missing key, means off.
				routeBuilder.setMinimizeTolls(minimizeTollsList.size() != 0 && "1".equals(minimizeTollsList.get(0)));
				List<String> avoidTollsList = uri.getQueryParameters("avoidTolls");
				boolean avoidTolls = avoidTollsList.size() != 0 && "1".equals(avoidTollsList.get(0));
				routeBuilder.setAvoidTolls(avoidTolls);

				if (avoidTolls) {
					// Avoiding tolls also minimizes them
					routeBuilder.setMinimizeTolls(true);
				}

				List<String> avoidTunnelsList = uri.getQueryParameters("avoidTunnels");
				routeBuilder.avoidTunnels = avoidTunnelsList.size() != 0 && "1".equals(avoidTunnelsList.get(0));
				List<String> verboseList = uri.getQueryParameters("verbose");
				// Instructions are simplified unless verbose=1 is given.
				routeBuilder.simplifiedInstructions = verboseList.size() == 0 || !"1".equals(verboseList.get(0));
				routeBuilder.metricUnits = GeoMath.isMetric(this);
				routeBuilder.avoidFerries = SettingsPrefs.isAvoidFerries(this);
				routeBuilder.destinationGoogleMaps = MapUtils.isDestinationGoogleMaps(this);
				Route newRoute = routeBuilder.build();
				// The route options taken from the URI are saved as preferences, so later routes
				// keep them.
				SettingsPrefs.saveVehicleType(this, newRoute.vehicleType);
				RouteSettingsFragment.setMinimizeTolls(this, newRoute.minimizeTolls);
				RouteSettingsFragment.setAvoidTolls(this, newRoute.avoidTolls);
				boolean avoidTunnels = newRoute.avoidTunnels;
				String prefsKey = RouteSettingsFragment.PREFS_KEY;
				PreferenceUtils.putBoolean(this, "PREFS_AVOID_TUNNELS", avoidTunnels);
				boolean simplifiedInstructions = newRoute.simplifiedInstructions;
				MapUtils.getPreferences(this).edit().putBoolean("PREFS_SIMPLIFIED_INSTRUCTIONS", simplifiedInstructions).apply();
				VehiclePreferenceFragment.saveVehicle(this, vehicle);
				closeSecondaryFragment();
				updateNavigationMode(false, false);
				RouteRepository.getInstance().clearAllData();
				drawRoute(null, null, true);
				updateNavMenu();
				resetRouteViews();
				scheduleEntranceSurvey(null);
				progressDialog = MessageDialog.showDialog(this, null, getString(com.albetia.smartbusroute4.R.string.route_status_initializing), true, new RouteCancelListener(this));
				progressDialog.setCanceledOnTouchOutside(false);
				Integer startingBearing = 0;
				Float snappedSpeed = currentLocation.hasSpeed() ? currentLocation.getSpeed() : null;
				Float snappedBearing = currentLocation.hasBearing() ? currentLocation.getBearing() : null;
				RouteJobIntentService.startRouting(this, newRoute, vehicle, snappedSpeed, snappedBearing, startingBearing);

				return 0;
			}

			GeoPlacesJobIntentService.savePlace(this, destinationPlace, null);
			infocardFragment.reset();

			if (infocardFragment.showPlace(destinationPlace, null)) {
				endMarker.setVisible(false);
				startMarker.setVisible(true);
				startMarker.showInfoWindow();
			}

			setNavigationMode(false);
			c.b.c.a_2 actionBar = getSupportActionBar();

			if (actionBar != null) {
				actionBar.g();
			}

			if (screenSize.x > screenSize.y) {
				// Landscape
				setMapPadding(screenSize.x, 0, 0, 0);
			} else {
				// Portrait
				setMapPadding(0, screenSize.y, 0, 0);
			}

			MapUtils.fadeOut(infoPanel);
			routePanel.setVisibility(View.GONE);
			LatLng position = MapUtils.toLatLng(destinationPlace.latLon);
			startMarker.setPosition(position);
			endMarker.setPosition(position);
			float dA = 0F;
			MapUtils.moveCamera(googleMap, position.latitude, position.longitude, dA, dA, -1, false, false);

			if (!infocardFragment.isVisible()) {
				try {
					c.m.b.q fragmentManager = getSupportFragmentManager();
					c.m.b.a_2 ft = new c.m.b.a_2(fragmentManager);
					ft.k(android.R.anim.fade_in, android.R.anim.fade_in);
					ft.m(infocardFragment);
					ft.e();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}

			return 0;
		}
	}
}
