package com.albetia.smarttruckroute4;
import android.app.Dialog;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import c.b.c.k;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.Route;
import com.albetia.smarttruckroute4.services.LocationUpdateService;
import com.albetia.smarttruckroute4.services.ReportJobIntentService;
import app.billing.ScrollingActivity;
import app.billing.RouteMapFragment;
import app.teltavex.RouteRepository;
import app.ui.PlaceSelectClickListener;
import app.ui.ReportEntranceClickListener;
import app.ui.ReportEntranceClickListener2;
import app.ui.WeighStationPromptListener;
import app.ui.WeighStationYesListener;
import app.ui.WeighStationNoListener;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.TrafficPointsFragment;
import app.route.map.MapUtils;
import java.util.concurrent.TimeUnit;

public class MainActivity extends ScrollingActivity implements NavigationView.a,
        RouteMapFragment.MapFragmentListener, UnreadMessagesFragment.UnreadListener,
        TrafficPointsFragment.OverlayListener, c.h.b.a.b,
        NavPanelFragment.NavPanelListener, InfocardFragment.InfocardListener {

    public boolean initialized;

    public int selectedMenuItemId;

    public Handler handler;

    public View rootView;

    public TextView statusView;

    public GoogleMap googleMap;

    public boolean isMapLoaded;

    public boolean busy;

    public boolean resumed;

    public boolean started;

    public boolean restoring;

    public boolean pendingRefresh;

    public Bundle savedState;

    public final SparseArray<Bundle> savedFragmentStates = new SparseArray<>();

    public boolean dataChanged = false;

    public class CameraZoomOutCallback implements GoogleMap.CancelableCallback {

        public final LatLng target;

        public CameraZoomOutCallback(LatLng target) {
            this.target = target;
        }

        @Override
        public void onFinish() {
            try {
                // Keep zooming out until the target is no longer above the top of the screen
                if (googleMap != null) {
                    CameraPosition cameraPosition = googleMap.getCameraPosition();
                    // The zoom-out chain ends at the map's minimum zoom, even if the target is
                    // still off screen.
                    if (cameraPosition.zoom > googleMap.getMinZoomLevel()) {
                        Projection projection = googleMap.getProjection();
                        android.graphics.Point point = projection.toScreenLocation(target);
                        if (point.y < 0) {
                            // Passing this as the callback repeats the check after each 100 ms
                            // zoom step, until point.y is no longer negative.
                            googleMap.animateCamera(CameraUpdateFactory.zoomOut(),
                                    100, this);
                        }
                    }
                }
            } catch (IllegalStateException x) {
                // Map not ready yet; ignore.
            }
        }

        @Override
        public void onCancel() {
        }
    }


    public class WeighStationSurvey implements Runnable {

        public TeltaVex place;

        public Dialog surveyDialog;

        /**
         * 20 seconds, as 20000 ms. This is meant to be the gap between showing the survey and
         * treating it as unanswered.
         */
        public final long delayMillis = TimeUnit.SECONDS.toMillis(20L);

        @Override
        public void run() {
            // With no place set, or with the activity finishing, nothing is shown or reported.
            if (place == null || MapUtils.isActivityFinished(MainActivity.this)) {
                return;
            }
            // A second run while the dialog is still up means no answer came within the delay. It
            // is reported as "N/A" and place is cleared, so a third run returns early.
            if (surveyDialog != null) {
                // Dialog still showing from the previous run: dismiss it and report N/A.
                surveyDialog.dismiss();
                surveyDialog = null;
                // Report to server
                String reportTitle = "OpenWeighStation";
                // Details take the form "<answer>|<identifier>", with "N/A" marking that no answer
                // was given.
                String reportDetails = "N/A|" + place.identifier;
                ReportJobIntentService.enqueueReport(MainActivity.this,
                        place.position, reportTitle, reportDetails, System.currentTimeMillis());
                place = null;
                return;
            }
            // Only the OPEN and CLOSED buttons are wired here; those listeners hold this survey.
            k.a builder = new k.a(MainActivity.this);
            builder.k(com.albetia.smartbusroute4.R.string.survey_title);
            builder.a.f = MapUtils.highlightText("Is the Weigh Station open or closed?",
                    "Is the Weigh Station open or closed?",
                    new RelativeSizeSpan(1.5F));
            WeighStationYesListener onOpen = new WeighStationYesListener(this);
            builder.a.k = "OPEN";
            builder.a.l = onOpen;
            WeighStationNoListener onClosed = new WeighStationNoListener(this);
            builder.a.g = "CLOSED";
            builder.a.h = onClosed;
            surveyDialog = builder.a();
            surveyDialog.setOnShowListener(new WeighStationPromptListener(this));
            surveyDialog.show();
        }
    }


    public class EntranceSurvey implements Runnable {

        public TeltaVex place;

        /**
         * 1 minute, as 60000 ms, between checks for whether the truck has stopped.
         */
        public final long delayMillis = TimeUnit.MINUTES.toMillis(1L);

        @Override
        public void run() {
            if (place == null || MapUtils.isActivityFinished(MainActivity.this)) {
                return;
            }
            Route route = RouteRepository.getInstance().getRoute();
            // Once the active route ends somewhere other than this place, the survey is out of
            // date and gets dropped. When there is no route at all, the survey goes ahead.
            if (route != null &&
                    !route.endPlace.equals(place)) {
                place = null;
                return;
            }

            // Ask only once stopped (speed in m/s converted to mph)
            Location location = Application.getLastLocation();
            if (location == null ||
                    !LocationUpdateService.isValidLocation(location) ||
                    !(location.getSpeed() * 2.23694 <= 3.0))
            {
                // While moving, or with no usable fix, this re-posts itself every delayMillis
                // (60000 ms) until the truck stops. If handler is null the survey is dropped for
                // good and place stays set.
                if ( handler != null)
                    handler.postDelayed(this, delayMillis);
                return;
            }

            TeltaVex entrancePlace = place;
            String placeName = entrancePlace.getTitle();
            k.a builder = new k.a(MainActivity.this);
            builder.k(com.albetia.smartbusroute4.R.string.survey_title);
            builder.a.f = MapUtils.highlightText(
                    String.format("Was the entrance to %s correct?", placeName),
                    placeName, new StyleSpan(1));
            ReportEntranceClickListener onYesClicked = new ReportEntranceClickListener(this, entrancePlace);
            builder.a.g = "Yes";
            builder.a.h = onYesClicked;
            PlaceSelectClickListener onNoClicked = new PlaceSelectClickListener(this, entrancePlace);
            builder.a.i = "No";
            builder.a.j = onNoClicked;
            ReportEntranceClickListener2 onIgnoreClicked = new ReportEntranceClickListener2(this, entrancePlace);
            builder.a.k = "Ignore";
            builder.a.l = onIgnoreClicked;

            builder.l();

            // Remember last time.
            MapUtils.getAppPreferences(MainActivity.this)
                    .edit()
                    .putLong("PREFS_LAST_ENTRANCE_SURVEY", System.currentTimeMillis())
                    .apply();
            // Place is cleared after the dialog is built, so a repeated post of this runnable
            // cannot show the same survey twice.
            place = null;
        }
    }


    /**
     * Subclasses keep bound in step, so unbinding is only tried after a bind.
     */
    public abstract static class BoundServiceConnection implements ServiceConnection {
        public boolean bound = false;
    }

}
