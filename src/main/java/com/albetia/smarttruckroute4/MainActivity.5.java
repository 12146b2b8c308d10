package com.albetia.smarttruckroute4;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.maps.android.ui.IconGenerator;
import com.albetia.route_lib.model.TeltaVex;
import com.albetia.route_lib.model.LatLon;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.LocationUpdateService;

import common.geo.GeoMath;
import app.billing.ScrollingActivity;
import app.billing.MessageDialog;
import app.billing.RouteMapFragment;
import app.teltavex.Placemark;
import app.route.map.MapItem;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import app.map.overlay.UnreadMessagesFragment;
import app.map.overlay.WeatherLayerMapFragment;
import app.settings.SettingsPrefs;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The main activity of this app.
 * Has a navigation menu and the map view.
 */
public class MainActivity extends ScrollingActivity
        implements NavigationView.OnNavigationItemSelectedListener,
                   RouteMapFragment.MapFragmentListener,
                   UnreadMessagesFragment.UnreadListener,
                   WeatherLayerMapFragment.OverlayListener,
                   ActivityCompat.OnRequestPermissionsResultCallback,
                   NavPanelFragment.NavPanelListener,
                   InfocardFragment.InfocardListener {

    public LocationUpdateService.LocalBinder locationBinder;

    // #APP PANELS REFS
    public View topPanel;
    public View middlePanel;
    public View dataDisabledContainer;
    public View compassView;
    public MessageDialog messageDialog;
    public TextView statusText;
    public GoogleMap googleMap;
    public boolean fullscreenNav;

    // ROUTE ELEMENTS
    public Polyline routePolyline;
    public Polyline routePolyline2;
    public Polyline alternatePolyline;
    public Polyline dashedPolyline;

    // Track click interactions with the map
    public MapItemRegistry markerManager;
    public InfocardFragment infocardFragment;
    public boolean circlesVisible;

    public float lastZoom = -1.0f;
    // Use Polyline.remove() to remove
    public final List<Polyline> polylines = new ArrayList<>();
    public final HashMap<String, BitmapDescriptor> markerIconCache = new HashMap<>();


    /**
     * Marks places to avoid with a no-entry icon and a surrounding circle.
     * @param avoidList The list of geo places to mark avoided.
     */
    public final void showAvoidPlaces(List<TeltaVex> avoidList) {

        // Without a map, or with a null or empty list, nothing is drawn and nothing is registered.
        if (googleMap == null || avoidList == null || avoidList.size() <= 0) {
            return;
        }

        final int avoidFillColor = ContextCompat.getColor(this, R.color.colorAvoidFill);
        final int avoidStrokeColor = ContextCompat.getColor(this, R.color.colorAvoidStroke);

        float[] distance = new float[1];
        // The avoid-area radius is the ground distance between (0,0) and (0.0075,0.0075), about
        // 1.2 km. It is computed once and shared by every circle in this call.
        Location.distanceBetween(0, 0, 0.0075, 0.0075, distance);

        for (TeltaVex p : avoidList) {

            Marker avoidMarker = googleMap.addMarker(
                    new MarkerOptions()
                            .position(MapUtils.toLatLng(p.position))
                            .icon(MapUtils.getMarkerDescriptor(
                                    MainActivity.this,
                                    R.drawable.vec_map_arrow_do_not_enter,
                                    24, 24,
                                    null))
                            .anchor(0.5f, 0.5f)
                            .alpha(0.9f)
                            .flat(false)
                            .draggable(false)
                            .visible(true));

            Circle radiusCircle = googleMap.addCircle(new CircleOptions()
                    .center(avoidMarker.getPosition())
                    .radius(distance[0])
                    .fillColor(avoidFillColor)
                    .strokeColor(avoidStrokeColor)
                    .strokeWidth(getResources().getDisplayMetrics().density * 1.0f)

                    .zIndex(9)
                    .visible(true));

            // Add to markers
            markerManager.put(avoidMarker.getId(), new MapItem(
                    avoidMarker,
                    R.drawable.vec_map_arrow_do_not_enter,
                    null,
                    radiusCircle,
                    p));
        }
    }


    public final void showHourMarkers(List<LatLon> hourCoordsList) {
        // Add labels indicating hour of trip

        if (googleMap == null || hourCoordsList == null || hourCoordsList.size() <= 0) {
            return;
        }

        final int circleFillColor = ContextCompat.getColor(this, R.color.colorTextFaded);
        final int circleStrokeColor = ContextCompat.getColor(this, R.color.colorDivider);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        if (inflater == null) {
            return;
        }

        View markerLayout = inflater.inflate(
                R.layout.content_hour_marker,
                new android.widget.FrameLayout(this),
                false);


        TextView hourMarkerTextView = markerLayout.findViewById(R.id.hour_marker_text);



        IconGenerator iconFactory = new IconGenerator(this);
        iconFactory.setBackground(new ColorDrawable(Color.TRANSPARENT));
        iconFactory.setContentView(markerLayout);


        // When zoomed out, only every second hour marker is shown and the circles are hidden
        boolean showMarker = googleMap.getCameraPosition().zoom >= 5.4f;

        String labelDefault;
        String labelId;
        int hourCount = 0;

        // Hours are numbered from 1 in list order, so the first coordinate is labelled hour 1.
        for(LatLon p : hourCoordsList) {
            labelDefault = String.format(Locale.getDefault(),
                    "%d",
                    ++hourCount);

            labelId = getString(R.string.label_time_hours_no_space, labelDefault);

            // makeIcon renders whatever text the layout holds at that moment, so the text must be
            // set before the cache lookup can miss. One inflated layout is reused for every label.
            hourMarkerTextView.setText(labelId);

            // The suffix keeps hour-label keys apart from the numeric heading keys that share
            // markerIconCache.
            labelId += "_hourmarker";

            BitmapDescriptor labelDescriptor = markerIconCache.get(labelId);

            if (labelDescriptor == null) {
                labelDescriptor = BitmapDescriptorFactory.fromBitmap(iconFactory.makeIcon());
                markerIconCache.put(labelId, labelDescriptor);
            }

            // Create the marker using the layout
            Marker hourMarker = googleMap.addMarker(
                    new MarkerOptions()
                            .position(MapUtils.toLatLng(p))
                            .icon(labelDescriptor)
                            .anchor(0.5f, 0.5f)
                            .alpha(hourCount % 2 == 0 ? 0.90f : 0.91f)
                            .flat(false)
                            .draggable(false)
                            .zIndex(24)
                            .visible(circlesVisible && (showMarker || (hourCount % 2 == 0))));

            Circle radiusCircle;

            // Both branches add a zero-radius circle so every hour marker has one to toggle later.
            // They differ only in the starting visibility.
            if (showMarker) {
                radiusCircle = googleMap.addCircle(new CircleOptions()
                        .center(hourMarker.getPosition())
                        .radius(0)
                        .fillColor(circleFillColor)
                        .strokeColor(circleStrokeColor)
                        .strokeWidth(getResources().getDisplayMetrics().density * 1.0f)
                        .zIndex(9)
                        .visible(circlesVisible));
            } else {
                radiusCircle = googleMap.addCircle(new CircleOptions()
                        .center(hourMarker.getPosition())
                        .radius(0)
                        .fillColor(circleFillColor)
                        .strokeColor(circleStrokeColor)
                        .strokeWidth(getResources().getDisplayMetrics().density * 1.0f)
                        .zIndex(9)
                        .visible(false));
            }

            // Add to markers
            markerManager.put(hourMarker.getId(), new MapItem(
                           hourMarker,
                           R.drawable.vec_ic_stopwatch,
                           null,
                           radiusCircle,
                           p));


        }
    }


    /**
     * Display interesting points on the map, such as the start, via points, the destination and turns.
     * Draw marker(s) on map in the form of drawable resource etc.
     * @param points A list of Placemark.
     * @param destination The destination of the route.
     */
    public final void showRoutePoints(List<Placemark> points, TeltaVex destination) {

        if (googleMap == null) {
            return;
        }

        // The route panel is only updated while the location service is bound.
        if (locationBinder != null) {
            updateRoutePanel(destination);
        }

        @DrawableRes
        int iconRes;

        for(Placemark p : points) {

            Marker marker = null;

            // Determine type of marker
            switch (p.type) {
                // Hidden start marker
                case 8:

                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(MapUtils.toLatLng(p.position))
                            .draggable(false)

                            .alpha(0.9f)
                            .visible(false)
                            .icon(MapUtils.getMarkerDescriptor(
                                    MainActivity.this,
                                    R.drawable.vec_map_arrow_start,
                                    32, 32,
                                    null))
                            .anchor(0.5f, 1.0f)
                            .zIndex(100)
                            .flat(false));

                    iconRes = R.drawable.vec_map_arrow_start;
                    break;

                // These codes get the same hidden start marker as code 8.
                case 130000:
                case 130001:
                case 130002:
                case 130003:
                case 130004:
                case 130005:
                case 130006:
                case 130007:
                case 140000:
                case 140001:
                case 140002:
                case 140003:
                case 140004:
                case 140005:
                case 140006:
                case 140007:
                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(MapUtils.toLatLng(p.position))
                            .draggable(false)

                            .alpha(0.9f)
                            .visible(false)
                            .icon(MapUtils.getMarkerDescriptor(
                                    MainActivity.this,
                                    R.drawable.vec_map_arrow_start,
                                    32, 32,
                                    null))
                            .anchor(0.5f, 1.0f)
                            .zIndex(100)
                            .flat(false));

                    iconRes = R.drawable.vec_map_arrow_start;
                    break;

                // Via point
                case 12:
                    iconRes = R.drawable.vec_map_arrow_via;
                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(MapUtils.toLatLng(p.teltaVex == null ? p.position : p.teltaVex.position))
                            .draggable(false)

                            .alpha(0.9f)
                            .visible(true)
                            .icon(MapUtils.getMarkerDescriptor(
                                    MainActivity.this,
                                    R.drawable.vec_map_arrow_via,
                                    32, 32,
                                    null))
                            .anchor(0.5f, 1.0f)
                            .zIndex(50)
                            .flat(false));

                    // Connect the route point to the place with a dotted line
                    if (p.teltaVex != null) {

                        List<PatternItem> pattern = new ArrayList<>();
                        pattern.add(new Dot());
                        pattern.add(new Gap(12.0f));

                        // Draw the polyline of dots
                        PolylineOptions polylineOptions = new PolylineOptions()
                                .color(ContextCompat.getColor(this, R.color.colorAccentAlpha))
                                .width(getResources().getDisplayMetrics().density * 8.0f)
                                .geodesic(true)
                                .add(MapUtils.toLatLng(p.position))
                                .add(MapUtils.toLatLng(p.teltaVex.position))
                                .pattern(pattern);

                        // Connector lines go into polylines so drawRoute removes them.
                        polylines.add(googleMap.addPolyline(polylineOptions));
                    }

                    break;

                case 9:
                case 90000:
                case 90001:
                    // Only when this point equals the destination is the end marker placed here.
                    // Otherwise control falls through to the next group.
                    if (destination.position.equals(p.position)) {
                        iconRes = R.drawable.vec_map_arrow_end;
                        marker = googleMap.addMarker(new MarkerOptions()
                                .position(MapUtils.toLatLng(p.position))
                                .draggable(false)

                                .alpha(0.9f)
                                .visible(true)
                                .icon(MapUtils.getMarkerDescriptor(
                                        MainActivity.this,
                                        R.drawable.vec_map_arrow_end,
                                        32, 32,
                                        null))
                                .anchor(0.109375f, 0.96857f)
                                .zIndex(100)
                                .flat(false));

                        break;
                    }
                    // Not at the destination: mark the destination and connect it to this point

                case 90002:
                case 90003:
                case 90004:
                case 90005:
                case 90006:
                case 90007:
                case 90008:
                case 90009:
                case 90010:
                    // The end marker goes on the destination, not on this point. A dotted line
                    // then joins this point to its place.
                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(MapUtils.toLatLng(destination.position))
                            .draggable(false)

                            .alpha(0.9f)
                            .visible(true)
                            .icon(MapUtils.getMarkerDescriptor(
                                    MainActivity.this,
                                    R.drawable.vec_map_arrow_end,
                                    32, 32,
                                    null))
                            .anchor(0.109375f, 0.96857f)
                            .zIndex(100)
                            .flat(false));

                    List<PatternItem> pattern = new ArrayList<>();
                    pattern.add(new Dot());
                    pattern.add(new Gap(12.0f));

                    // Draw the polyline of dots
                    PolylineOptions polylineOptions = new PolylineOptions()
                            .color(ContextCompat.getColor(this, R.color.colorAccentAlpha))
                            .width(getResources().getDisplayMetrics().density * 8.0f)
                            .geodesic(true)
                            .add(MapUtils.toLatLng(p.position))
                            .add(MapUtils.toLatLng(p.teltaVex.position))
                            .pattern(pattern);

                    polylines.add(googleMap.addPolyline(polylineOptions));

                    iconRes = R.drawable.vec_map_arrow_end;
                    break;

                // Exit-style codes get a single turn marker registered with the exit icon.
                case 500:
                case 501:
                case 1000:
                    marker = createTurnMarker(MainActivity.this, p);
                    iconRes = R.drawable.exit;
                    break;

                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1007:
                case 1008:
                    marker = createTurnMarker(MainActivity.this, p);
                    iconRes = R.drawable.exit;
                    break;

                // Other codes register the turn marker here with the exit icon. They also add a
                // second, flat, hidden arrow marker that is registered with iconRes 0 after the
                // switch.
                default:
                    // Create and draw turn markers
                    final Marker turnMarker = createTurnMarker(MainActivity.this, p);

                    if (turnMarker != null) {
                        markerManager.put(turnMarker.getId(), new MapItem(
                                turnMarker,
                                R.drawable.exit,
                                null,
                                p));
                    }
                    iconRes = 0;

                    float initialHeading = p.initialHeading;
                    float finalHeading = p.finalHeading;

                    // The icon is cached per pair of unrotated headings
                    final String headingUniqueKey = Integer.toString(Float.floatToIntBits(initialHeading))
                            + Float.floatToIntBits(finalHeading);

                    BitmapDescriptor turnIconDescriptor = markerIconCache.get(headingUniqueKey);
                    if (turnIconDescriptor == null) {
                        // Draw the icon

                        @DrawableRes
                        int imageIdTail;

                        @DrawableRes
                        int imageIdTailOutline;

                        @DrawableRes
                        int imageIdHead;

                        @DrawableRes
                        int imageIdHeadOutline;

                        // Headings within 45-135 or 225-315 degrees use the 90 degree images,
                        // rotated back by 90 degrees
                        if (( (45.0f < initialHeading)
                                && (initialHeading <= 135.0f) )
                                || ( (225.0f < initialHeading)
                                && (initialHeading <= 315.0f)) ) {

                            initialHeading = GeoMath.normalizeAngle(initialHeading - 90.0f);
                            imageIdTailOutline = R.drawable.vec_map_arrow_tail_090_outline;
                            imageIdTail = R.drawable.vec_map_arrow_tail_090;
                        }

                        else {
                            imageIdTailOutline = R.drawable.vec_map_arrow_tail_000_outline;
                            imageIdTail = R.drawable.vec_map_arrow_tail_000;
                        }



                        if (( (45.0f < finalHeading)
                                && (finalHeading <= 135.0f) )
                                || ( (225.0f < finalHeading)
                                && (finalHeading <= 315.0f)) ) {

                            imageIdHeadOutline = R.drawable.vec_map_arrow_head_090_outline;
                            imageIdHead = R.drawable.vec_map_arrow_head_090;
                            finalHeading = GeoMath.normalizeAngle(finalHeading - 90.0f);
                        }

                        else {
                            imageIdHeadOutline = R.drawable.vec_map_arrow_head_000_outline;
                            imageIdHead = R.drawable.vec_map_arrow_head_000;
                        }

                        final Drawable arrowTailOutlineDrawable = MapUtils.getTintedDrawable(this, imageIdTailOutline, null);

                        if (arrowTailOutlineDrawable == null) {
                            // A missing drawable leaves the switch with marker still null, so no
                            // arrow marker is added for this point. The turn marker created above
                            // stays registered, and nothing is cached, so the next point with the
                            // same headings tries again.
                            break;
                        }

                        final Drawable arrowHeadOutlineDrawable = MapUtils.getTintedDrawable(this, imageIdHeadOutline, null);
                        if (arrowHeadOutlineDrawable == null) {
                            break;
                        }

                        final Drawable arrowTailDrawable = MapUtils.getTintedDrawable(this, imageIdTail, null);

                        if (arrowTailDrawable == null) {
                            break;
                        }

                        final Drawable arrowHeadDrawable = MapUtils.getTintedDrawable(this, imageIdHead, null);
                        if (arrowHeadDrawable == null) {
                            break;
                        }

                        final float density = getResources().getDisplayMetrics().density;

                        // 56dp square
                        final int width = Float.valueOf(density * 56.0f).intValue();
                        final int height = width;
                        final float pivot = 0.5f * width;

                        arrowTailOutlineDrawable.setBounds(0, 0, width, height);
                        arrowHeadOutlineDrawable.setBounds(0, 0, width, height);

                        arrowTailDrawable.setBounds(0, 0, width, height);
                        arrowHeadDrawable.setBounds(0, 0, width, height);

                        // Draw to bitmap
                        Bitmap resourceBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas resourceCanvas = new Canvas(resourceBitmap);

                        // Draw outlines
                        int count = resourceCanvas.save();
                        resourceCanvas.rotate(initialHeading, pivot, pivot);
                        arrowTailOutlineDrawable.draw(resourceCanvas);
                        resourceCanvas.restoreToCount(count);

                        count = resourceCanvas.save();
                        resourceCanvas.rotate(finalHeading, pivot, pivot);
                        arrowHeadOutlineDrawable.draw(resourceCanvas);
                        resourceCanvas.restoreToCount(count);

                        // Draw tail and head
                        count = resourceCanvas.save();
                        resourceCanvas.rotate(initialHeading, pivot, pivot);
                        arrowTailDrawable.draw(resourceCanvas);
                        resourceCanvas.restoreToCount(count);

                        count = resourceCanvas.save();
                        resourceCanvas.rotate(finalHeading, pivot, pivot);
                        arrowHeadDrawable.draw(resourceCanvas);
                        resourceCanvas.restoreToCount(count);

                        turnIconDescriptor = BitmapDescriptorFactory.fromBitmap(resourceBitmap);
                        markerIconCache.put(headingUniqueKey, turnIconDescriptor);
                    }

                    // Create a marker with the given drawable resource
                    marker = googleMap.addMarker(new MarkerOptions()
                            .position(MapUtils.toLatLng(p.position))
                            .draggable(false)

                            .icon(turnIconDescriptor)
                            .anchor(0.5f, 0.5f)
                            .alpha(0.8f)
                            .visible(false)
                            .flat(true));

                    break;
            }

            // Only points that produced a marker are registered, keyed by the marker id used for
            // click lookup.
            if (marker != null) {
                // Add to markers
                markerManager.put(marker.getId(), new MapItem(
                        marker,
                        iconRes,
                        null,
                        p));
            }

        }


        // Resetting lastZoom makes onCameraChange treat the camera as changed, so the
        // zoom-dependent visibility is applied to the markers just added, which start hidden.
        lastZoom = -1.0f;
        onCameraChange(googleMap.getCameraPosition());
    }



    // POLYLINES
    /**
     * Draw a polyline for the map. Specify a route via points.
     * @param points A list containing the points in the route.
     * @param breakPolylineIndex The point from which on the route is drawn dashed.
     * @param updateIcons Whether to clear the cached marker icons.
     */

    public final void drawRoute(List<LatLon> points, Integer breakPolylineIndex, boolean updateIcons) {

        if (googleMap != null) {

            // Remove current polylines
            if (routePolyline != null) {
                routePolyline.remove();
                routePolyline = null;
            }

            if (routePolyline2 != null) {
                routePolyline2.remove();
                routePolyline2 = null;
            }

            if (dashedPolyline != null) {
                dashedPolyline.remove();
                dashedPolyline = null;
            }

            // Clear all non-overview polylines
            for(Polyline line : polylines) {
                line.remove();
            }
            polylines.clear();

            // Clear markers
            markerManager.clear();

            // The cache outlives redraws unless asked. Hour labels and turn arrows are reused
            // across routes when updateIcons is false.
            if (updateIcons) {
                markerIconCache.clear();
            }

            // A null point list clears everything, including the overview line that
            // drawSecondaryRoute owns. Every other path leaves that line alone.
            if (points == null) {
                // Remove overview polyline
                if (alternatePolyline != null) {
                    alternatePolyline.remove();
                    alternatePolyline = null;
                }
                return;
            }

            boolean preferenceDrawMapTrafficOn = MapUtils
                    .getAppPreferences(this)
                    .getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);

            List<LatLng> listPoints = MapUtils.toLatLngList(points);

            // Create the polyline
            PolylineOptions directionPolyline = new PolylineOptions();



            directionPolyline.color(SettingsPrefs.getRouteColor(this));

            // Thicker with traffic on, so the traffic colours underneath stay visible. At density
            // 2, the width is 36 px with traffic and 28 px without.
            directionPolyline.width( (preferenceDrawMapTrafficOn
                    ? 18.0f : 14.0f)
                    * getResources().getDisplayMetrics().density);
            directionPolyline.geodesic(true);
            // zIndex 1 keeps the active route above the overview line at zIndex 0.
            directionPolyline.zIndex(1);

            directionPolyline.clickable(true);


            // Solid up to the break index, dashed and thinner from there on
            if (breakPolylineIndex != null) {
                try {
                    // subList's end is exclusive, so +1 keeps the break point in the solid part.
                    // The dashed part starts at the same index so the two lines share a vertex and
                    // leave no gap.
                    directionPolyline.addAll(listPoints.subList(0, breakPolylineIndex + 1));

                    List<PatternItem> pattern = new ArrayList<>();
                    pattern.add(new Dash(24.0f));
                    pattern.add(new Gap(12.0f));

                    PolylineOptions dashedPolylineOptions = new PolylineOptions()
                            .color(directionPolyline.getColor())
                            .width(directionPolyline.getWidth() / 2)
                            .geodesic(directionPolyline.isGeodesic())
                            .addAll(listPoints.subList(breakPolylineIndex, listPoints.size()))
                            .pattern(pattern);

                    // The dashed tail is kept in polylines, not dashedPolyline, so the loop over
                    // polylines removes it on the next call.
                    polylines.add(googleMap.addPolyline(dashedPolylineOptions));
                } catch (IndexOutOfBoundsException ex) {
                    directionPolyline.addAll(listPoints);
                }
            } else {
                directionPolyline.addAll(listPoints);
            }

            routePolyline = googleMap.addPolyline(directionPolyline);

        }
    }


    /**
     * Overview route polyline.
     * @param multiPoints The list containing the points to draw the route.
     * @param breakIndex Points from this index on are not drawn.
     */
    public final void drawSecondaryRoute(List<LatLon> multiPoints, Integer breakIndex) {

        if (googleMap != null) {
            // Remove current polyline
            if (alternatePolyline != null) {
                alternatePolyline.remove();
                alternatePolyline = null;
            }

            // The old overview line is removed first, so a null or single-point list leaves no
            // overview on the map.
            if (multiPoints == null || multiPoints.size() <= 1) {
                return;
            }

            boolean preferenceDrawMapTrafficOn = MapUtils
                    .getAppPreferences(this)
                    .getBoolean("PREFS_MAP_OPTIONS_TRAFFIC", false);

            List<LatLng> listPoints = MapUtils.toLatLngList(multiPoints);

            // Create the polyline
            PolylineOptions secondaryRoutePolyline = new PolylineOptions();
            secondaryRoutePolyline.color(ContextCompat.getColor(this, R.color.colorDarkerGrey));

            // Kept 4 dp narrower than the main route in both traffic modes.
            secondaryRoutePolyline.width( (preferenceDrawMapTrafficOn
                    ? 14.0f : 10.0f)
                    * getResources().getDisplayMetrics().density);

            secondaryRoutePolyline.geodesic(true);

            secondaryRoutePolyline.zIndex(0);

            secondaryRoutePolyline.clickable(true);

            if (breakIndex != null) {
                try {
                    // Unlike drawRoute, the end index is exclusive here, so the point at
                    // breakIndex itself is not drawn. An index larger than the list, or negative,
                    // falls back to the full list.
                    secondaryRoutePolyline.addAll(listPoints
                            .subList(0, breakIndex));
                } catch (IndexOutOfBoundsException ex) {
                    secondaryRoutePolyline.addAll(listPoints);
                }
            } else {
                secondaryRoutePolyline.addAll(listPoints);
            }

            alternatePolyline = googleMap.addPolyline(secondaryRoutePolyline);

        }
    }
}
