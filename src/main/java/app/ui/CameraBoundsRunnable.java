/*
 * Hides the action bar and animates the activity's map so the given bounds fit on screen with a 48
 * dp margin. Nothing happens once the activity is finishing or before its map is set. The fit
 * first uses the bounds-only camera update, then falls back to one sized from the screen.
 */
package app.ui;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import androidx.appcompat.app.ActionBar;

import app.route.map.MapUtils;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.albetia.smarttruckroute4.MainActivity;

import java.util.Objects;

public final class CameraBoundsRunnable implements Runnable {
  public final MainActivity activity;
  public final LatLngBounds bounds;


  @Override
  public final void run() {
    MainActivity activity = this.activity;
    LatLngBounds paddedBounds = this.bounds;
    Objects.requireNonNull(activity);
    if (!MapUtils.isActivityFinished(activity)) {
      ActionBar actionBar = activity.getSupportActionBar();
      if (actionBar != null) {
        actionBar.hide();
      }
      GoogleMap map = activity.googleMap;
      if (map != null) {
        int top2 = 0;
        // The top map padding equals the bar's height only if the bar still reports that it is
        // showing after hide(). Otherwise the top padding is 0 and the other sides are always 0.
        if (actionBar != null && actionBar.isShowing()) {
          top2 += actionBar.getHeight();
        }
        map.setPadding(0, top2, 0, 0);
        Resources resources = activity.getResources();
        float f = resources.getDisplayMetrics().density;
        // Converts 48 dp to pixels. For example, a density of 2.0 gives 96 px and a density of
        // 2.625 gives 126 px.
        int padding = Math.round(48f * f);
        CameraUpdate update;
        // Animating to the short form of newLatLngBounds can throw before the map has been laid
        // out; the fallback sizes the viewport from the screen size.
        try {
          update = CameraUpdateFactory.newLatLngBounds(paddedBounds, padding);
          map.animateCamera(update);
        } catch (IllegalStateException e) {
          resources = activity.getResources();
          DisplayMetrics dm = resources.getDisplayMetrics();
          // The full screen width and height serve as the viewport size, with the same padding as
          // the first attempt.
          update = CameraUpdateFactory.newLatLngBounds(paddedBounds, dm.widthPixels, dm.heightPixels,
              padding);
          map.animateCamera(update);
        }
      }
    }
  }

  public CameraBoundsRunnable(MainActivity activity, LatLngBounds bounds) {
    this.activity = activity;
    this.bounds = bounds;
  }
}
