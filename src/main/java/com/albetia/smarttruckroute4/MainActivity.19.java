package com.albetia.smarttruckroute4;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.Route;
import com.albetia.route_lib.model.Vehicle;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;

import app.core.common.BaseMapFragment;
import app.billing.ScrollingActivity;
import app.lookup.CheckBoxDialogHelper;
import app.ui.BearingAnimateCallback;
import app.ui.DelegateClickListener;
import app.ui.PendingReportDismissListener;
import app.core.main.overlay.OverlayFragment;
import app.map.overlay.UnreadMessagesFragment;
import app.settings.RouteSettingsFragment;
import app.settings.SettingsPrefs;
import app.route.map.MapItemRegistry;
import app.core.main.util.Utils;
import app.teltavex.Placemark;
import app.teltavex.RouteRepository;
import app.teltavex.RouteStep;
import app.lib.geo.GeoMath;

public class MainActivity extends ScrollingActivity implements NavigationView.OnNavigationItemSelectedListener, BaseMapFragment.MapFragmentListener, UnreadMessagesFragment.UnreadListener, OverlayFragment.OverlayListener, c.h.b.a_2.b_2, NavPanelFragment.NavPanelListener, InfocardFragment.InfocardListener {
	public ImageView arrowImage;
	public NavigationView navigationView;
	public View mapOverlayView;
	public LocationUpdateService.LocationBinder locationBinder;
	public TextView etaText;
	public View searchBar;
	public View routePanel;
	public View topPanel;
	public Route currentRoute;
	public Vehicle pendingVehicle;
	public View bottomPanel3;
	public GoogleMap googleMap;
	public Marker locationMarker;
	public Marker startMarker;
	public boolean fullscreenNav;
	public Marker endMarker;
	public Polyline routePolyline;
	public boolean cameraLocked;
	public int mapPadding;
	public MapItemRegistry markerManager;
	public MapScaleView scaleView;
	public NavPanelFragment navPanelFragment;
	public InfocardFragment infocardFragment;
	public View alertsPanel;
	public TextView etaText3;
	public Point screenSize;
	public TextView addressDestinationText;
	public TextView destinationStatsAltText;
	public View streetViewContainer;
	public TextView addressText;
	public TeltaVex selectedPlace;
	public boolean circlesVisible;
	public View bannerView;
	public float lastZoom = -1.0F;
	public boolean dataChanged = false;
	public boolean cursorLoaded = false;
	public boolean hasPendingReports = false;
	public Cursor cursor = null;
	public boolean eldWarningShown = false;
	public CheckBoxDialogHelper pendingAlert = null;
	public boolean isMapPickingMode = false;
	
