package com.albetia.smarttruckroute4;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import c.b.c.k;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AnalyzeJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import app.billing.ScrollingActivity;
import app.billing.RouteMapFragment;
import app.teltavex.Placemark;
import app.teltavex.RouteStep;
import app.teltavex.RouteRepository;
import app.ui.BearingCameraCallback;
import app.ui.NavigateToPlaceListener;
import app.ui.ReloadClickListener2;
import app.map.overlay.MapFragmentConstants;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.settings.SettingsPrefs;
import app.settings.DrivingAssistsFragment;
import app.route.map.MapUtils;
import app.route.map.MapItem;
import app.route.map.MapItemRegistry;
import java.util.List;
import java.util.ListIterator;

public class MainActivity extends ScrollingActivity implements
		NavigationView.a_2,
		RouteMapFragment.MapFragmentListener,
		UnreadMessagesFragment.UnreadListener,
		WeatherLayerMapFragment.OverlayListener,
		c.h.b.a_2.b_2,
		NavPanelFragment.NavPanelListener,
		InfocardFragment.InfocardListener
{
	public boolean showExitMarkers;
	public ImageView compassView;
	public long lastUpdateTime;
	public boolean pendingOpenMessages;
	public NavigationView navigationView;
	public LocationUpdateService.LocationBinder locationBinder;
	public TextView statusText;
	public MapFragmentConstants mapController;
	public GoogleMap googleMap;
	public Marker locationMarker;
	public boolean mapLoaded;
	public Circle accuracyCircle;
	public Polyline routePolyline;
	public int state;
	public MapItemRegistry markerManager;
	public NavPanelFragment navPanelFragment;
	public View alertsPanel;
	public int progressState;
	public long lastLocationTime2;
	public float lastZoom = -1.0F;

	@Override
	public void onNavPanelClick(View v) {
		// Dispatches taps on the navigation panel by view id; navState may be null when no route
		// step is active, and each branch that needs it checks first.
		RouteStep navState = navPanelFragment.navState;
		switch (v.getId()) {
			case R.id.nav_bottom_dest: {
				if (navState != null) {
					// Starts one point before the current step so the overview still shows the
					// segment being driven; clamped so a step at index 0 does not give -1.
					int startIndex = Math.max(navState.pointIndex - 1, 0);
					List<LatLon> routePoints = RouteRepository.getInstance2().getRoutePoints();
					// Bounds need at least two route points and a map; with fewer the overview is
					// skipped entirely.
					if (routePoints != null && routePoints.size() > 1 && googleMap != null) {
						// Tracking is turned off first so a location update does not pull the
						// camera back off the overview.
						setTrackingMode(false);
						LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
						List<LatLng> latLngs = MapUtils.toLatLngList(routePoints);
						try {
							// listIterator throws when startIndex exceeds the list size, which the
							// catch below absorbs, leaving only placemarks in the bounds.
							ListIterator<LatLng> iterator = latLngs.listIterator(startIndex);
							while (iterator.hasNext()) {
								boundsBuilder.include(iterator.next());
							}
						} catch (IndexOutOfBoundsException e) {
							// current point lies past the end of the route points
						}
						// include the remaining placemarks and hide the markers not wanted in the overview
						for (MapItem item : markerManager.getItems()) {
							Placemark placemark = item.getPlacemark();
							// Only placemarks at or after the start index count, so stops already
							// passed neither widen the bounds nor get hidden.
							if (placemark != null && placemark.routeIndex >= startIndex) {
								boundsBuilder.include(MapUtils.toLatLng(placemark.position));
								TeltaVex teltaVex = placemark.teltaVex;
								if (teltaVex != null) {
									boundsBuilder.include(MapUtils.toLatLng(teltaVex.latLon));
								}
								Marker marker = item.marker;
								boolean exitIcon = item.iconRes == R.drawable.exit;
								// A continue keeps the marker's current visibility; a break falls
								// through to hiding it below.
								switch (placemark.type) {
									case 9:
									case 12:
									case 90000:
									case 90001:
										continue;
									case 90002:
									case 90003:
									case 90004:
									case 90005:
									case 90006:
									case 90007:
									case 90008:
									case 90009:
									case 90010:
										// For these types only flat markers without the exit icon
										// are hidden; upright markers and exit-icon markers stay
										// as they are.
										if (marker != null && !marker.isFlat()) {
											continue;
										}
										if (exitIcon) {
											continue;
										}
										break;
									case 500:
									case 501:
										if (exitIcon) {
											continue;
										}
										break;
									case 1:
									case 2:
									case 3:
									case 4:
									case 5:
									case 6:
									case 7:
									case 15:
									case 16:
									case 17:
									case 18:
									case 23:
									case 24:
									case 25:
									case 26:
									case 27:
									case 28:
									case 29:
									case 30:
									case 31:
									case 32:
									case 33:
									case 36:
									case 37:
									case 100:
									case 101:
									case 104:
									case 105:
									case 106:
									case 107:
									case 1000:
									case 1003:
									case 1004:
									case 1005:
									case 1006:
									case 1007:
									case 1008:
									case 240000:
									case 260000:
										// With showExitMarkers on, exit-icon markers of these
										// types are forced visible; otherwise they are hidden like
										// the default case.
										if (showExitMarkers && exitIcon && marker != null) {
											marker.setVisible(true);
											continue;
										}
										break;
									default:
										break;
								}
								if (marker != null) {
									marker.setVisible(false);
								}
							}
						}
						// Resetting lastZoom to -1 marks the zoom as unknown after the camera
						// jumps to the overview.
						lastZoom = -1.0F;
						try {
							LatLngBounds bounds = boundsBuilder.build();
							// 48 dp of padding in pixels; e.g. a density of 2.0 gives 96 px.
							int padding = Math.round(getResources().getDisplayMetrics().density * 48.0F);
							CameraUpdate update;
							try {
								// newLatLngBounds without a size throws IllegalStateException when
								// the map view has no layout yet, so the screen size is passed
								// instead.
								update = CameraUpdateFactory.newLatLngBounds(bounds, padding);
							} catch (IllegalStateException e) {
								// map not laid out yet, use the screen size
								DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
								update = CameraUpdateFactory.newLatLngBounds(bounds, displayMetrics.widthPixels,
										displayMetrics.heightPixels, padding);
							}
							// The outer catch covers build(), which throws IllegalStateException
							// when no point was included.
							googleMap.animateCamera(update, 100, new BearingCameraCallback(this, navState));
						} catch (IllegalStateException e) {
							// no points to build the bounds from
						}
					}
				}
				break;
			}
			case R.id.nav_report_incident_container: {
				long ts = System.currentTimeMillis();
				LatLon pt = null;
				Float speed = null, bearing = null;
				// Step data is used only for route id 0 with a position; otherwise the location
				// marker, then the last known fix, supplies the point and speed and bearing stay
				// null.
				if(navState != null && navState.routeId == 0 && navState.position != null) {
					pt = navState.position;
					speed = navState.initialHeading;
					bearing = navState.finalHeading;
				}
				else {
					if (locationMarker != null) {
						pt = MapUtils.toLatLon(locationMarker.getPosition());
					} else {
						Location loc = Application.getLastLocation();
						if(loc != null) {
							pt = new LatLon(loc.getLatitude(), loc.getLongitude());
						}
					}
				}
				// Without any position no report is started.
				if (pt != null) {
					CharacterStyle style = SettingsPrefs.largeSizeSpan;
					String interval = DrivingAssistsFragment.DEFAULT_INTERVAL_SECONDS;
					// If the audio permission is missing it is requested with code 262 and the
					// report does not start on this tap.
					if (c.h.c.a_2.a(MainActivity.this, Manifest.permission.RECORD_AUDIO)
							!= PackageManager.PERMISSION_GRANTED) {
						c.h.b.a_2.e(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 262);
					} else {
						String reportInstr = getString(R.string.pref_speech_recognition_incident_report_instr);
						Toast.makeText(this, reportInstr, Toast.LENGTH_LONG).show();
						// Position, speed, heading and time are stored on the speech service
						// before speaking so the report can use them once speech or recognition
						// finishes.
						if (TextToSpeechService.tts != null) {
							TextToSpeechService.position = pt;
							TextToSpeechService.speed = speed;
							TextToSpeechService.heading = bearing;
							TextToSpeechService.timestamp = ts;
							// A non-empty instruction is spoken first with QUEUE_FLUSH, dropping
							// queued speech; only an empty instruction starts listening right
							// away.
							if (!TextUtils.isEmpty(reportInstr)) {
								TextToSpeechService.tts.speak(reportInstr, TextToSpeech.QUEUE_FLUSH, TextToSpeechService.speakParams, TextToSpeechService.incidentReportUtteranceId);
							} else if (TextToSpeechService.speechRecognizer != null && TextToSpeechService.position != null) {
								// Any running recognition is cancelled before a new one starts.
								TextToSpeechService.speechRecognizer.cancel();
								Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
								intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
								intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
								intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, Application.instance.getPackageName());
								// Both silence lengths are 5000 ms, so a pause under five seconds
								// does not end the input.
								intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 5000);
								intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 5000);
								TextToSpeechService.speechRecognizer.startListening(intent);
							}
						}
					}
				}
				break;
			}
			case R.id.nav_zoom_in: {
				if (googleMap != null) {
					// Clearing lastUpdateTime and stamping lastLocationTime2 mark the zoom as a
					// user action just now.
					lastUpdateTime = 0;
					lastLocationTime2 = SystemClock.elapsedRealtime();
					// While tracking, the new zoom is kept in savedZoom so later camera moves
					// reuse it; otherwise savedZoom is cleared.
					if (Application.isTrackingEnabled()) {
						float zoom = googleMap.getCameraPosition().zoom + 1;
						MapUtils.savedZoom = zoom;
						MapUtils.moveCamera(googleMap, null, null, null, null, zoom, false, true);
					} else {
						MapUtils.savedZoom = null;
						MapUtils.moveCamera(googleMap, null, null, null, null, googleMap.getCameraPosition().zoom + 1, true, true);
					}
				}
				break;
			}
			case R.id.nav_zoom_out: {
				if (googleMap != null) {
					lastUpdateTime = 0;
					lastLocationTime2 = SystemClock.elapsedRealtime();
					if (Application.isTrackingEnabled()) {
						float zoom = googleMap.getCameraPosition().zoom - 1;
						MapUtils.savedZoom = zoom;
						MapUtils.moveCamera(googleMap, null, null, null, null, zoom, false, true);
					} else {
						MapUtils.savedZoom = null;
						MapUtils.moveCamera(googleMap, null, null, null, null, googleMap.getCameraPosition().zoom - 1, true, true);
					}
				}
				break;
			}
			case R.id.nav_instruction:
			case R.id.nav_lane_assist_container: {
				if(navState != null) {
					AnalyzeJobIntentService.enqueueAnnounce(this, navState);
				}
				break;
			}
			// Both the container and the button show the same confirmation; the route is removed
			// only through the OK listener.
			case R.id.nav_remove_dest_container:
			case R.id.nav_remove_dest: {
				k.a_2 builder = new k.a_2(this);
				builder.d(R.string.warning_remove_route);
				builder.e(android.R.string.cancel, null);
				builder.i(android.R.string.ok, new ReloadClickListener2(this));
				builder.l();
				break;
			}
			case R.id.nav_remove_via: {
				// The via name is needed for the message, so the dialog shows only when the via
				// placemark and its place exist.
				if(navState != null && navState.viaPlacemark != null && navState.viaPlacemark.teltaVex != null) {
					Placemark next = navState.viaPlacemark;
					String name = next.teltaVex.getName();
					String warning = getString(R.string.warning_remove_next_via, name);
					k.a_2 builder = new k.a_2(this);
					// The via name appears in bold within the warning text.
					builder.a.f = MapUtils.highlightText(warning, name, new StyleSpan(Typeface.BOLD));
					builder.i(android.R.string.ok, new NavigateToPlaceListener(this, next));
					builder.e(android.R.string.cancel, null);
					builder.l();
				}
				break;
			}
			case R.id.nav_remove_via_container: {
				if(navState != null && navState.viaPlacemark != null && navState.viaPlacemark.teltaVex != null) {
					Placemark next = navState.viaPlacemark;
					String name = next.teltaVex.getName();
					String warning = getString(R.string.warning_remove_next_via, name);
					k.a_2 builder = new k.a_2(this);
					builder.a.f = MapUtils.highlightText(warning, name, new StyleSpan(Typeface.BOLD));
					builder.i(android.R.string.ok, new NavigateToPlaceListener(this, next));
					builder.e(android.R.string.cancel, null);
					builder.l();
				}
				break;
			}
			case R.id.nav_mail_container: {
				// Opening mail clears the first-message flag so it is not treated as first again.
				MapUtils.getAppPreferences(v.getContext()).edit().putBoolean("PREFS_FIRST_MESSAGE", false).apply();
				mapController.showMessages();
				break;
			}
			case R.id.nav_mile_marker: {
				TeltaVex currentTeltaVex = Application.getCurrentTeltaVex();
				if (currentTeltaVex != null) {
					// poiId must be numeric: Long.parseLong throws NumberFormatException on
					// anything else.
					if (currentTeltaVex.poiId != null && !TextUtils.isEmpty(currentTeltaVex.poiId)) {
						PoiJobIntentService.enqueueFetchPoi(this, Long.parseLong(currentTeltaVex.poiId), false);
					}
				}
				break;
			}
			case R.id.nav_volume_container:{
				Menu menu = navigationView.getMenu();
				int[] ids = new int[]{R.id.action_nav_shortcut1, R.id.action_nav_shortcut2, R.id.action_nav_shortcut3};
				// Shortcut items without a label are hidden; labelled ones take the label as
				// title.
				for (int i = 0; i < ids.length; i++) {
					int id = ids[i];
					String label = SettingsPrefs.getShortcutLabel(this, id);
					if (TextUtils.isEmpty(label)) {
						menu.findItem(id).setVisible(false);
					} else {
						menu.findItem(id).setTitle(label).setVisible(true);
					}
				}
				break;
			}
			case R.id.nav_next: {
				Intent details = new Intent(MainActivity.this, RouteDetailsActivity.class)
						.putExtra("com.albetia.smartbusroute4.RouteDetailsActivity.extra_nav_info", navState);
				// Request code 246 identifies the result from the route details screen; navState
				// may be null here.
				startActivityForResult(details, 246);
				break;
			}
			case R.id.nav_satellite_toggle_container: {
				onNavigationItemSelected(navigationView.getMenu().findItem(R.id.action_nav_satellite));
				break;
			}
			case R.id.nav_reroute_now: {
				Route route = RouteRepository.getInstance2().getRoute();
				Vehicle vehicle = RouteRepository.getInstance2().loadVehicle();
				if (route != null && vehicle != null) {
					MapUtils.setOrientationLocked(this, true);
					Location loc = (locationBinder == null) ? null : locationBinder.getLocation();
					// Rerouting starts from the current fix when one is available, otherwise from
					// the route's saved start.
					TeltaVex start = loc == null ? route.startPlace :
							new TeltaVex.Builder(loc).build();
					Route.Builder routeBuilder = new Route.Builder(route);
					routeBuilder.startPlace = start;
					// The saved start is not reused, so the new route begins where the vehicle is.
					routeBuilder.useOriginalStart = false;
					route = routeBuilder.build();
					alertsPanel.setVisibility(View.GONE);
					scheduleEntranceSurvey(null);
					// Speed and bearing are passed only when the fix reports them, else null.
					RouteJobIntentService.enqueueRoute(this, route, vehicle,
							(loc == null || !loc.hasSpeed()) ? null : loc.getSpeed(),
							(loc == null || !loc.hasBearing()) ? null : loc.getBearing(),
							2);
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_open")) {
			// The flag is OR-ed so an earlier pending request is not lost, and the extra is
			// removed so the same intent does not trigger again.
			pendingOpenMessages |= intent.getBooleanExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_open",
					false);
			intent.removeExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_open");
			UnreadMessagesFragment messages = mapController;
			// Messages open now only when some are unread; otherwise pendingOpenMessages stays
			// set.
			if (messages != null && messages.getUnreadCount() > 0) {
				pendingOpenMessages = false;
				mapController.showMessages();
			}
		}
		Uri uri = getIntentUri(intent);
		// The data is cleared only when processUri returns something other than -1.
		if (uri != null && processUri(uri) != -1) {
			intent.setData(null);
		}
	}

}
