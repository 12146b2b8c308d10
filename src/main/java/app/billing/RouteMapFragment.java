/*
 * Wraps the map view in a FrameLayout that watches every touch, and requests the map only after
 * the first layout. Map readiness, camera changes, info windows and numeric gesture codes go to
 * the host activity, which onAttach casts to MapFragmentListener. TouchInterceptLayout spots
 * single-finger pans, and its GestureListener sets userMoving on flings. While userMoving is set,
 * each camera report in unimplemented delays idleRunnable by another 250 ms, and idleRunnable
 * clears the flag once reports stop. getVisibleBounds projects the screen corners that onResume
 * refreshes.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.core.view.GestureDetectorCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;

import app.route.map.MapUtils;

public class RouteMapFragment extends SupportMapFragment implements OnMapReadyCallback
{
	/**
	 * Uses the main looper so idleRunnable changes userMoving on the UI thread, where touch
	 * handling also reads it.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The order is top-left, top-right, bottom-right, bottom-left; entries 1 to 3 stay at (0,0)
	 * until updateScreenCorners runs.
	 */
	public final Point[] screenCorners =
		{
			new Point(0, 0), new Point(), new Point(), new Point()
		};
	public GoogleMap backupMap;
	public GoogleMap map;
	public MapFragmentListener listener;
	/**
	 * Set by a single-finger fling and cleared by idleRunnable or a multi-finger fling; while it
	 * is set, no pan start is reported.
	 */
	public boolean userMoving;
	/**
	 * Runs only 250 ms after the last camera report during a fling; it does nothing once the
	 * activity has finished.
	 */
	public final Runnable idleRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// check if fragment is removed
			if(!MapUtils.isActivityFinished(getActivity()))
			{
				userMoving = false;
				if(listener != null)
					listener.onGestureState(8194);
			}
		}
	};
	
	/**
	 * The inner map view; getView returns it rather than the TouchInterceptLayout that
	 * onCreateView hands back.
	 */
	public View fragmentView;

	@Override
	public View getView()
	{
		return fragmentView;
	}

	public final void updateScreenCorners()
	{
		Activity activity = getActivity();
		if(!MapUtils.isActivityFinished(activity))
		{
			Point screenSize = new Point();
			WindowManager w = activity.getWindowManager();
			w.getDefaultDisplay().getSize(screenSize);
			// Example: a 1080x1920 display gives the corners (0,0), (1080,0), (1080,1920) and
			// (0,1920).
			screenCorners[1].set(screenSize.x, 0);
			// Storing the freshly allocated Point directly is fine because nothing else holds it.
			screenCorners[2] = screenSize;
			screenCorners[3].set(0, screenSize.y);
		}
	}

	public LatLngBounds getVisibleBounds()
	{
		if(map != null)
		{
			Projection projection = map.getProjection();
			try
			{
				LatLng a = projection.fromScreenLocation(screenCorners[0]);
				LatLng b = projection.fromScreenLocation(screenCorners[1]);
				LatLng c = projection.fromScreenLocation(screenCorners[2]);
				LatLng d = projection.fromScreenLocation(screenCorners[3]);

				// any corner may be null; without corners there are no bounds
				if(a == null && b == null && c == null && d == null)
					return null;

				// With a rotated or tilted camera, the box around the four projected corners can
				// be larger than the visible area.
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				if(a != null) builder.include(a);
				if(b != null) builder.include(b);
				if(c != null) builder.include(c);
				if(d != null) builder.include(d);
				return builder.build();
			}
			catch(NullPointerException e)
			{
				// no bounds available then
			}
		}

		return null;
	}

	@Override
	public void onAttach(Context cx)
	{
		super.onAttach(cx);

		try
		{
			// The host must implement MapFragmentListener; otherwise attaching fails with a
			// ClassCastException.
			listener = (MapFragmentListener)cx;
		}
		catch(ClassCastException e)
		{
			throw new ClassCastException(cx.toString()
				+ " must implement MySupportMapFragment.MySupportMapFragmentListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		fragmentView = super.onCreateView(inflater, container, savedInstanceState);

		// The wrapper's dispatchTouchEvent sees every touch before the map does.
		ViewGroup layout = new TouchInterceptLayout(inflater.getContext());
		layout.addView(fragmentView);
		// Keeps this fragment instance, and its fields, across configuration changes.
		setRetainInstance(true);

		final ViewTreeObserver observer = fragmentView.getViewTreeObserver();
	// Request the map once the view has been laid out
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				ViewTreeObserver opo = fragmentView.getViewTreeObserver();
				// Removing the listener on its first call requests the map once per created view.
				opo.removeOnGlobalLayoutListener(this);
				getMapAsync(RouteMapFragment.this);
			}
		});

		return layout;
	}

	@Override
	public void onMapReady(GoogleMap map)
	{
		// When the fragment is detached the map is neither stored nor reported.
		if(listener != null)
		{
			this.map = map;
			listener.onMapReady(map);
		}
	}

	@Override
	public void onDestroyView()
	{
		if(map != null)
		{
			// Clears any camera-idle listener on the map before the reference is dropped with the
			// view.
			map.setOnCameraIdleListener(null);
			map = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Recomputed on every resume so display size changes such as rotation reach
		// getVisibleBounds.
		updateScreenCorners();
	}

	public void setUpMap()
	{
		throw null;
	}

	/**
	 * Called when the camera settles; subclasses restart their layer refreshes and call through to
	 * this, which reports the camera position.
	 */
	public void unimplemented()
	{
		// Example: camera reports at 0, 100 and 200 ms during a fling each repost idleRunnable, so
		// the idle state is reported at 450 ms.
		if(map != null)
		{
			CameraPosition position = map.getCameraPosition();
			// While the user is moving the map, the idle callback is pushed back 250 ms.
			if(userMoving)
			{
				handler.removeCallbacks(idleRunnable);
				handler.postDelayed(idleRunnable, 250);
			}
			listener.onCameraChange(position);
		}
	}

	public final class MapInfoAdapter implements GoogleMap.InfoWindowAdapter
	{
		@Override
		public View getInfoContents(Marker marker)
		{
			return listener.getInfoContents(marker);
		}

		@Override
		public View getInfoWindow(Marker marker)
		{
			return listener.getInfoWindow(marker);
		}
	}

	public final class TouchInterceptLayout extends FrameLayout
	{
		public final GestureDetectorCompat gestureDetector;
		/**
		 * The reference point for the 20 px pan threshold, reset on each down, pointer-down and
		 * multi-finger move.
		 */
		public final PointF touchDownPoint = new PointF();
		public boolean isMultiTouch;
		public boolean isPanning;

		public TouchInterceptLayout(Context cx)
		{
			super(cx);
			gestureDetector = new GestureDetectorCompat(cx, new GestureListener());
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev)
		{
			// The detector runs first so that a fling it detects updates userMoving before the
			// switch reads it.
			gestureDetector.onTouchEvent(ev);
			switch(ev.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				// A new touch ends any pan in progress with code 4096.
				touchDownPoint.set(ev.getX(), ev.getY());
				if(isPanning)
				{
					isPanning = false;
					listener.onGestureState(4096);
				}
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
				isMultiTouch = true;
				touchDownPoint.set(ev.getX(), ev.getY());
				if(isPanning)
				{
					isPanning = false;
					listener.onGestureState(4096);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				if(ev.getPointerCount() > 1)
				{
					isMultiTouch = true;
					touchDownPoint.set(ev.getX(), ev.getY());
					if(isPanning)
					{
						isPanning = false;
						listener.onGestureState(4096);
					}
				}
				else
				{
					// Example: a touch down at (100,100) that moves to (115,125) gives dy = 25 >
					// 20, so code 4097 is sent once, guarded by isPanning.
					float x = Math.abs(ev.getX() - touchDownPoint.x);
					float y = Math.abs(ev.getY() - touchDownPoint.y);
					// must move finger before panning is detected.
					if(!userMoving && (x > 20 || y > 20))
					{
						if(!isPanning)
						{
							isPanning = true;
							listener.onGestureState(4097);
						}
					}
				}
				break;

			// Don't forget to reset isMultiTouch on touch up and cancel
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if(isPanning)
				{
					isPanning = false;
					// Code 4098 is sent only for a single-finger UP with no multi-touch and no
					// fling; a cancel, multi-touch or fling ends the pan with 4096.
					listener.onGestureState(isMultiTouch || userMoving || ev.getActionMasked() != MotionEvent.ACTION_UP || ev.getPointerCount() != 1 ?
						4096 : 4098);
				}
				// Reset even when no pan was active, so the next gesture starts clean.
				isMultiTouch = false;
				break;
			}

		// Carry on with the normal dispatchTouchEvent() behaviour
			return super.dispatchTouchEvent(ev);
		}

		public final class GestureListener extends GestureDetector.SimpleOnGestureListener
		{
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				// ignore if fling is with multi-touch gesture, just stop previous fling (flinged before)
				if(e2.getPointerCount() > 1)
				{
					if(userMoving)
						listener.onGestureState(8192);
					userMoving = false;
				}
				else
				{
					// A single-finger fling sends 8193 once; idleRunnable later sends 8194 when
					// the camera settles.
					if(!userMoving)
					{
						userMoving = true;
						listener.onGestureState(8193);
					}
				}
				// The return value is ignored by dispatchTouchEvent, which feeds the detector only
				// to observe.
				return super.onFling(e1, e2, velocityX, velocityY);
			}
		}
	}

// implemented by owner activity
	public interface MapFragmentListener
	{
		void onMapReady(GoogleMap googleMap);

		/**
		 * Receives the numeric codes from TouchInterceptLayout, GestureListener and idleRunnable.
		 */
		void onGestureState(int state);

		void onCameraChange(CameraPosition cameraPosition);

		boolean onMarkerClick(Marker marker);

		void onMapClick(LatLng latLng);

		void onPoiClick(PointOfInterest pointOfInterest);

		void onPolylineClick(Polyline polyline);

		void onCircleClick(Circle circle);

		void onMapLongClick(LatLng latLng);

		View getInfoContents(Marker marker);

		View getInfoWindow(Marker marker);
	}
}