	public final void updateNavMenu2() {
		if(Utils.isActivityFinished(this)) return;
		Menu menu = navigationView.getMenu();
		int[] shortcutIds = new int[]{
			R.id.action_nav_shortcut1,
			R.id.action_nav_shortcut2,
			R.id.action_nav_shortcut3,
		};
		// In map-picking mode the shortcuts, report, itinerary, exit items and the whole route
		// group are hidden; only the map layer toggles follow the side-menu settings.
		if(isMapPickingMode) {
			for(int id : shortcutIds){
				menu.findItem(id).setVisible(false);
			}
			menu.findItem(R.id.action_nav_buildings).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_buildings));
			menu.findItem(R.id.action_nav_poi).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_poi));
			menu.findItem(R.id.action_nav_satellite).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_satellite));
			menu.findItem(R.id.action_nav_terrain).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_terrain));
			menu.findItem(R.id.action_nav_traffic).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_traffic));
			menu.findItem(R.id.action_nav_brightness).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_brightness));
			menu.findItem(R.id.action_nav_odo_report).setVisible(false);
			menu.findItem(R.id.action_nav_eld_report).setVisible(false);
			menu.findItem(R.id.action_nav_itineraries).setVisible(false);
			menu.findItem(R.id.action_nav_refresh_loadboards).setVisible(false);
			menu.findItem(R.id.action_nav_open_menu).setVisible(false);
			menu.findItem(R.id.action_nav_exit).setVisible(false);
			menu.setGroupVisible(R.id.action_nav_group_route, false);
			return;
		}
		for(int id : shortcutIds){
			String title = SettingsPrefs.getShortcutLabel(this, id);
			// A shortcut with an empty label is hidden instead of being shown untitled.
			if(TextUtils.isEmpty(title)){
				menu.findItem(id).setVisible(false);
			} else {
				menu.findItem(id).setTitle(title).setVisible(true);
			}
		}
		menu.findItem(R.id.action_nav_buildings).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_buildings));
		menu.findItem(R.id.action_nav_poi).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_poi));
		menu.findItem(R.id.action_nav_satellite).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_satellite));
		menu.findItem(R.id.action_nav_terrain).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_terrain));
		menu.findItem(R.id.action_nav_traffic).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_traffic));
		menu.findItem(R.id.action_nav_brightness).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_brightness));
		menu.findItem(R.id.action_nav_odo_report).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_odo_report));
		menu.findItem(R.id.action_nav_eld_report).setVisible(SettingsPrefs.isEldEnabled(this) && SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_eld_report));
		menu.findItem(R.id.action_nav_itineraries).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_itineraries));
		menu.findItem(R.id.action_nav_refresh_loadboards).setVisible(false);
		menu.findItem(R.id.action_nav_open_menu).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_open_menu));
		menu.findItem(R.id.action_nav_exit).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_exit));
		RouteRepository repo = RouteRepository.getInstance2();
		if(repo.hasRoute()){
			menu.setGroupVisible(R.id.action_nav_group_route, true);
			menu.findItem(R.id.action_nav_route_details).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_route_details));
			menu.findItem(R.id.action_nav_route_via).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_route_via));
			menu.findItem(R.id.action_nav_zoom_route).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_zoom_route));
			menu.findItem(R.id.action_nav_high_wind_alerts).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_high_wind_alerts));
			menu.findItem(R.id.action_nav_clear_route).setVisible(SettingsPrefs.isSideMenuItemEnabled(this, R.id.action_nav_clear_route));
			// The route panel is only refilled from the last placemark when the nav panel is not
			// ready and either the ETA or the destination text is still empty.
			if(!isNavPanelReady() && (TextUtils.isEmpty(etaText3.getText()) || TextUtils.isEmpty(addressDestinationText.getText()))){
				Placemark placemark = RouteRepository.getInstance2().getLastPlacemark();
				if(placemark != null && placemark.teltaVex != null) {
					updateRoutePanel(placemark.teltaVex);
				}
			}
		}else{
			menu.setGroupVisible(R.id.action_nav_group_route, false);
		}
	}
	
	public final void selectLocation(final LatLng latLng) {
		if(Utils.isActivityFinished(this)) return;
		// The markers and map must all exist, because both markers are moved to the chosen point
		// below.
		if(googleMap == null || endMarker == null || startMarker == null) {
			return;
		}
		
		TeltaVex.Builder placeBuilder = new TeltaVex.Builder();
		placeBuilder.setLocation(latLng.latitude, latLng.longitude);
		placeBuilder.name = new LatLon(latLng.latitude, latLng.longitude).toString();
		final TeltaVex place = placeBuilder.build();
		// The reverse lookup runs in the background; until it returns, the place is named by its
		// coordinates.
		GeoPlacesJobIntentService.enqueueLookup(this, place, null);
		
		infocardFragment.reset();
		if(infocardFragment.showPlace(place, null)) {
			endMarker.setVisible(false);
			startMarker.setVisible(true);
			startMarker.showInfoWindow();
		}
		
		setNavigationMode(false);
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null){
			actionBar.g();
		}
		// In landscape the infocard takes the left side of the map, in portrait the top, so the
		// map is padded by the full width or height on that side.
		if(screenSize.x > screenSize.y){
			setMapPadding(screenSize.x, 0, 0, 0);
		} else {
			setMapPadding(0, screenSize.y, 0, 0);
		}
		Utils.fadeOut(searchBar);
		routePanel.setVisibility(View.GONE);
		
		startMarker.setPosition(latLng);
		endMarker.setPosition(latLng);
		
		Utils.moveCamera(googleMap, latLng.latitude, latLng.longitude, 0.0F, 0.0F, -2.0F, true, true);
		
		// A FragmentTransaction can throw IllegalStateException after the state is saved; in that
		// case the card is simply not shown.
		if(!infocardFragment.isVisible()){
			try {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ta = new BackStackRecord(fm);
				ta.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in);
				ta.m(infocardFragment);
				ta.e();
			} catch (IllegalStateException e){
				e.printStackTrace();
			}
		}
	}
	
	public final void showNavPanel(){
		// A locked camera uses no padding at all.
		if(cameraLocked){
			setMapPadding(0, 0, 0, 0);
		}else{
			// The map centre is pushed down by a third of the screen height so the vehicle sits
			// lower in view, with room kept for the instruction panel at the bottom.
			setMapPadding(0, screenSize.y + (screenSize.y / 3), 0, navPanelFragment.getInstructionHeight());
		}
		getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorBlack));
		navigationView.c(0).setBackgroundResource(R.drawable.nav_panel_gradient);
		navPanelFragment.clearNavPanel();
		try {
			applyFullscreenFlags();
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ta = new BackStackRecord(fm);
			ta.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_in);
			ta.m(navPanelFragment);
			ta.f();
		} catch (IllegalStateException e){
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean previewRoute(TeltaVex src, TeltaVex dst, TeltaVex[] places) {
		Route.Builder rb = new Route.Builder();
		rb.startPlace = src;
		rb.endPlace = dst;
		rb.setSize(RouteSettingsFragment.getSize(this));
		rb.setType(SettingsPrefs.getRouteType(this));
		rb.setMinimizeTolls(SettingsPrefs.isMinimizeTolls(this));
		rb.avoidTolls = SettingsPrefs.isAvoidTolls(this);
		rb.avoidTunnels = SettingsPrefs.isAvoidTunnels(this);
		rb.dropAvoidPoints = GeoMath.isDropAvoidPoints(this);
		rb.signedOffset = Utils.getSignedOffset(this);
		Route route = rb.build();
		int routeType = route.routeType;
		// route types 1, 2 and 21 use a default vehicle instead of the selected one
		Vehicle vehicle = routeType != 1 && routeType != 2 && routeType != 21
			? SettingsPrefs.getSelectedVehicle(this)
			: Vehicle.createDefault(0);
		Context applicationContext = getApplicationContext();
		// The preview is queued on the application context so the work is not tied to this
		// activity's lifetime; the route and vehicle travel as intent extras.
		JobIntentService.enqueueWork(applicationContext, RouteJobIntentService.class, 2147470647,
			new Intent(applicationContext, RouteJobIntentService.class)
				.setAction("com.albetia.smartbusroute4.services.broadcast.route_intent_service.action.route_preview")
				.putExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.param_route", route)
				.putExtra("com.albetia.smartbusroute4.services.broadcast.route_intent_service.extra.param_vehicle", vehicle));
		return true;
	}
	
	public final void updatePendingReports() {
		// Nothing is done until the cursor load has finished, so an early call does not clear the
		// pending flag or the count text.
		if (!cursorLoaded) {
			return;
		}
		if (cursor == null) {
			hasPendingReports = false;
		}
		if (Utils.isActivityFinished(this)) return;
		int pendingReports = 0;
		if (cursor == null) {
			etaText.setText(null);
		} else {
			pendingReports = cursor.getCount();
			if (pendingReports == 0) {
				hasPendingReports = false;
			} else if (!hasPendingReports && !Application.isTrackingEnabled()) {
				hasPendingReports = true;
				SharedPreferences pref = Utils.getAppPreferences(this);
				// The warning shows at most once per run while reports stay pending:
				// hasPendingReports is set before showing and only cleared when the count drops to
				// zero or the cursor goes away.
				if (!pref.getBoolean("DoNotShowWarningHavePendingReport", false)) {
					Resources res = getResources();
					// The count is passed both as the plural selector and implicitly fixes which
					// template is used; the marker string is inserted as text so its position can
					// be found and swapped for a drawable.
					String template = res.getQuantityString(R.plurals.warning_have_pending_report, pendingReports, "!@PLACEHOLDER@!");
					int offset = TextUtils.indexOf(template, "!@PLACEHOLDER@!");
					Drawable icon = Utils.getTintedDrawable(this, R.drawable.vec_ic_report_problem, ContextCompat.getColor(this, R.color.colorBlack));
					icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
					SpannableString message = new SpannableString(template);
					// the placeholder is 15 characters long and is replaced by the icon
					message.setSpan(new ImageSpan(icon), offset, offset + 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					AlertDialog.Builder adb = new AlertDialog.Builder(this);
					AlertController.AlertParams params = adb.P;
					params.f = message;
					params.g = "Open first location";
					params.h = new DelegateClickListener(this);
					adb.e(R.string.action_not_now, null);
					adb.P.o = new PendingReportDismissListener(this);
					AlertDialog ad = adb.a();
					this.pendingAlert = new CheckBoxDialogHelper(ad, null);
					pendingAlert.checkBox.setText(R.string.warning_do_not_show_again);
					pendingAlert.dialog.show();
				}
			}
			etaText.setText(getString(R.string.map_action_mail_count, pendingReports));
		}
		// The overlay shows only when tracking is off and at least one report is pending; a null
		// cursor leaves pendingReports at 0 and hides it.
		mapOverlayView.setVisibility(Application.isTrackingEnabled() || pendingReports == 0 ? View.GONE : View.VISIBLE);
	}

	public final void bindLocationService(){
		// The service is bound only once; handleActivityResult runs on every call, whether or not
		// a bind happened.
		if(!locationServiceConnection.bound){
			Intent serviceIntent = new Intent(getApplicationContext(), LocationUpdateService.class);
			bindService(serviceIntent, locationServiceConnection, BIND_AUTO_CREATE);
		}
		handleActivityResult();
	}
	
	/**
	 * Recalculate route for new start location.
	 * @return true if request was sent.
	 */
	@Override
	public boolean calculateRoute(TeltaVex[] places) {
		// Before the location service is bound, the application's last known location is used
		// instead.
		Location location = (locationBinder==null) ? Application.getLastLocation() : locationBinder.getLocation();
		RouteRepository repo = RouteRepository.getInstance2();
		Route initialRoute = repo.getRoute();
		Vehicle vehicle = repo.loadVehicle();
		// Without both a stored route and a stored vehicle there is nothing to recalculate;
		// returning false tells the caller no request was sent and leaves the orientation lock
		// untouched.
		if(initialRoute == null || vehicle == null){
			return false;
		}
		
		// Orientation is locked before the request is queued; the code that unlocks it is outside
		// this method.
		Utils.setOrientationLocked(this, true);
		TeltaVex startPlace = initialRoute.startPlace;
		// With preserveStart set, the stored start place is kept even when a fix exists, and speed
		// and bearing are not sent either, so the service has no motion hints for a start that is
		// not the current position.
		if(location != null && !initialRoute.preserveStart) {
			startPlace = new TeltaVex.Builder(location).build();
		}
		Route.Builder rb = new Route.Builder(initialRoute);
		rb.startPlace = startPlace;
		for(TeltaVex place : places){
			rb.places.add(place);
		}
		
		// The previous route and vehicle are cleared so that panels showing route data do not use
		// the old result while the new one is computed.
		this.currentRoute = null;
		pendingVehicle = null;
		alertsPanel.setVisibility(View.GONE);
		scheduleEntranceSurvey(null);

		Float bearing = null;
		Float speed = null;
		if(location != null && !initialRoute.preserveStart && location.hasSpeed()){
			speed = location.getSpeed();
		}
		if(location != null && !initialRoute.preserveStart && location.hasBearing()){
			bearing = location.getBearing();
		}
		RouteJobIntentService.enqueueRoute(this, rb.build(), vehicle, speed, bearing, 6);
		return true;
	}

	public final void exitImmersiveMode(){
		// Only undoes the flags when fullscreen navigation was in use.
		if(fullscreenNav) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			View decorView = getWindow().getDecorView();
			decorView.setSystemUiVisibility(0);
		}
	}
	
	@Override
	public void onPoiReached(RouteStep routeStep, TeltaVex teltaVex) {
		final LatLon previousPosition = routeStep.endPosition;
		if (previousPosition == null) {
			return;
		}
		final LatLon poiPosition = teltaVex.position;
		if(googleMap == null){
			return;
		}
		setNavigationMode(false);
		// Resetting lastZoom to -1 marks the zoom as unknown, since the camera is about to be
		// moved away from navigation.
		lastZoom = -1;
		final LatLng center = Utils.toLatLng(poiPosition);

		LatLngBounds.Builder bb = new LatLngBounds.Builder();
		bb.include(Utils.toLatLng(previousPosition));
		bb.include(center);
		LatLngBounds bounds = bb.build();

		float[] results = new float[2];
		// results[0] receives the distance and results[1] the initial bearing, which is why the
		// array needs two elements.
		Location.distanceBetween(previousPosition.latitude, previousPosition.longitude, poiPosition.latitude, poiPosition.longitude, results);
		// initial bearing from the step end towards the place
		float bearing = results[1];

		// 48 dp of padding, for example 144 px on a density-3.0 screen.
		int padding = Math.round(getResources().getDisplayMetrics().density * 48.0F);
		CameraUpdate cameraUpdate;
		// newLatLngBounds with padding alone throws IllegalStateException when the map has not
		// been laid out yet; the fallback sizes the bounds from the full display instead.
		try {
			cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding);
		}catch(IllegalStateException e){
			DisplayMetrics dm = getResources().getDisplayMetrics();
			cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, dm.widthPixels, dm.heightPixels, padding);
		}
		try {
			// A 100 ms fit to both points; the callback then applies the bearing around the place.
			googleMap.animateCamera(cameraUpdate, 100, new BearingAnimateCallback(this, bearing, center));
		} catch (IllegalStateException ignored) {

		}
	}

	public final void checkEldStatus(){
		if(locationBinder != null){
			locationBinder.setTracking(true);
			// The warning about a missing ELD status (-1) is shown at most once per activity
			// instance, and only once the location binder exists.
			if((SettingsPrefs.getEldStatus(MainActivity.this) == -1) && !eldWarningShown){
				eldWarningShown = true;
				AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
				adb.k(R.string.warning_eld_no_status);
				adb.d(R.string.warning_eld_abbreviations);
				adb.i(android.R.string.ok, null);
				adb.l();
			}
		}
	}

	@Override
	public boolean showLocation(LatLon position) {
		GoogleMap map = this.googleMap;
		if(map == null){
			return false;
		}
		Utils.moveCamera(map, position.latitude, position.longitude, 0.0F, 0.0F, -2.0F, true, true);
		return true;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}
	
}
