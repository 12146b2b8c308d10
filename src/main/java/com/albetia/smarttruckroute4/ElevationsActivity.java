/*
 * Loads the route's elevation points on a background thread, then on the UI thread drops points
 * with no altitude, writes the lowest and highest altitude into the summary in the user's unit,
 * and hands the kept points to ProfileView. ProfileView works out the same minimum and maximum
 * again and maps each point into its padded area as one stroked path. showProfiles touches views,
 * so the background task reaches it only through runOnUiThread, and only while the activity is not
 * finishing or destroyed.
 */
package com.albetia.smarttruckroute4;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.albetia.route_lib.model.ElevationProfile;
import com.albetia.smartbusroute4.R;

import app.billing.ScrollingActivity;
import app.settings.SettingsPrefs;
import app.teltavex.RouteRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Draws the elevation profile of the current route, altitude over distance from the start, with
 * the lowest and highest points written above it.
 */
public class ElevationsActivity extends ScrollingActivity {

    public TextView summaryText;
    /**
     * Built in code and added to the elevations_profile frame; it draws nothing until showProfiles
     * gives it points.
     */
    public ProfileView profileView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_elevations);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        summaryText = findViewById(R.id.elevations_summary);
        profileView = new ProfileView(this);
        ((FrameLayout) findViewById(R.id.elevations_profile)).addView(profileView);

        // The profile is read from the route database, so it is loaded off the main thread.
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread; a null result is handled by showProfiles the same
                // way as an empty list.
                final List<ElevationProfile> profiles = RouteRepository.getInstance2().getElevationProfiles();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The load can end after the user has left the screen, and then the views
                        // are not touched.
                        if (!isFinishingOrDestroyed()) {
                            showProfiles(profiles);
                        }
                    }
                });
            }
        });
    }

    public final void showProfiles(List<ElevationProfile> profiles) {
        // Points without an altitude are left out of the drawing.
        List<ElevationProfile> points = new ArrayList<>();
        if (profiles != null) {
            for (ElevationProfile profile : profiles) {
                if (profile.altitude != null) {
                    points.add(profile);
                }
            }
        }
        // With no usable point the summary says so and the view keeps its old points, which start
        // as null, so nothing is drawn.
        if (points.isEmpty()) {
            summaryText.setText(R.string.elevations_none);
            return;
        }
        // -Double.MAX_VALUE is the lowest double; Double.MIN_VALUE would be the smallest positive
        // value and would give a wrong maximum for all-negative altitudes.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (ElevationProfile point : points) {
            min = Math.min(min, point.altitude);
            max = Math.max(max, point.altitude);
        }
        // Altitudes are stored in meters; imperial units show them in feet.
        final boolean metric = SettingsPrefs.isUseMetric(this);
        // Feet per meter: 120.5 m times 3.28084 is 395.34 ft, which the summary rounds to 395.
        final double factor = metric ? 1.0 : 3.28084;
        // %,d groups digits for the device locale, so 1234 shows as 1,234 in an English locale.
        summaryText.setText(getString(metric ? R.string.elevations_summary_meters : R.string.elevations_summary_feet,
                String.format(Locale.getDefault(), "%,d", Math.round(min * factor)),
                String.format(Locale.getDefault(), "%,d", Math.round(max * factor))));
        // Only points with an altitude reach the view, so onDraw can unbox point.altitude without
        // a null check.
        profileView.points = points;
        profileView.invalidate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Scales the points to fill the view: distance from the start along x, altitude along y with
     * the lowest point at the bottom.
     */
    public static class ProfileView extends View {
        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final Path path = new Path();
        public List<ElevationProfile> points;

        public ProfileView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);
            paint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A line needs at least two points, so with zero or one point nothing is drawn.
            if (points == null || points.size() < 2) {
                return;
            }
            double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
            for (ElevationProfile point : points) {
                min = Math.min(min, point.altitude);
                max = Math.max(max, point.altitude);
            }
            final double start = points.get(0).distFromStart;
            // Distance and height are clamped to at least 1 so that equal distances or a flat
            // profile do not divide by zero; with distances 100 to 600, length is 500 and a point
            // at 350 lands at paddingLeft + 0.5 * w.
            final double length = Math.max(points.get(points.size() - 1).distFromStart - start, 1.0);
            final double height = Math.max(max - min, 1.0);
            final float w = getWidth() - getPaddingLeft() - getPaddingRight();
            final float h = getHeight() - getPaddingTop() - getPaddingBottom();
            // The path is a reused field, so it is cleared first; otherwise each redraw would add
            // its lines to those of the last one.
            path.reset();
            for (int i = 0; i < points.size(); i++) {
                ElevationProfile point = points.get(i);
                float x = getPaddingLeft() + (float) ((point.distFromStart - start) / length * w);
                // Canvas y grows downward, so max - altitude puts the highest point at paddingTop;
                // with min 200 and max 300, an altitude of 250 lands at paddingTop + 0.5 * h.
                float y = getPaddingTop() + (float) ((max - point.altitude) / height * h);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, paint);
        }
    }
}
