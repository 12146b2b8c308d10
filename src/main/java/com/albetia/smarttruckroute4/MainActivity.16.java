package com.albetia.smarttruckroute4;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.JobIntentService;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.BackStackRecord;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.route_lib.model.Restriction;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.AccountJobIntentService;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.RouteJobIntentService;
import com.albetia.smarttruckroute4.services.RouteUpdateService;
import com.albetia.smarttruckroute4.services.TextToSpeechService;
import app.billing.RouteMapFragment;
import app.billing.RoutePoint;
import app.billing.ScrollingActivity;
import app.lookup.CheckBoxDialogHelper;
import app.ui.HelpMenuClickListener;
import app.common.main.PositiveClickListener;
import app.ui.SaveVoicePromptDismissListener;
import app.common.main.StartupRunnable;
import app.map.overlay.MapFragmentConstants;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.route.map.MapItem;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import java.util.List;

public class MainActivity extends ScrollingActivity implements
		NavigationView.OnNavigationItemSelectedListener, RouteMapFragment.MapFragmentListener,
		UnreadMessagesFragment.UnreadListener, WeatherLayerMapFragment.OverlayListener,
		ActivityCompat.OnRequestPermissionsResultCallback, NavPanelFragment.NavPanelListener,
		InfocardFragment.InfocardListener
{
	public ActionBarDrawerToggle drawerToggle;
	public DrawerLayout drawerLayout;

	// Data
	public boolean isRouteDirty = false;
	public boolean satelliteEnabled;
	public boolean circlesVisible;
	public boolean fullscreenNav;
	public boolean isMapPickingMode = false;

	public MapScaleView scaleView;
	public Handler handler2;
	public Marker startMarker, endMarker;
	public View routePanel, infoPanel, streetViewContainer, alertsPanel;
	public NavPanelFragment navPanelFragment;
	public InfocardFragment infocardFragment;
	public Polyline alternatePolyline;
	public MapFragmentConstants mapController;
	public MapItemRegistry markerManager;
	public GoogleMap googleMap;
	public Point screenSize;
	public boolean dataChanged = false, isActivityVisible;
	public LocationUpdateService.LocationBinder locationBinder;

	// Keeps zooming out until the target is no longer above the visible map area
	public class ZoomOutUntilVisibleCallback implements GoogleMap.CancelableCallback
	{
		public final LatLng target;

		public ZoomOutUntilVisibleCallback(LatLng target)
		{
			this.target = target;
		}

		@Override
		public void onFinish()
		{
			try
			{
				GoogleMap map = MainActivity.this.googleMap;
				// Zooming out repeats only while the map is above its minimum zoom and the target
				// projects above the top edge (negative y); either check failing ends the chain,
				// so it cannot loop forever at minimum zoom.
				if(map != null && map.getCameraPosition().zoom > MainActivity.this.googleMap.getMinZoomLevel()
						&& MainActivity.this.googleMap.getProjection().toScreenLocation(target).y < 0)
				{
					// Passing this callback again makes each 100 ms zoom-out step re-test the
					// target when it finishes.
					MainActivity.this.googleMap.animateCamera(CameraUpdateFactory.zoomOut(), 100, this);
				}
			}
			catch(IllegalStateException ignored){}
		}

		@Override
		public void onCancel()
		{
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Let the drawer toggle handle the app icon (home) button
		boolean handled = false;
		// The home button is handled before closeOpenPanels so tapping it toggles the drawer
		// without first closing panels.
		if(item != null && item.getItemId() == android.R.id.home)
		{
			drawerToggle.g();
			handled = true;
		}
		if (handled) return true;

		closeOpenPanels();

		int id = item.getItemId();
		switch (id)
		{
			case R.id.action_open_side_menu:
				drawerLayout.openDrawer(GravityCompat.START, true);
				break;
			case R.id.action_manual:
				MapUtils.openUrl(this, getString(R.string.flavors_app_website_manual_pdf), R.string.error_no_app_available);
				break;
			case R.id.action_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.action_speak:
				try
				{
					// A stored value of -1 (or no value) means the voice-search notice has never
					// been dismissed with the checkbox, so the notice is shown instead of starting
					// recognition.
					if(MapUtils.getPreferences(this).getInt("PREFS_WARN_NEW_VOICE_FEATURE", -1) == -1)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						CharSequence text = MapUtils.spanText("You can now search for nearby truck stops by simply saying:\n\n\u00A0\u00A0\"NEARBY TRUCK STOPS\"", "\"NEARBY TRUCK STOPS\"", new StyleSpan(Typeface.BOLD_ITALIC));
						AlertDialog alertDialog = builder.setMessage(text)
								.setPositiveButton(android.R.string.ok, new PositiveClickListener(this))
								.create();

						CheckBoxDialogHelper helper = new CheckBoxDialogHelper(alertDialog, null);
						alertDialog.setOnDismissListener(new SaveVoicePromptDismissListener(this, helper));
						helper.checkBox.setText(R.string.warning_do_not_show_again);
						helper.dialog.show();
					}
					else
					{
						Intent microphoneIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
								.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
								.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.warning_find_address_speak_instructions));
						// The result arrives in onActivityResult under request code 243; the codes
						// 243, 244 and 248 must match the ones handled there.
						startActivityForResult(microphoneIntent, 243);
					}
				}
				catch(ActivityNotFoundException a)
				{
					a.printStackTrace();
				}
				break;
			case R.id.action_contacts:
				try
				{
					Intent addressPickerIntent = new Intent(Intent.ACTION_PICK)
							.setType(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE);
					startActivityForResult(addressPickerIntent, 248);
				}
				catch(ActivityNotFoundException a)
				{
					a.printStackTrace();
				}
				break;
			case R.id.action_favorites:
				Intent intent = new Intent(this, FavoritesActivity.class);
				startActivityForResult(intent, 244);
				break;
			case R.id.action_help:
				MapUtils.openUrl(this, getString(R.string.app_website_help), R.string.error_no_app_available);
				break;
			case R.id.action_support:
				AlertDialog.Builder helpMenu = new AlertDialog.Builder(this);
				helpMenu.setTitle("Support Options").setItems(R.array.support_options, new HelpMenuClickListener(this))
						.show();
				break;
			case R.id.action_notifications:
			{
				Context applicationContext = getApplicationContext();
				Intent notificationsIntent = new Intent(applicationContext, AccountJobIntentService.class);
				notificationsIntent.setAction("com.albetia.smartbusroute4.services.broadcast.account_intent_service.action.get_alert_notifications");
				notificationsIntent.putExtra("com.albetia.smartbusroute4.services.broadcast.account_intent_service.extra_param_refresh", true);
				// Job id 2147477647 identifies work for AccountJobIntentService; JobIntentService
				// requires the same id for every enqueue to one service class.
				JobIntentService.enqueueWork(applicationContext, AccountJobIntentService.class, 2147477647, notificationsIntent);
			}
			break;
			case R.id.action_account:
				startActivity(new Intent(this, AccountActivity.class));
				break;


			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// isActivityVisible is set to true here, on pause, and not to false; readers of this flag
		// see true after the activity has paused.
		isActivityVisible = true;

		TextToSpeechService.stopRecording(this, true);

		// A pause that is not a finish keeps the location and route services running so tracking
		// survives the activity going to the background; only a finishing activity stops them.
		if(!isFinishing())
		{
			if(isRouteDirty)
			{
				isRouteDirty = false;
			}
		}
		else
		{
			stopService(new Intent(getApplicationContext(), LocationUpdateService.class));
			stopService(new Intent(getApplicationContext(), RouteUpdateService.class));
		}
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig)
	{
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		// Compact mode follows picture-in-picture only while tracking is on, the UI is not locked
		// and the user opted in.
		if (navPanelFragment != null && Application.isTrackingEnabled() && !MapUtils.isUiLocked(this))
		{
			boolean usePipMode = false;
			try
			{
				// A preference stored under this key with a non-boolean type throws
				// ClassCastException; it is then treated as false.
				usePipMode = MapUtils.getPreferences(this).getBoolean("PREFS_USE_PICTURE_IN_PICTURE_MODE", false);
			}
			catch(ClassCastException ignored){}

			if(usePipMode)
				navPanelFragment.setCompactMode(isInPictureInPictureMode);
		}
	}

	@Override
	public void onPoiClick(PointOfInterest poi)
	{
		// screenSize, googleMap and poi are all dereferenced below, so a click before setup or
		// with no POI is ignored.
		if(screenSize == null || googleMap == null || poi == null) return;

		if(isMapPickingMode)
			return;

		// The card is reset before the new place is shown so fields from a previous place or
		// restriction do not remain.
		infocardFragment.reset();

		Context context = infocardFragment.getContext();
		if(context != null )
		{
			// Create a new place from the POI
			TeltaVex.Builder teltaVexBuilder = new TeltaVex.Builder();
			teltaVexBuilder.name = poi.name;
			teltaVexBuilder.setLatLon(poi.latLng.latitude, poi.latLng.longitude);
			teltaVexBuilder.placeId = poi.placeId;
			infocardFragment.showPlace(teltaVexBuilder.build(), null);

			// Request more details
			if(infocardFragment.currentPlace != null)
			{
				// The request time stamps this lookup so a late reply for an earlier POI can be
				// told apart from the current one.
				infocardFragment.requestTime = SystemClock.elapsedRealtime();
				boolean lookup = false;
				try
				{
					lookup = MapUtils.getPreferences(context).getBoolean("PREFS_SHOW_GOOGLE_MAP_POIS_INFO", false);
				}
				catch(ClassCastException ignored){}
				if(lookup)
				{
					String placeId = poi.placeId;
					Long requestTime = infocardFragment.requestTime;
					Context applicationContext = context.getApplicationContext();
					Intent intent = new Intent(applicationContext, PoiJobIntentService.class);
					intent.setAction("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.get_place_by_id");
					// When requestTime is null only the place id goes into the bundle.
					if(requestTime != null)
					{
						intent.putExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.bundle",
								MapUtils.bundleOf(new String[]{"com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_place_id",
										"com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_request_code"},
										placeId, requestTime));
					}
					else
					{
						intent.putExtra("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.bundle",
								MapUtils.singleBundle("com.albetia.smartbusroute4.services.broadcast.pois_intent_service.extra.param_place_id",
										placeId));
					}
					// Job id 2147472647 is the fixed id for PoiJobIntentService work.
					JobIntentService.enqueueWork(applicationContext, PoiJobIntentService.class, 2147472647, intent);
				}
				else
				{
					GeoPlacesJobIntentService.enqueueFetchPlace(context, infocardFragment.currentPlace, infocardFragment.requestTime);
				}
			}
		}
		// Update views
		setNavigationMode(false);
		ActionBar supportActionBar = getSupportActionBar();
		if(supportActionBar != null)
			supportActionBar.g();

		// In landscape the padding is applied on the left, in portrait on the top, so the info
		// panel does not cover the centered POI.
		if(screenSize.x > screenSize.y)
			setMapPadding(screenSize.x, 0, 0, 0);
		else
			setMapPadding(0, screenSize.y, 0, 0);
		MapUtils.makeVisible(infoPanel);
		routePanel.setVisibility(View.GONE);
		streetViewContainer.setVisibility(View.GONE);

		// Update markers
		startMarker.setPosition(poi.latLng);
		endMarker.setPosition(poi.latLng);
		startMarker.setVisible(false);
		endMarker.setVisible(false);

		// Pass -2.0f as the zoom value when centering on the POI.
		MapUtils.moveCamera(googleMap, poi.latLng.latitude, poi.latLng.longitude, 0f, 0f, -2.0f, true, true);

		// Show the infocardFragment
		if(!infocardFragment.isVisible())
		{
			try
			{
				FragmentManager supportFragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction;
				// A fragment commit can throw IllegalStateException after the activity state has
				// been saved; the card is then not shown.
				transaction = new BackStackRecord(supportFragmentManager);

				transaction.k(android.R.anim.fade_in, android.R.anim.fade_in);
				transaction.m(infocardFragment);
				transaction.e();
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPolylineClick(Polyline polyline)
	{
		if(isMapPickingMode) return;

		if(!MapUtils.isUiLocked(this) && googleMap != null && mapController != null)
		{
			String polylineId = polyline.getId();
			// Did the user click on a restriction or alternate polyline?
			if (alternatePolyline != null && polylineId.equals(alternatePolyline.getId()))
			{
				RouteJobIntentService.enqueueSwitchToAltRoute(this);
			}
			else
			{
				Restriction restriction = null;
				MapItem mi = mapController.itemRegistry.mapItems.get(polylineId);
				RoutePoint p;
				// Only map items whose route point has rank 20000002 carry a restriction; other
				// polylines are ignored.
				if (mi != null && (p = mi.getRoute()) != null && p.rank == 20000002)
					restriction = p.restriction;
				if (restriction != null)
				{
					Restriction r2 = restriction;
					List<List<LatLon>> paths = r2.getPaths();
					// The bounds cover every point of every restriction path, and the card is
					// centered on their middle.
					LatLonBounds.Builder builder = new LatLonBounds.Builder();
					for (List<LatLon> path : paths)
						for (LatLon ll : path)
							builder.include(ll);

					LatLonBounds bounds = builder.build();
					TeltaVex.Builder teltaVexBuilder = new TeltaVex.Builder();
					teltaVexBuilder.latLon = bounds.center();
					teltaVexBuilder.viewBounds = bounds;
					teltaVexBuilder.name = this.getString(R.string.infocard_restriction);
					TeltaVex teltaVex = teltaVexBuilder.build();

					infocardFragment.reset();
					infocardFragment.showRestriction(teltaVex, r2);

					// Update views
					setNavigationMode(false);
					ActionBar supportActionBar = getSupportActionBar();
					if (supportActionBar != null)
						supportActionBar.g();

					if (screenSize.x > screenSize.y)
						setMapPadding(screenSize.x, 0, 0, 0);
					else
						setMapPadding(0, screenSize.y, 0, 0);
					MapUtils.makeVisible(infoPanel);
					routePanel.setVisibility(View.GONE);
					streetViewContainer.setVisibility(View.GONE);

					// Update markers
					startMarker.setVisible(false);
					endMarker.setVisible(false);

					// Center on bounds
					LatLngBounds latLngBounds = MapUtils.toLatLngBounds(bounds);
					// A 96 dp margin, converted to pixels; at density 2.0 this is 192 px.
					int px = Math.round(getResources().getDisplayMetrics().density * 96f);
					CameraUpdate cameraUpdate;
					try
					{
						// newLatLngBounds without a size throws IllegalStateException if the map
						// has not been laid out; the display size is then given explicitly.
						cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, px);
					}
					catch (IllegalStateException e)
					{
						// Fall back to the display size
						DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
						cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, displayMetrics.widthPixels, displayMetrics.heightPixels, px);
					}

					googleMap.animateCamera(cameraUpdate);

					// Show the infocardFragment
					if (!infocardFragment.isVisible())
					{
						try
						{
							FragmentManager supportFragmentManager = getSupportFragmentManager();
							FragmentTransaction transaction;
							transaction = new BackStackRecord(supportFragmentManager);

							transaction.k(android.R.anim.fade_in, android.R.anim.fade_in);
							transaction.m(infocardFragment);
							transaction.e();
						}
						catch (IllegalStateException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();

		if(Application.isAutoUpdateEnabled())
		{
			Handler handler = handler2;
			// handler2 may be null; the startup work is then skipped instead of being posted 5
			// seconds later.
			if(handler != null)
				handler.postDelayed(new StartupRunnable(this), 5000L);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request code 245 is the location permission; any denial asks again, full grant starts
		// updates at once.
		if(requestCode == 245)
		{
			// An empty result means the request was interrupted, so it is asked for again.
			if(grantResults.length > 0)
			{
				for (int i : grantResults)
				{
					if (i != PackageManager.PERMISSION_GRANTED)
					{
						requestLocationPermission();
						return;
					}
				}

				isRouteDirty = false;
				if(locationBinder != null)
					locationBinder.startUpdates(0L, 0L);
				else
					bindLocationService();
			}
			else
				requestLocationPermission();
		}
		else if(requestCode == 262)
		{
			if(grantResults.length > 0)
			{
				for (int i : grantResults)
				{
					if (i != PackageManager.PERMISSION_GRANTED)
					{
						return;
					}
				}
				navPanelFragment.lastReportTime = 0L;
				navPanelFragment.actionButton.performClick();
			}
		}
	}
}
