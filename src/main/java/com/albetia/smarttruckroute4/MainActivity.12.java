package com.albetia.smarttruckroute4;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertController;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.billing.RouteMapFragment;
import app.billing.ScrollingActivity;
import app.teltavex.Placemark;
import app.teltavex.RouteRepository;
import app.ui.ActionPanelHideListener;
import app.ui.DisableTtsClickListener;
import app.ui.EldDisableClickListener;
import app.ui.ExitAppClickListener;
import app.ui.ExitClickListener;
import app.ui.MarketClickListener;
import app.ui.MarketLaunchListener;
import app.ui.OverlayPermissionClickListener;
import app.ui.OverlayPermissionClickListener2;
import app.ui.StopLocationClickListener;
import app.ui.TtsInstallDialogListener;
import app.route.map.MapItem;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.settings.SettingsPrefs;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.albetia.common.widget.MapScaleView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

public class MainActivity extends ScrollingActivity implements
		NavigationView.OnNavigationItemSelectedListener,
		RouteMapFragment.MapFragmentListener,
		UnreadMessagesFragment.UnreadListener,
		WeatherLayerMapFragment.OverlayListener,
		c.h.b.a_2.b_2,
		NavPanelFragment.NavPanelListener,
		InfocardFragment.InfocardListener {
	public boolean busy;
	public View pickFooter;
	public int lastScreenHeight;
	public EditText mappickingDetails;
	public DrawerLayout drawerLayout;
	public ActionBarDrawerToggle drawerToggle;
	public LocationUpdateService.LocalBinder locationBinder;
	public Handler handler2;
	public View contentView;
	public String pendingCirclePoi;
	public View circleOptionsContainer;
	public TextView statusText2;
	public Marker locationMarker;
	public boolean isMapLoaded;
	public boolean fullscreenNav;
	public boolean exitPending;
	public MapItemRegistry markerManager;
	// Current place loaded to the infocard
	public TeltaVex pendingPlace;
	public MapScaleView scaleView;
	public boolean pendingRelocation;
	public NavPanelFragment navPanelFragment;
	public InfocardFragment infocardFragment;
	// Bundle to keep an activity result for later processing
	public Bundle activityResultBundle;
	public TextView etaText3;
	public long lastLocationTime2;
	public boolean circlesVisible;
	// Saved states of the fragments
	public final SparseArray<Bundle> savedFragmentStates = new SparseArray<>();
	public float lastZoom = -1.0F;
	public boolean dataChanged = false;
	public boolean highAccuracyRequested = false;
	public boolean isOverlayDialogShown = false;
	public boolean isSpeakScheduled = false;

	public final Runnable hideCircleOptionsRunnable = new Runnable() {
		@Override
		public void run() {
			pendingCirclePoi = null;
			// The pending circle is cleared even when the activity has finished. Only the view
			// update is skipped in that case.
			if (MapUtils.isActivityFinished(MainActivity.this)) return;
			if (circleOptionsContainer != null)
				circleOptionsContainer.setVisibility(View.GONE);
		}
	};

	public boolean isMapPickingMode = false;

	// Zooms out until the target is no longer above the top of the screen
	public class CameraZoomOutCallback implements GoogleMap.CancelableCallback {
		public final LatLng target;

		public CameraZoomOutCallback(LatLng target) {
			this.target = target;
		}

		@Override
		public void onFinish() {
			try {
				// Stops when the minimum zoom is reached, so the chain of 100 ms zoom-out steps
				// always ends. A negative screen y means the target is above the top edge.
				if (googleMap != null
						&& googleMap.getCameraPosition().zoom > googleMap.getMinZoomLevel()
						&& googleMap.getProjection().toScreenLocation(target).y < 0) {
					// Passes itself as the callback so that each step re-checks the condition
					// after the animation finishes.
					googleMap.animateCamera(CameraUpdateFactory.zoomOut(), 100, this);
				}
			} catch (final IllegalStateException e) {
				// Do nothing
			}
		}

		@Override
		public void onCancel() {
		}
	}

	// This is the handler method for the return values of other activities.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (MapUtils.isActivityFinished(MainActivity.this)) return;

		// Clear bundle data for new activity result
		if (activityResultBundle != null) {
			activityResultBundle.clear();
			activityResultBundle = null;
		}

		switch (requestCode) {
		case 240: // Restart the app
		{
			final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			if (alarmManager != null) {
				// FLAG_CANCEL_CURRENT replaces any earlier pending restart. The alarm relaunches
				// the activity about 1 s after the process is killed below.
				final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 123456,
						new Intent(getApplicationContext(), MainActivity.class),
						PendingIntent.FLAG_CANCEL_CURRENT
				);
				alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, pendingIntent);
			}
			// Kill the application
			System.exit(0);
			break;
		}

		case 241:
			if (resultCode == Activity.RESULT_OK && locationBinder != null)
				locationBinder.requestLocationUpdates(0L, 0L);
			break;

		case 242: // TTS speaking support check result
		{
			if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
				// Proceed with the TTS initialization
				setVolumeControlStream(AudioManager.STREAM_MUSIC);
				if (handler2 != null) handler2.post(speakTask);
			} else {
				// Clears the schedule flag so that a later request can try to speak again.
				isSpeakScheduled = false;
				// Missing data, install it
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.d(R.string.warning_tts_install);
				builder.i(R.string.action_install, new TtsInstallDialogListener(this));
				builder.e(android.R.string.cancel, new DisableTtsClickListener(this));
				builder.l();
			}
			break;
		}

		case 243:
		case 244:
		case 246:
		case 248:
		case 250:
		case 251:
		case 254:
		case 265:
			// Save data
			activityResultBundle = new Bundle();
			activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_REQUEST_CODE", requestCode);
			activityResultBundle.putInt("BUNDLE_ACTIVITYRESULT_RESULT_CODE", resultCode);
			// data may be null when the called activity returned no Intent.
			activityResultBundle.putParcelable("BUNDLE_ACTIVITYRESULT_DATA", data);
			break;

		case 256: // Turn on high accuracy location services
		{
			if (resultCode == Activity.RESULT_OK) {
				// Permission granted
				highAccuracyRequested = false;
				if (locationBinder != null) locationBinder.requestLocationUpdates(0L, 0L);
			} else {
				// Permission denied
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog cannot be dismissed with back. Together with
				// setCanceledOnTouchOutside(false), the user must pick one of the two buttons.
				builder.P.m = false;
				builder.d(R.string.permissions_high_accuracy);
				builder.e(R.string.action_quit, new ExitClickListener(this));
				builder.i(R.string.action_retry, new StopLocationClickListener(this));
				final Dialog dialog = builder.a();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
			break;
		}

		case 257: // Overlay permission for the HOS display
		{
			if (MapUtils.canDrawOverlays(this))
				isOverlayDialogShown = false;
			else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.P.m = false;
				builder.d(R.string.permissions_overlay_hos);
				builder.g(R.string.action_permission, new OverlayPermissionClickListener(this));
				builder.i(R.string.action_disable_eld, new EldDisableClickListener(this));
				final Dialog dialog = builder.a();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
			break;
		}

		case 258: // Overlay permission for the volume control
		{
			if (MapUtils.canDrawOverlays(this))
				isOverlayDialogShown = false;
			else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.P.m = false;
				builder.d(R.string.permissions_overlay_volume);
				builder.g(R.string.action_permission, new OverlayPermissionClickListener2(this));
				builder.i(R.string.action_disable_vol, new ActionPanelHideListener(this));
				final Dialog dialog = builder.a();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
			break;
		}

		case 263: // Update the application
		{
			// A result code of 1 is treated as an install failure. RESULT_OK shows nothing, and
			// any other code is treated as a cancellation.
			if (resultCode == 1) {
				// Show warning of possible update failure
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.P.f = "There was a problem installing the update.\n"
						+ "Please try again later or you can manually install the update from Google Play.";
				builder.i(android.R.string.ok, null);
				final MarketClickListener marketListener = new MarketClickListener(this);
				final AlertController.AlertParams params = builder.P;
				params.k = "Open Google Play";
				params.l = marketListener;
				builder.l();
			} else if (resultCode != Activity.RESULT_OK) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.P.f = "The update was cancelled.\n"
						+ "You can manually install the update from Google Play later.";
				builder.i(android.R.string.ok, null);
				final MarketLaunchListener marketListener = new MarketLaunchListener(this);
				final AlertController.AlertParams params = builder.P;
				params.k = "Open Google Play";
				params.l = marketListener;
				builder.l();
			}
			break;
		}

		default:
			break;
		}
	}

	// Handles the back button
	@Override
	public void onBackPressed() {
		// Check for open drawer
		if (drawerLayout.n(GravityCompat.START)) {
			drawerLayout.b(GravityCompat.START);
			return;
		}

		// Check for custom navigation cancel
		if (isMapPickingMode) {
			// Cancel the place picking in pick mode
			pendingPlace = null;
			isMapPickingMode = false;

			pickFooter.setVisibility(View.GONE);
			mappickingDetails.setText(null);
			updateNavMenu2();

			setNavigationMode(false);
			updateNavigationMode(false, true);
			return;
		}

		// Check for tracking stop
		if (Application.isTrackingEnabled()) {
			updateNavigationMode(false, false);
			return;
		}

		// Hide location details panel if necessary
		final InfocardFragment infocard = infocardFragment;
		if (infocard.isExpanded) {
			infocard.closeInfocard(true);
			return;
		}
		if (handleBackPressed())
			return;

		// Move the activity to the background if so configured
		if (SettingsPrefs.isIftaEnabled(this))
			moveTaskToBack(true);
		// Ask before leaving an active route
		else if (RouteRepository.getInstance()
			.hasRoute()) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.k(R.string.warning_exit_route_title);
			builder.d(R.string.warning_exit_route_message);
			builder.P.m = false;
			builder.i(R.string.action_exit, new ExitAppClickListener(this));
			builder.e(android.R.string.cancel, null);
			final Dialog dialog = builder.a();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} else
			super.onBackPressed();
	}

	@Override
	public void onCameraChange(CameraPosition cameraPosition) {
		// Marker visibility when the zoom crosses 16
		Boolean displayZoom;
		// lastZoom starts at -1, so the first camera change always applies one branch of each zoom
		// check. Later calls only act when the zoom crosses a threshold.
		if ((lastZoom == -1.0F || lastZoom < 16.0) && cameraPosition.zoom >= 16.0)
			displayZoom = Boolean.TRUE;
		else if ((lastZoom == -1.0F || lastZoom >= 16.0) && cameraPosition.zoom < 16.0)
			displayZoom = Boolean.FALSE;
		else
			displayZoom = null;

		if (displayZoom != null) {
			// Update zoom-dependent visibility of markers
			for (final MapItem mapItem : markerManager.values()) {
				final Placemark item = mapItem.getPoint();
				if (item == null)
					continue;

				final int type = item.type;
				// Types 9 and 12 keep whatever visibility they already have.
				if (type == 9 || type == 12)
					continue;

				// Types for which a busy "exit" marker is forced visible
				final boolean checkBusyExit;
				switch (type) {
				case 36:
				case 37:
				case 100:
				case 101:
				case 1000:
				case 240000:
				case 260000:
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
				case 104:
				case 105:
				case 106:
				case 107:
				case 1003:
				case 1004:
				case 1005:
				case 1006:
				case 1007:
				case 1008:
					checkBusyExit = true;
					break;

				case 500:
				case 501:
					if (mapItem.index == R.drawable.exit)
						continue;
					checkBusyExit = true;
					break;

				// These types are never toggled by zoom.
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
					// These types keep their visibility when the marker is upright rather than
					// flat.
					if (mapItem.marker != null && !mapItem.marker.isFlat())
						continue;
					if (mapItem.index == R.drawable.exit)
						continue;
					checkBusyExit = true;
					break;

				default:
					checkBusyExit = false;
					break;
				}

				// While busy, exit markers of the listed types stay visible at every zoom. This
				// bypasses the zoom and nav panel rules below.
				if (checkBusyExit && busy && mapItem.index == R.drawable.exit && mapItem.marker != null) {
					mapItem.marker.setVisible(true);
					continue;
				}

				if (mapItem.marker != null) {
					if (mapItem.index == R.drawable.exit)
						mapItem.marker.setVisible(isNavPanelReady() ? false : displayZoom);
					else
						mapItem.marker.setVisible(displayZoom);
				}
			}

			// Refreshes the info window of the location marker after the marker visibility
			// changes.
			if (locationMarker != null)
				locationMarker.showInfoWindow();
		}

		// POI visibility when the zoom crosses 8
		if ((lastZoom == -1.0F || lastZoom < 8.0) && cameraPosition.zoom >= 8.0)
			displayZoom = dataChanged && MapUtils.getAppPreferences(MainActivity.this).getBoolean(
					"PREFS_MAP_OPTIONS_POIS", true);
		else if ((lastZoom == -1.0F || lastZoom >= 8.0) && cameraPosition.zoom < 8.0)
			displayZoom = Boolean.FALSE;
		else
			displayZoom = null;

		if (displayZoom != null) {
			for (final MapItem item : markerManager.values()) {
				if (item.kind == 5 && item.marker != null)
					item.marker.setVisible(displayZoom);
			}

			if (locationMarker != null)
				locationMarker.showInfoWindow();
		}

		// Circle visibility when the zoom crosses 5.4f
		if ((lastZoom == -1.0F || lastZoom < 5.400_000_095_367_432) && cameraPosition.zoom >= 5.400_000_095_367_432)
			displayZoom = Boolean.FALSE;
		else if ((lastZoom == -1.0F || lastZoom >= 5.400_000_095_367_432) && cameraPosition.zoom < 5.400_000_095_367_432)
			displayZoom = Boolean.TRUE;
		else
			displayZoom = null;

		if (displayZoom != null) {
			for (final MapItem item : markerManager.values()) {
				if (item.kind == 6 && item.marker != null) {
					// Below 5.4 (displayZoom true) a circle marker stays visible only when its
					// alpha is 0.9f. At or above 5.4 every circle marker and circle follows
					// circlesVisible.
					item.marker.setVisible(circlesVisible && (!displayZoom || item.marker.getAlpha() == 0.9f));
					if (item.circle != null) item.circle.setVisible(circlesVisible && !displayZoom);
				}
			}
		}

		// Remember when the zoom last changed
		if (lastZoom != cameraPosition.zoom)
			lastLocationTime2 = SystemClock.elapsedRealtime();

		// Show the map scale only for an untilted map outside tracking
		if (cameraPosition.tilt != 0 || Application.isTrackingEnabled()) {
			if (scaleView.getVisibility() != View.GONE)
				scaleView.setVisibility(View.GONE);
		} else {
			if (scaleView.getVisibility() != View.VISIBLE)
				scaleView.setVisibility(View.VISIBLE);
			scaleView.invalidate();
		}

		// This must run last, because every threshold check above compares against the previous
		// zoom.
		lastZoom = cameraPosition.zoom;
	}

	@Override
	public void onCircleClick(Circle circle) {
		// Circle taps are ignored in pick mode and while tracking.
		if (isMapPickingMode) return;

		if (!Application.isTrackingEnabled() && handler2 != null) {
			// Removing the pending hide before posting a new one means each tap restarts the 3.5 s
			// timeout instead of stacking several hide runs.
			handler2.removeCallbacks(hideCircleOptionsRunnable);
			final String distance = MapUtils.formatDistanceStyled(this, circle.getRadius(),
					SettingsPrefs.getDistanceUnit(this), true).toString();
			// Stores the id of the tapped circle; hideCircleOptionsRunnable clears it when the
			// options panel hides.
			pendingCirclePoi = circle.getId();
			statusText2.setText(MapUtils.highlightText(getString(R.string.warning_delete_circle, distance), distance,
					new StyleSpan(Typeface.BOLD)));
			circleOptionsContainer.setVisibility(View.VISIBLE);
			handler2.postDelayed(hideCircleOptionsRunnable, 3500L);
		}
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final ActionBarDrawerToggle toggle = drawerToggle;
		// Refreshes the drawer toggle after a configuration change, such as a rotation.
		toggle.a.c();
		toggle.f();
	}
}
