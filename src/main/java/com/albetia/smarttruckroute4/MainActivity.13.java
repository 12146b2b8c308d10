package com.albetia.smarttruckroute4;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.PoiJobIntentService;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import com.albetia.smarttruckroute4.services.TrafficPointJobIntentService;

import app.billing.ScrollingActivity;
import app.map.overlay.UnreadMessagesFragment;
import app.teltavex.MapShapesContract;
import app.teltavex.RouteRepository;
import app.teltavex.TripStatsContract;
import app.map.overlay.MapFragmentConstants;
import app.map.overlay.MapLayersFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.route.map.CrashLogUploader;
import app.route.map.DismissFinishListener;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import app.service.listeners.FirebaseTokenSuccessListener;
import app.settings.PoiSettingsFragment;
import app.settings.SettingsPrefs;
import app.support.util.common.IntentFactory;
import app.ui.ClearSelectionClickListener;
import app.ui.CorrectEntranceClickListener;
import app.ui.CursorItemClickListener;
import app.ui.DataSettingClickListener;
import app.ui.DelayedTogglePanelListener;
import app.ui.ExpandPanelClickListener;
import app.ui.LocateRouteClickListener;
import app.ui.LocationSettingsClickListener;
import app.ui.RefreshLoadsClickListener;
import app.ui.RouteMarkerClickListener;
import app.ui.RouteRefreshClickListener;
import app.ui.SatelliteMenuClickListener;
import app.ui.SearchLaunchClickListener;
import app.ui.SearchLongClickListener;
import app.ui.ShowPhotosClickListener;
import app.ui.StartNavigationClickListener;
import app.ui.StartRouteClickListener;
import app.ui.StreetViewClickListener;
import app.ui.UpdateAvailableListener;
import app.ui.ZoomInClickListener;
import app.ui.ZoomOutClickListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;

