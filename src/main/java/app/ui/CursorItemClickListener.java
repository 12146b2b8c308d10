/*
 * Click handler that opens the info card for the first row of the activity's cursor. It reads the
 * id, coordinates, time, note, an optional bearing with a street-view id, and an optional spinner
 * index from named columns, then fills the info card with them. After that it reshapes the map
 * screen: navigation mode off, action bar shown, padding set from the screen orientation, overlay
 * buttons faded, route and alerts panels hidden, and the start marker and camera moved to the
 * point. Last, it shows the info card fragment if it is not visible yet.
 */
package app.ui;

import android.database.Cursor;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentManager;
import android.graphics.Point;
import android.view.View;

import app.route.map.MapUtils;
import com.google.android.gms.maps.model.LatLng;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smarttruckroute4.InfocardFragment;
import com.albetia.smarttruckroute4.MainActivity;
import com.albetia.smarttruckroute4.services.StreetViewJobIntentService;

import java.util.Calendar;
import java.util.Date;

public final class CursorItemClickListener implements View.OnClickListener {
    /**
     * Activity whose cursor, map, markers, panels and info card this handler reads and changes.
     */
    public final MainActivity activity;

    @Override
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        // Without a map there are no markers or camera to update, so the click is ignored.
        if (mainActivity.googleMap != null) {
            Cursor cursor = mainActivity.cursor;
            // Only the first row is used. When the cursor is null or moveToFirstSafe fails,
            // nothing happens.
            if (cursor != null && MapUtils.moveToFirstSafe(cursor)) {
                // getColumnIndexOrThrow throws if any of these named columns is missing from the
                // cursor.
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                double latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("_data1"));
                double longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("_data2"));
                long time = cursor.getLong(cursor.getColumnIndexOrThrow("_data5"));
                long extraId = cursor.getLong(cursor.getColumnIndexOrThrow("_data13"));
                String streetViewId = cursor.getString(cursor.getColumnIndexOrThrow("_data9"));
                int columnIndexOrThrow = mainActivity.cursor.getColumnIndexOrThrow("_data3");
                // Bearing and spinner index may be NULL in the row. The isNull checks keep them as
                // Java null instead of reading a number.
                Float streetViewBearing = null;
                if (!mainActivity.cursor.isNull(columnIndexOrThrow)) {
                    streetViewBearing = Float.valueOf(mainActivity.cursor.getFloat(columnIndexOrThrow));
                }
                int columnIndexOrThrow2 = mainActivity.cursor.getColumnIndexOrThrow("_data11");
                Integer vehicleIndex = null;
                if (!mainActivity.cursor.isNull(columnIndexOrThrow2)) {
                    vehicleIndex = Integer.valueOf(mainActivity.cursor.getInt(columnIndexOrThrow2));
                }
                String note = cursor.getString(cursor.getColumnIndexOrThrow("_data12"));
                // The card is reset before the new values are written, so any field not set below
                // starts from the reset state.
                mainActivity.infocardFragment.reset();
                InfocardFragment infocardFragment = mainActivity.infocardFragment;
                LatLon latLon = new LatLon(latitude, longitude);
                infocardFragment.pendingReportId = id;
                infocardFragment.showReport(latLon);
                infocardFragment.reportTime = extraId;
                infocardFragment.reportCalendar = Calendar.getInstance();
                // The stored time is taken as epoch milliseconds, which is what Date(long)
                // expects.
                infocardFragment.reportCalendar.setTime(new Date(time));
                infocardFragment.dateText.setText(infocardFragment.formatDateTime(infocardFragment.reportCalendar.getTime()));
                // Without a stored index the spinner keeps its current selection.
                if (vehicleIndex != null) {
                    infocardFragment.subjectSpinner.setSelection(vehicleIndex.intValue());
                }
                infocardFragment.bodyEdit.setText(note);
                // A street-view position is built only when both the id and the bearing are
                // present. Otherwise the field is not assigned here.
                if (!(streetViewId == null || streetViewBearing == null)) {
                    infocardFragment.streetViewPosition = new StreetViewJobIntentService.StreetViewPosition(streetViewId, MapUtils.toLatLng(latLon), streetViewBearing.floatValue());
                }
                mainActivity.setNavigationMode(false);
                ActionBar supportActionBar = mainActivity.getSupportActionBar();
                if (supportActionBar != null) {
                    supportActionBar.show();
                }
                // The padding goes on the axis of the longer side. For example, a 1080×1920
                // portrait screen gives setMapPadding(0, 1920, 0, 0), and the same screen in
                // landscape, 1920×1080, gives setMapPadding(1920, 0, 0, 0).
                Point point = mainActivity.screenSize;
                if (point.x > point.y) {
                    mainActivity.setMapPadding(point.x, 0, 0, 0);
                } else {
                    mainActivity.setMapPadding(0, point.y, 0, 0);
                }
                MapUtils.fadeOut(mainActivity.overlayButtons);
                mainActivity.routePanel.setVisibility(8);
                mainActivity.alertsPanel.setVisibility(8);
                LatLng latLng = new LatLng(latitude, longitude);
                // Both markers move to the point, but only the start marker is shown, so a single
                // pin marks the entry.
                mainActivity.startMarker.setPosition(latLng);
                mainActivity.endMarker.setPosition(latLng);
                mainActivity.startMarker.setVisible(true);
                mainActivity.endMarker.setVisible(false);
                MapUtils.moveCamera(mainActivity.googleMap, latitude, longitude, 0.0f, 0.0f, -2.0f, true, true);
                // Committing can throw IllegalStateException after the activity's state has been
                // saved. The exception is printed and the card stays hidden.
                if (!infocardFragment.isVisible()) {
                    try {
                        FragmentManager supportFragmentManager = mainActivity.getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = supportFragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(17432576, 17432576);
                        fragmentTransaction.show(infocardFragment);
                        fragmentTransaction.commit();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public CursorItemClickListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }
}