public class MainActivity extends ScrollingActivity implements NavigationView.OnNavigationItemSelectedListener,
		UnreadMessagesFragment.UnreadListener, MapLayersFragment.MapFragmentListener,
		WeatherLayerMapFragment.OverlayListener,
		c.h.b.a_2.b_2, NavPanelFragment.NavPanelListener,
		InfocardFragment.InfocardListener {

	public class CameraZoomOutCallback implements GoogleMap.CancelableCallback {
		public final LatLng target;

		public CameraZoomOutCallback(LatLng target) {
			this.target = target;
		}

		@Override
		public void onFinish() {
			try {
				if (googleMap != null) {
					if (googleMap.getCameraPosition().zoom > googleMap.getMinZoomLevel()) {
						if (googleMap.getProjection().toScreenLocation(this.target).y < 0) {
							googleMap.animateCamera(CameraUpdateFactory.zoomOut(), 100, this);
						}
					}
				}
			} catch (IllegalStateException ise) {
			}
		}

		@Override
		public void onCancel() {
		}
	}

	public abstract static class BoundServiceConnection implements ServiceConnection {
		public boolean bound = false;
	}

	public boolean autoRestoreEnabled;
	public ImageView arrowImage;
	public long lastEventTime;
	public boolean openedFromNotification;
	public boolean highWindsEnabled;
	public View photoContainer;
	public int lastScreenWidth;
	public View footerView;
	public int lastScreenHeight;
	public EditText mappickingDetails;
	public Toolbar toolbar;
	public boolean isSavedState;
	public DrawerLayout drawerLayout;
	public c.b.c.c_2 drawerToggle;
	public NavigationView navigationView;
	public View bottomPanel;
	public View mapOverlayView;
	public TextView etaText;
	public TextView distanceText;
	public View bottomPanel2;
	public d.b.a.d.a.a.b_2 appUpdateManager;
	public ImageView mapTypeButton;
	public Handler handler2;
	public View overlayButtons;
	public View routePanel;
	public View myLocationContainer;
	public View startNavigationContainer;
	public View gpsIsDisabledContainer;
	public View dataIsDisabledContainer;
	public TextView txtSystemInfo;
	public String pendingCirclePoi;
	public TextView txtSatInfo;
	public View circleOptionsContainer;
	public TextView statusText2;
	public View weatherOverlayView;
	public Bundle viaBundle;
	public MapFragmentConstants mapController;
	public GoogleMap googleMap;
	public boolean isMapLoaded;
	public Marker startMarker;
	public boolean fullscreenNav;
	public Marker endMarker;
	public boolean exitPending;
	public boolean useAutoZoom;
	public Polyline routePolyline;
	public boolean useAutoZoomMore;
	public boolean useAutoZoomLess;
	public boolean cameraLocked;
	public boolean showGoogleMapPois;
	public int mapPadding;
	public MapItemRegistry markerManager;
	public TeltaVex pendingPlace;
	public MapScaleView scaleView;
	public boolean zoomedToBounds;
	public NavPanelFragment navPanelFragment;
	public boolean dataChanged;
	public InfocardFragment infocardFragment;
	public boolean isActivityVisible;
	public View alertsPanel;
	public Bundle activityResultBundle;
	public TextView etaText3;
	public Point screenSize;
	public TextView addressDestinationText;
	public int currentZoom;
	public TextView addressText;
	public View bannerView;
	public TextView destinationStatsAltText;
	public boolean routeBegun;
	public View streetViewContainer;
	public final SparseArray<Bundle> savedFragmentStates = new SparseArray<>();
	public boolean isZoomedToCurrentLocation = false;
	public double poiWarnDistance = 11265.0;
	public boolean isInFollowMode = false;
	public boolean isUserLocated = false;
	public boolean cursorLoaded = false;
	public boolean hasPendingReports = false;
	public Cursor cursor = null;

	public final Runnable hideCircleOptionsRunnable = new Runnable() {
		@Override
		public void run() {
			pendingCirclePoi = null;
			if (!MapUtils.isDestroyed(MainActivity.this)) {
				if (circleOptionsContainer != null) {
					circleOptionsContainer.setVisibility(View.GONE);
				}
			}
		}
	};

	public boolean isMapPickingMode = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A stack trace left by an earlier crash is sent once; the same trace within ten minutes is skipped
		boolean crashed;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("stack.trace")));
			try {
				// The result of this lookup is discarded; the report body is built from app info,
				// OS release, a timestamp and the trace lines.
				getString(R.string.app_email_crash);
				StringBuilder builder = new StringBuilder();
				builder.append(String.format("%s, %s\n", MapUtils.getAppInfo(this), Build.VERSION.RELEASE));
				builder.append(System.currentTimeMillis());
				builder.append("\n\n");
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
					builder.append("\n");
				}
				String trace = builder.toString();
				// The builder always holds the header lines, so this is never empty here even for
				// an empty trace file.
				if (!TextUtils.isEmpty(trace)) {
					boolean upload = true;
					try {
						MessageDigest digest = MessageDigest.getInstance("MD5");
						digest.update(trace.getBytes(), 0, trace.length());
						String checksum = new BigInteger(1, digest.digest()).toString(16);
						SharedPreferences preferences = MapUtils.getPreferences(this);
						// A repeat of the same checksum within ten minutes is suppressed, and its
						// timestamp is refreshed, so a crash loop keeps extending the quiet window
						// instead of re-sending every ten minutes.
						if (preferences.getString("LAST_CRASH_REPORT_CHECKSUM", "").equals(checksum)) {
							long currentTimeMillis = System.currentTimeMillis();
							if (currentTimeMillis - preferences.getLong("LAST_CRASH_REPORT_TIMSTAMP", 0L)
									< TimeUnit.MINUTES.toMillis(10L)) {
								preferences.edit().putLong("LAST_CRASH_REPORT_TIMSTAMP", currentTimeMillis).apply();
								upload = false;
							}
						}
						// A new checksum, or the same one after the window has passed, is stored
						// with the current time so the next identical trace is measured from this
						// upload.
						if (upload) {
							preferences.edit().putString("LAST_CRASH_REPORT_CHECKSUM", checksum).apply();
							preferences.edit().putLong("LAST_CRASH_REPORT_TIMSTAMP", System.currentTimeMillis()).apply();
						}
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
					if (upload) {
						new CrashLogUploader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{trace});
					}
				}
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The file is deleted in finally so a trace is read at most once, even if reading
				// or uploading throws.
				deleteFile("stack.trace");
			}
			// Reached only when the file opened, even if its contents were not uploaded as a
			// duplicate.
			crashed = true;
		} catch (IOException e) {
			crashed = false;
		}

		setContentView(R.layout.activity_main);

		// onCreate may run again on the same object state; pending callbacks from the old handler
		// are dropped before replacing it.
		if (handler2 != null) {
			handler2.removeCallbacksAndMessages(null);
		}
		handler2 = new Handler(Looper.getMainLooper());

		d.b.a.d.a.a.r appUpdateComponent;
		// The component is built lazily once per process under a class lock so concurrent callers
		// share one instance.
		synchronized (d.b.a.c.a_2.class) {
			if (d.b.a.c.a_2.a == null) {
				Context applicationContext = getApplicationContext();
				// Falls back to the activity when the application context is null.
				d.b.a.d.a.a.g_2 appUpdateModule = new d.b.a.d.a.a.g_2(applicationContext == null
						? this : applicationContext);
				d.b.a.c.a_2.B(appUpdateModule, d.b.a.d.a.a.g_2.class);
				d.b.a.c.a_2.a = new d.b.a.d.a.a.r(appUpdateModule);
			}
			appUpdateComponent = d.b.a.c.a_2.a;
		}
		appUpdateManager = appUpdateComponent.f.a();

		Intent i = getIntent();

		boolean crashedFromStreetView = i.getBooleanExtra(
				"com.albetia.smartbusroute4.StreetViewActivity.extra.crash", false);

		// A street view crash only shows a warning; route data is cleared only for a crash
		// recorded in stack.trace.
		if (crashedFromStreetView) {
			Toast.makeText(MainActivity.this, MainActivity.this.getString(
					R.string.warning_street_view_crash), Toast.LENGTH_SHORT).show();
		} else if (crashed) {
			RouteRepository.getInstance().clearAllData();
		}

		if (i.hasExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_open")) {
			this.openedFromNotification = i.getBooleanExtra(
					"com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_open",
					false);
			// The extra is removed after reading so a later recreation with the same intent does
			// not count as opened from a notification again.
			i.removeExtra("com.albetia.smartbusroute4.services.broadcast.firebase_intent_service.extra.result_open");
		} else {
			this.openedFromNotification = false;
		}

		// Init repository
		Application application = Application.instance;
		if (RouteRepository.instance == null) {
			RouteRepository.instance = new RouteRepository(application);
		}

		// Default warning distance is 11265 m (about 7 miles); the earlier option raises it to
		// 16093 m (about 10 miles).
		this.poiWarnDistance = 11265.0;
		try {
			if (MapUtils.getPreferences(this).getBoolean("PREFS_WARN_POI_EARLIER", false)) {
				this.poiWarnDistance = 16093.0;
			}
		} catch (ClassCastException cce) {
		}
		this.isMapLoaded = SettingsPrefs.isMapLoaded(this);
		this.fullscreenNav = false;
		try {
			this.fullscreenNav = MapUtils.getPreferences(this).getBoolean("PREFS_FULLSCREEN_NAV", false);
		} catch (ClassCastException cce) {
		}
		this.exitPending = SettingsPrefs.isExitPending(this);

		this.useAutoZoom = true;
		try {
			this.useAutoZoom = MapUtils.getPreferences(this).getBoolean("PREFS_USE_AUTOZOOM", true);
		} catch (ClassCastException cce) {
		}

		this.useAutoZoomMore = false;
		try {
			this.useAutoZoomMore = MapUtils.getPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_MORE", false);
		} catch (ClassCastException cce) {
		}
		this.useAutoZoomLess = false;
		try {
			this.useAutoZoomLess = MapUtils.getPreferences(this).getBoolean("PREFS_USE_AUTOZOOM_LESS", false);
		} catch (ClassCastException cce) {
		}
		this.cameraLocked = SettingsPrefs.isCameraLocked(this);

		this.highWindsEnabled = SettingsPrefs.isHighWindsEnabled(this);

		this.lastScreenWidth = SettingsPrefs.getLastScreenWidth(this);
		this.lastScreenHeight = SettingsPrefs.getLastScreenHeight(this);

		this.showGoogleMapPois = true;
		try {
			this.showGoogleMapPois = MapUtils.getPreferences(this).getBoolean("PREFS_SHOW_GOOGLE_MAP_POIS", true);
		} catch (ClassCastException cce) {
		}

		this.mapPadding = SettingsPrefs.getMapPadding(this);
		this.routeBegun = SettingsPrefs.isRouteBegun(this);
		this.autoRestoreEnabled = SettingsPrefs.isAutoRestoreEnabled(this);

		this.isActivityVisible = true;

		// On first launch only, and not on a recreation, map POIs are turned on by default.
		if (Application.isFirstLaunch() && savedInstanceState == null) {
			IntentFactory.setPreference(this,
					"PREFS_MAP_OPTIONS_POIS", true);
		}

		// Set up a panel.
		{
			c.m.b.q fragmentManager = getSupportFragmentManager();
			Fragment fragment = fragmentManager.H(
					R.id.fragment_nav_panel);
			if (fragment instanceof NavPanelFragment) {
				this.navPanelFragment = (NavPanelFragment) fragment;
			}
			fragment = fragmentManager.H(
					R.id.fragment_infocard);
			if (fragment instanceof InfocardFragment) {
				this.infocardFragment = (InfocardFragment) fragment;
			}
		}

		// The status bar colour is stored in currentZoom here.
		this.currentZoom = getWindow().getStatusBarColor();

		markerManager = new MapItemRegistry();

		// Saved state is restored only when there was no crash; after a crash the activity starts
		// as if fresh.
		if (!crashed && savedInstanceState != null) {
			this.isSavedState = true;
			this.activityResultBundle = savedInstanceState.getBundle("SAVED_STATE_ACTIVITYRESULT_BUNDLE");
			this.isUserLocated = savedInstanceState.getBoolean("SAVED_STATE_ISUSERLOCATED", false);
			this.viaBundle = savedInstanceState.getBundle("com.albetia.smartbusroute4.viaactivity.extra_via_bundle");
			this.hasPendingReports = savedInstanceState.getBoolean("SAVED_STATE_HASPENDINGREPORTS", false);
			// With GPS off, tracking is disabled and follow mode is forced off regardless of what
			// was saved.
			if (MapUtils.isGpsDisabled(this)) {
				Application.setTrackingEnabled(false);
				this.isInFollowMode = false;
			} else {
				this.isInFollowMode = savedInstanceState.getBoolean("SAVED_STATE_ISINFOLLOWMODE", false);
			}

			this.isMapPickingMode = savedInstanceState.getBoolean("SAVED_STATE_MAPPICKINGMODE", false);
			this.pendingPlace = (TeltaVex) savedInstanceState.getParcelable("SAVED_STATE_MAPPICKINGGEOPLACE");
			// An open infocard is shown with the nav panel hidden; they are never both shown by
			// this block.
			if (savedInstanceState.getBoolean("SAVED_STATE_ISINFOCARDOPENED", false)) {
				c.m.b.a_2 fragmentTransaction = new c.m.b.a_2(getSupportFragmentManager());
				fragmentTransaction.m(this.infocardFragment);
				fragmentTransaction.e();
				fragmentTransaction = new c.m.b.a_2(getSupportFragmentManager());
				fragmentTransaction.i(this.navPanelFragment);
				fragmentTransaction.e();
			} else {
				c.m.b.a_2 fragmentTransaction = new c.m.b.a_2(getSupportFragmentManager());
				fragmentTransaction.i(this.infocardFragment);
				fragmentTransaction.e();
				// With the infocard closed, the nav panel is shown only while tracking is enabled.
				if (Application.isTrackingEnabled()) {
					fragmentTransaction = new c.m.b.a_2(getSupportFragmentManager());
					fragmentTransaction.m(this.navPanelFragment);
					fragmentTransaction.e();
				} else {
					fragmentTransaction = new c.m.b.a_2(getSupportFragmentManager());
					fragmentTransaction.i(this.navPanelFragment);
					fragmentTransaction.e();
				}
			}
		} else {
			this.isSavedState = false;
			c.m.b.a_2 fragmentTransaction = new c.m.b.a_2(getSupportFragmentManager());
			fragmentTransaction.i(this.infocardFragment);
			fragmentTransaction.e();
			fragmentTransaction = new c.m.b.a_2(getSupportFragmentManager());
			fragmentTransaction.i(this.navPanelFragment);
			fragmentTransaction.e();
		}
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		c.b.c.a_2 supportActionBar = getSupportActionBar();
		if (supportActionBar != null) {
			supportActionBar.q(false);
		}
		// Map padding is reset once after the first layout; the listener removes itself so it does
		// not run on every layout pass.
		toolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				toolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				setMapPadding(0, 0, 0, 0);
			}
		});

		TextView tv = toolbar.findViewById(R.id.toolbar_title);
		Drawable iconSearch = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_search,
				c.h.c.a_2.b(this, R.color.colorOnSurface));
		if (iconSearch != null) {
			tv.setCompoundDrawablesWithIntrinsicBounds(iconSearch, null, null, null);
		}
		tv.setOnClickListener(new SearchLaunchClickListener(this));

		// Set up program menu
		drawerLayout = findViewById(R.id.drawer_layout);
		drawerToggle = new c.b.c.c_2(
				this, drawerLayout, toolbar, R.string.content_description_navigation_drawer_open, R.string.content_description_navigation_drawer_close);
		drawerLayout.addDrawerListener(drawerToggle);
		drawerToggle.f();

		navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		mapOverlayView = findViewById(R.id.map_pending_reports_container);

		distanceText = findViewById(R.id.map_pending_reports);
		Drawable iconDrawable = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_report_problem, c.h.c.a_2.b(this, R.color.colorBlack));
		if (iconDrawable != null) {
			distanceText.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
		}

		bottomPanel = findViewById(R.id.map_mail_container);
		etaText = findViewById(R.id.map_mail);
		iconDrawable = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_message_text_outline, c.h.c.a_2.b(this, R.color.colorRed));
		if (iconDrawable != null) {
			etaText.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);
		}

		bottomPanel2 = findViewById(R.id.map_zoom_container);
		overlayButtons = findViewById(R.id.map_overlay_buttons);
		routePanel = findViewById(R.id.refresh_loads_container);
		// The refresh loads button is hidden while the infocard is visible or while the POI
		// category it depends on is disabled.
		routePanel.setVisibility(infocardFragment.isVisible() || !PoiSettingsFragment.isPoiEnabled(this, 10000004, null) ? View.GONE : View.VISIBLE);
		alertsPanel = findViewById(R.id.destination_container);
		View addressStartContainer = findViewById(R.id.address_start_container);
		addressStartContainer.setOnClickListener(new LocateRouteClickListener(this));
		addressStartContainer.setOnLongClickListener(new SearchLongClickListener(this));
		etaText3 = findViewById(R.id.address_start_text);
		iconDrawable = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_stars, null);
		etaText3.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

		View addressDestinationContainer = findViewById(R.id.address_destination_container);
		addressDestinationContainer.setOnClickListener(new RouteMarkerClickListener(this));
		addressDestinationText = findViewById(R.id.address_destination_text);
		iconDrawable = MapUtils.getTintedDrawable(this, R.drawable.vec_ic_destination_flag, null);
		addressDestinationText.setCompoundDrawablesWithIntrinsicBounds(iconDrawable, null, null, null);

		View addressDestinationStatsContainer = findViewById(R.id.address_destination_stats_container);
		addressDestinationStatsContainer.setOnClickListener(new RouteRefreshClickListener(this));
		addressText = findViewById(R.id.address_destination_stats_text);

		bannerView = findViewById(R.id.address_destination_stats_alt_container);
		bannerView.setOnClickListener(new StartRouteClickListener(this));
		destinationStatsAltText = findViewById(R.id.address_destination_stats_alt_text);

		streetViewContainer = findViewById(R.id.streetview_preview_container);
		streetViewContainer.setOnClickListener(new StreetViewClickListener(this));
		streetViewContainer.setVisibility(View.GONE);
		arrowImage = findViewById(R.id.streetview_preview_image);

		photoContainer = findViewById(R.id.places_photo_container);
		photoContainer.setOnClickListener(new ShowPhotosClickListener(this));
		photoContainer.setVisibility(View.GONE);

		footerView = findViewById(R.id.mappicking_container);
		footerView.setVisibility(isMapPickingMode ? View.VISIBLE : View.GONE);
		mappickingDetails = footerView.findViewById(R.id.mappicking_details);

		footerView.findViewById(R.id.mappicking_ok).setOnClickListener(new CorrectEntranceClickListener(this));
		footerView.findViewById(R.id.mappicking_cancel).setOnClickListener(new ClearSelectionClickListener(this));
		findViewById(R.id.refresh_loads).setOnClickListener(new RefreshLoadsClickListener(this));

		// Runs once after first layout because the overlay centre position is only known then;
		// screenSize holds its left and top, not a screen size.
		findViewById(R.id.map_overlay_center).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				View statusBar = findViewById(R.id.map_overlay_center);
				statusBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				screenSize = new Point();
				screenSize.set(statusBar.getLeft(), statusBar.getTop());
				// When an infocard is restored with a target, the camera and markers are moved to
				// it; startMarker and endMarker must already exist here or this throws.
				if (infocardFragment.isVisible() && googleMap != null) {
					LatLon target = infocardFragment.getTargetLocation();
					if (target != null) {
						setNavigationMode(false);
						c.b.c.a_2 supportActionBar = getSupportActionBar();
						if (supportActionBar != null) {
							supportActionBar.g();
						}
						// Padding goes to the larger offset: the left side in landscape layouts,
						// the top in portrait.
						if (screenSize.x > screenSize.y) {
							setMapPadding(screenSize.x, 0, 0, 0);
						} else {
							setMapPadding(0, screenSize.y, 0, 0);
						}
						LatLng destinationLatLng = MapUtils.toLatLng(target);
						startMarker.setPosition(destinationLatLng);
						endMarker.setPosition(destinationLatLng);
						MapUtils.fadeOut(overlayButtons);
						routePanel.setVisibility(View.GONE);
						alertsPanel.setVisibility(View.GONE);
						if (infocardFragment.isShowingCurrentLocation()) {
							endMarker.setVisible(false);
							startMarker.setVisible(true);
							startMarker.showInfoWindow();
						} else {
							int iconResource = infocardFragment.getIconRes();
							if (iconResource != 0) {
								endMarker.setIcon(MapUtils.getMarkerDescriptor(MainActivity.this, iconResource, 48, 48, null));
								// This icon is anchored at its bottom centre so its tip sits on
								// the point; others are centred.
								if (iconResource == R.drawable.poi_10000001) {
									endMarker.setAnchor(0.5f, 1f);
								} else {
									endMarker.setAnchor(0.5f, 0.5f);
								}
								endMarker.setVisible(true);
							}
						}
						MapUtils.moveCamera(googleMap, target.latitude, target.longitude, 0, 0, -2, true, true);
					}
				}
				// Pending activity results are handled only after layout, so views and padding are
				// in place first.
				handleActivityResult();
			}
		});

		bottomPanel.setOnClickListener(new DelayedTogglePanelListener(this));
		mapOverlayView.setOnClickListener(new CursorItemClickListener(this));

		findViewById(R.id.map_zoom_in).setOnClickListener(new ZoomInClickListener(this));
		findViewById(R.id.map_zoom_out).setOnClickListener(new ZoomOutClickListener(this));
		mapTypeButton = findViewById(R.id.map_satellite_toggle);
		mapTypeButton.setOnClickListener(new SatelliteMenuClickListener(this));

		findViewById(R.id.start_navigation).setOnClickListener(new StartNavigationClickListener(this));
		findViewById(R.id.my_location).setOnClickListener(new ExpandPanelClickListener(this));
		findViewById(R.id.gps_is_disabled).setOnClickListener(new LocationSettingsClickListener(this));
		findViewById(R.id.data_is_disabled).setOnClickListener(new DataSettingClickListener(this));

		txtSystemInfo = findViewById(R.id.sys_info);
		txtSatInfo = findViewById(R.id.sat_info);

		scaleView = findViewById(R.id.map_scale);
		scaleView.setWidthPercentage(0.8f);
		scaleView.setOnGetMapListener(new MapScaleView.OnMapScaleViewListener() {
			@Override
			public Projection getProjection() {
				return googleMap == null ? null : googleMap.getProjection();
			}

			@Override
			public CharSequence getScaleLabel(int value, int scaleType) {
				String result = getString(R.string.format_number_integer_with_separator, value);
				// Scale types 0 to 3 are meters, kilometers, feet and miles; any other value shows
				// the bare number.
				switch (scaleType) {
					case 0:
						return getString(R.string.label_unit_meters, result);
					case 1:
						return getString(R.string.label_unit_kilometers, result);
					case 2:
						return getString(R.string.label_unit_feet, result);
					case 3:
						return getString(R.string.label_unit_miles, result);
					default:
						return result;
				}
			}
		});

		circleOptionsContainer = findViewById(R.id.circle_options_container);
		statusText2 = findViewById(R.id.circle_options_text);
		findViewById(R.id.circle_options).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (handler2 != null) {
					// Cancels the scheduled auto-hide so the panel is not hidden during the tap.
					handler2.removeCallbacks(hideCircleOptionsRunnable);
					if (pendingCirclePoi != null) {
						// Deletion needs the map fragment; until it exists the retry repeats every
						// second while the activity is alive.
						if (mapController == null) {
							// The map fragment is not attached yet; retry every second
							handler2.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (!MapUtils.isDestroyed(MainActivity.this)) {
										if (mapController == null) {
											if (handler2 != null) {
												handler2.postDelayed(this, 1000);
											}
											return;
										}
										// pendingCirclePoi may have been cleared by the auto-hide
										// runnable before the retry runs.
										mapController.deleteShape(MainActivity.this, pendingCirclePoi);
										pendingCirclePoi = null;
										circleOptionsContainer.setVisibility(View.GONE);
									}
								}
							}, 1000);
							return;
						}
						mapController.deleteShape(v.getContext(), pendingCirclePoi);
						pendingCirclePoi = null;
						circleOptionsContainer.setVisibility(View.GONE);
					}
				}
			}
		});

		weatherOverlayView = findViewById(R.id.map_overlay_weather);

		startNavigationContainer = findViewById(R.id.start_navigation_container);
		myLocationContainer = findViewById(R.id.my_location_container);
		gpsIsDisabledContainer = findViewById(R.id.gps_is_disabled_container);
		dataIsDisabledContainer = findViewById(R.id.data_is_disabled_container);
		if (MapUtils.isGpsDisabled(this)) {
			startNavigationContainer.setVisibility(View.GONE);
			myLocationContainer.setVisibility(View.GONE);
			gpsIsDisabledContainer.setVisibility(View.VISIBLE);
		}
		if (MapUtils.isDataDisabled(this) &&
				!Application.isTrackingEnabled()) {
			dataIsDisabledContainer.setVisibility(View.VISIBLE);
		} else {
			dataIsDisabledContainer.setVisibility(View.GONE);
		}
		// Follow mode is applied first, then the tracking state, so tracking can override the
		// restored mode.
		this.setNavigationMode(isInFollowMode);
		updateNavigationMode(Application.isTrackingEnabled(), false);

		boolean serviceInit = false;
		if (!MapUtils.isDestroyed(this)) {
			final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
			final int result = googleAPI.isGooglePlayServicesAvailable(this);
			// A user-resolvable Play services error shows a dialog; an unresolvable one finishes
			// the activity when its dialog is dismissed.
			if (result != ConnectionResult.SUCCESS) {
				if (googleAPI.isUserResolvableError(result)) {
					googleAPI.getErrorDialog(this, result, 240).show();
				} else {
					final Dialog dlg = googleAPI.getErrorDialog(this, result, 240);
					dlg.setOnDismissListener(new DismissFinishListener(this));
					dlg.show();
				}
			} else {
				serviceInit = true;
			}
		}

		// Map, messaging, update checks and background services start only with Play services
		// available.
		if (serviceInit) {
			// The token listener holds the application context weakly so it does not keep it
			// alive.
			WeakReference reference = new WeakReference<>(getApplicationContext());
			FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new FirebaseTokenSuccessListener(reference));
			Fragment mapFragment = getSupportFragmentManager().H(R.id.map);
			// After recreation the fragment manager restores the existing map fragment; a new one
			// is added only when none exists.
			if (mapFragment == null) {
				Bundle arguments = new Bundle();
				arguments.putParcelable("MapOptions",
						new GoogleMapOptions().compassEnabled(false).rotateGesturesEnabled(true)
								.scrollGesturesEnabled(true).tiltGesturesEnabled(false).useViewLifecycleInFragment(false)
								.zOrderOnTop(false).zoomControlsEnabled(false).zoomGesturesEnabled(true));
				SupportMapFragment supportMapFragment = new MapFragmentConstants();
				supportMapFragment.setArguments(arguments);
				c.m.b.a_2 ft = new c.m.b.a_2(getSupportFragmentManager());
				ft.b(R.id.map, supportMapFragment);
				ft.e();
				mapFragment = supportMapFragment;
			}

			// The cast assumes any fragment at R.id.map is a MapFragmentConstants.
			this.mapController = (MapFragmentConstants) mapFragment;
			// The unread messages panel is hidden while tracking or when there is nothing unread.
			bottomPanel.setVisibility(Application.isTrackingEnabled() ||
					mapController.getUnreadMessageCount() < 1 ? View.GONE : View.VISIBLE);

			d.b.a.d.a.h.o<d.b.a.d.a.a.a_2> appUpdateInfoTask = appUpdateManager.a();
			appUpdateInfoTask.b(d.b.a.d.a.h.d_2.a,
					new UpdateAvailableListener(this));

			Context applicationContext = getApplicationContext();
			// Each service is enqueued with its own fixed job id so the two jobs are kept apart.
			c.h.b.h_2.b(applicationContext, PoiJobIntentService.class, 2147472647,
					IntentFactory.createIntent(applicationContext, PoiJobIntentService.class,
							"com.albetia.smartbusroute4.services.broadcast.pois_intent_service.action.query_categories"));
			Context applicationContext1 = getApplicationContext();
			c.h.b.h_2.b(applicationContext1, TrafficPointJobIntentService.class, 2147480647,
					IntentFactory.createIntent(applicationContext1, TrafficPointJobIntentService.class,
							"com.albetia.smartbusroute4.services.broadcast.trafficpoints_intent_service.action.query_new_trafficpoints_on_server"));
			ReportJobIntentService.enqueueReports(this, null);
		}

		// The pending reports cursor is reset before the loader delivers a new one.
		this.cursor = null;
		this.cursorLoaded = false;

		// Loader 8 watches pending reports; cursorLoaded is false from creation until the first
		// result arrives.
		c.q.a.a_2.c(this)
				.d(8, null, new c.q.a.a_2.a_3() {
					@Override
					public c.q.b.c_2<Cursor> onCreateLoader(int id, Bundle args) {
						cursorLoaded = false;
						return new c.q.b.b_2(MainActivity.this,
								TripStatsContract.TripStats.PENDING_REPORTS_URI, null, null, null, null);
					}

					@Override
					public void onLoadFinished(c.q.b.c_2 loader, Object result) {
						Cursor cursor = (Cursor) result;
						cursorLoaded = true;
						MainActivity.this.cursor = cursor;
						MainActivity.this.updatePendingReports();
					}

					@Override
					public void onLoaderReset(c.q.b.c_2 loader) {
						MainActivity.this.cursor = null;
					}
				}).forceLoad();

		// Loader 9 counts restrictions; the restrictions menu item is shown only when the count is
		// above zero.
		c.q.a.a_2.c(this)
				.d(9, null, new c.q.a.a_2.a_3() {
					@Override
					public c.q.b.c_2<Cursor> onCreateLoader(int id, Bundle args) {
						return new c.q.b.b_2(MainActivity.this,
								MapShapesContract.MapShapes.restrictionsUri.buildUpon().appendPath("count").build(),
								null, null, null, null);
					}

					@Override
					public void onLoadFinished(c.q.b.c_2 loader, Object result) {
						Cursor cursor = (Cursor) result;
						// A null cursor leaves the menu item unchanged; an empty cursor hides it.
						if (cursor != null && !MapUtils.isDestroyed(MainActivity.this)) {
							Menu menu = navigationView.getMenu();
							if (MapUtils.moveToFirst(cursor)) {
								menu.findItem(R.id.action_nav_restrictions).setVisible(cursor.getInt(cursor.getColumnIndexOrThrow("count")) > 0);
							} else {
								menu.findItem(R.id.action_nav_restrictions).setVisible(false);
							}
						}
					}

					@Override
					public void onLoaderReset(c.q.b.c_2 loader) {
						if (!MapUtils.isDestroyed(MainActivity.this)) {
							Menu menu = navigationView.getMenu();
							menu.findItem(R.id.action_nav_restrictions).setVisible(false);
						}
					}
				}).forceLoad();
	}

}
