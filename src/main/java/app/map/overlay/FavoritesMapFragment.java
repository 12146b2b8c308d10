/*
 * Shows the user's favorite places as markers on the Google map for the area currently in view.
 * requestFavoritesInBounds sends the visible bounds to GeoPlacesJobIntentService as queued work,
 * and resultReceiver handles the service's result broadcast: it reads a count extra, copies the
 * service's static favorites cache under CACHE_LOCK, and adds markers and optional avoid circles
 * to favoriteMarkers. Markers already present are matched by place and kept rather than drawn
 * again. onResume schedules a first request through handler4 after 200 ms,
 * FavoritesCountLoaderCallbacks triggers further ones, and onDestroyView tears it all down.
 */
package app.map.overlay;

import android.content.BroadcastReceiver;
import androidx.core.app.JobIntentService;
import com.google.maps.android.ui.IconGenerator;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.loader.app.LoaderManager;
import androidx.fragment.app.FragmentActivity;
import androidx.core.content.ContextCompat;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.albetia.route_lib.model.LatLonBounds;
import com.albetia.smartbusroute4.R;
import com.albetia.smarttruckroute4.services.GeoPlacesJobIntentService;

import app.billing.RouteMapFragment;
import app.route.map.Favorite;
import app.route.map.MapItem;
import app.route.map.MapItemRegistry;
import app.route.map.MapUtils;
import app.settings.SettingsPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("NullableProblems")
public class FavoritesMapFragment extends RouteMapFragment
{
    private final static int ID_FAVORITES_RECEIVER = 5;

    /**
     * Main-thread handler for refreshRunnable; pending runs are removed in onPause, onResume and
     * onDestroyView, so at most one delayed refresh is queued at a time.
     */
    public final Handler handler4 = new Handler(Looper.getMainLooper());

    /**
     * When set, icons shrink from 32 to 24 pixels while zoom is below 15; onResume compares it
     * with the current setting and clears markers if it changed.
     */
    public boolean compactIcons;
    public GoogleMap map2;

    /**
     * requestFavoritesInBounds sends nothing unless this is true; onDestroyView sets it false.
     */
    public boolean active = false;
    public boolean showFavorites = false;

    /**
     * Zoom seen at the previous result broadcast, null until the first one; used to detect
     * crossing zoom 15, where markers switch between plain icons and name bubbles.
     */
    public Float lastZoom;

    /**
     * Markers keyed by marker id; cleared when favorites are hidden, zoom drops below 6.7, the
     * icon size setting changes or the view is destroyed.
     */
    public final MapItemRegistry favoriteMarkers = new MapItemRegistry();

    private static final double SELECTION_RADIUS_DEGREES = 0.0075;
    public final float radiusMeters;

    public int strokeColor;
    public int fillColor;

    /**
     * Converts the fixed degree offset to meters once: the distance from (0,0) to (0.0075,0.0075)
     * is the diagonal of a square of roughly 830 by 835 m at the equator, about 1.18 km, used as
     * the avoid circle radius when a favorite has none.
     */
    public FavoritesMapFragment() {
        float[] results = new float[1];
        Location.distanceBetween(0.0, 0.0, SELECTION_RADIUS_DEGREES, SELECTION_RADIUS_DEGREES, results);
        radiusMeters = results[0];
    }

    /**
     * Posted by onResume with a 200 ms delay; it only calls requestFavoritesInBounds, whose own
     * checks decide whether anything is sent.
     */
    public final Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run() {
            requestFavoritesInBounds(FavoritesMapFragment.this);
        }
    };

    public final BroadcastReceiver resultReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            FragmentActivity activity = getActivity();
            // With a finished activity or a released map there is nothing to draw on.
            if (MapUtils.isActivityFinished(activity) || map2 == null)
                return;

            final String action = intent.getAction();
            if (action == null)
                return;
            if ("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service".equals(action)) {
                // Only broadcasts carrying the in-bounds count are handled; lastZoom is updated
                // for each of them, whichever branch runs.
                if (intent.hasExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorites_in_bounds_count")) {
                    int countFavorites = intent.getIntExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.result_favorites_in_bounds_count", 0);

                    final CameraPosition cameraPosition = map2.getCameraPosition();
                    final float zoom = cameraPosition.zoom;

                    final SharedPreferences sharedPreferences = MapUtils.getAppPreferences(activity);
                    // Below zoom 6.7, or with POIs or favorites switched off, all markers are
                    // removed; zooming out from 8 to 6, for example, clears them on the next
                    // result.
                    if (!sharedPreferences.getBoolean("PREFS_MAP_OPTIONS_POIS", true) || !showFavorites || zoom < 6.7f) {
                        favoriteMarkers.clear();
                    }
                    else if (countFavorites == 0) {
                        // No favorites in view: nothing is added and only the registry's expiry
                        // runs.
                        favoriteMarkers.removeExpired();
                    }
                    else {

                        final Resources resources = activity.getResources();

                        final int size = 32;
                        // Example: with compactIcons on, zoom 12 gives 24 px icons; at zoom 15 or
                        // more icons stay 32 px.
                        final int iconSize = zoom < 15.0f && compactIcons ? size - 8 : size;

                        // true when the zoom crossed the level at which names are shown
                        boolean showNameText = (lastZoom != null
                            && lastZoom != zoom
                            && ((lastZoom < 15.0f && zoom >= 15.0f) || (lastZoom >= 15.0f && zoom < 15.0f)));

                        // Name bubbles are used at zoom 15 and above whichever way showNameText
                        // goes; going from lastZoom 14.5 to zoom 15.2 sets showNameText and turns
                        // bubbles on, and going from 15.2 back to 14.0 sets it and turns them off.
                        boolean useTextBubble = showNameText ? (zoom >= 15.0f) : (zoom >= 15.0f);

                        final View view;
                        final ImageView imageView;
                        final TextView textView;
                        IconGenerator builder = null;
                        // One inflated layout and IconGenerator are shared by every bubble in this
                        // pass: each use sets the image and text, then makeIcon draws the view
                        // into a new bitmap. Without an inflater, view stays null and plain icons
                        // are used.
                        if (useTextBubble) {
                            final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            if (inflater != null) {
                                view = inflater.inflate(R.layout.content_favorite_marker, new LinearLayout(activity), false);
                                imageView = (ImageView) view.findViewById(R.id.favorite_marker_image);
                                textView = (TextView) view.findViewById(R.id.favorite_marker_text);
                                builder = new IconGenerator(activity);
                                builder.setBackground(new ColorDrawable(Color.TRANSPARENT));
                                builder.setContentView(view);
                            }
                            else {
                                view = null;
                                imageView = null;
                                textView = null;
                            }
                        }
                        else {
                            view = null;
                            imageView = null;
                            textView = null;
                        }
                        // After zoom crosses 15, existing markers are not added again, so their
                        // icons are redrawn here to match the new zoom.
                        if (showNameText) {
                            for (final MapItem mapItem : favoriteMarkers.values()) {
                                BitmapDescriptor descriptor = null;
                                // A bubble is only made at zoom 15 or more, with a view and a
                                // known place; otherwise, or when rendering throws, the plain icon
                                // below is used.
                                if (zoom >= 15.0f && view != null && mapItem.getPlace() != null) {
                                    imageView.setImageDrawable(MapUtils.getTintedDrawable(activity, mapItem.index, mapItem.groupId));
                                    textView.setText(mapItem.getPlace().getName());
                                    try {
                                        //noinspection ConstantConditions
                                        descriptor = BitmapDescriptorFactory.fromBitmap(builder.makeIcon());
                                    }
                                    catch (Exception ignored) {
                                    }
                                }
                                if (descriptor == null) {
                                    descriptor = MapUtils.getMarkerDescriptor(activity, mapItem.index, iconSize, iconSize, mapItem.groupId);
                                }
                                mapItem.marker.setIcon(descriptor);
                            }
                        }

                        List<GeoPlacesJobIntentService.PlaceFavorite> result;
                        // The shared cache is copied while CACHE_LOCK is held and iterated
                        // afterwards, so the lock is not held while markers are built; a null
                        // cache counts as an empty list.
                        synchronized (GeoPlacesJobIntentService.CACHE_LOCK) {
                            result = Collections.unmodifiableList(GeoPlacesJobIntentService.cachedFavoritesInBounds == null ? new ArrayList<GeoPlacesJobIntentService.PlaceFavorite>() : new ArrayList<GeoPlacesJobIntentService.PlaceFavorite>(GeoPlacesJobIntentService.cachedFavoritesInBounds));
                        }
                        for (final GeoPlacesJobIntentService.PlaceFavorite geoResult : result) {
                            // look for an existing favorite marker of this place
                            MapItem mapItem = null;
                            for (final MapItem item : favoriteMarkers.values()) {
                                if (item.kind == 2 && geoResult.place.equals(item.data)) {
                                    // A favorite still in view gets one more tick, capped at 5,
                                    // and keeps its marker instead of being drawn again.
                                    if (++item.remainingTicks > 5)
                                        item.remainingTicks = 5;
                                    mapItem = item;
                                    break;
                                }
                            }
                            // New place: the icon resource and tint come from the favorite when
                            // there is one, otherwise the default favorite icon is used untinted.
                            if (mapItem == null) {
                                int resourceId = R.drawable.ic_local_favorite_black_24dp;
                                Favorite favorite = geoResult.favorite;
                                Integer drawableColor = null;
                                boolean drawCircle = false;
                                if (favorite != null) {
                                    drawableColor = favorite.drawableColor;
                                    // Black is treated as no tint.
                                    if (drawableColor == Color.BLACK)
                                        drawableColor = null;
                                    // getIdentifier with null type and package needs a fully
                                    // qualified resource name; 0 means not found and falls back to
                                    // the default icon.
                                    resourceId = resources.getIdentifier(geoResult.favorite.drawableUri, null, null);
                                    if (resourceId == 0)
                                        resourceId = R.drawable.ic_local_favorite_black_24dp;
                                    // Favorites marked avoid also get a circle drawn around the
                                    // marker.
                                    drawCircle = geoResult.favorite.avoid;
                                }
                                final LatLng latLng = MapUtils.toLatLng(geoResult.place.position);
                                final Marker marker;
                                BitmapDescriptor descriptor = null;
                                try {
                                    // Below zoom 15, or without an inflated view, the marker gets
                                    // a plain icon of iconSize; otherwise it gets a name bubble.
                                    if (zoom < 15.0f || view == null) {
                                        descriptor = MapUtils.getMarkerDescriptor(activity, resourceId, iconSize, iconSize, drawableColor);
                                    }
                                    else {
                                        imageView.setImageDrawable(MapUtils.getTintedDrawable(activity, resourceId, drawableColor));
                                        textView.setText(geoResult.place.getName());
                                        //noinspection ConstantConditions
                                        descriptor = BitmapDescriptorFactory.fromBitmap(builder.makeIcon());
                                    }
                                }
                                catch (RuntimeException ignored) {
                                }
                                // If no icon could be made, no marker is added, and the place gets
                                // another attempt on a later result that still contains it.
                                if (descriptor != null) {
                                    // zIndex 20 keeps markers above the avoid circles at zIndex 9;
                                    // anchor 0.5,0.5 centres the icon on the position.
                                    marker = map2.addMarker(new MarkerOptions().position(latLng)
                                        .draggable(false).alpha(0.9f).icon(descriptor).anchor(0.5f, 0.5f).flat(false).zIndex(20)
                                        .visible(true));
                                    if (drawCircle) {
                                        double avoidRadius = geoResult.favorite.avoidRadius;
                                        // A radius of -1 or any other negative value falls back to
                                        // radiusMeters, about 1.18 km; a radius of 250 stays 250
                                        // m.
                                        if (avoidRadius == -1.0 || avoidRadius < 0.0) {
                                            avoidRadius = radiusMeters;
                                        }
                                        // Stroke width is one density-independent pixel, for
                                        // example 3 px on a density 3.0 screen.
                                        CircleOptions circleOptions = (new CircleOptions())
                                            .center(latLng)
                                            .radius(avoidRadius)
                                            .fillColor(fillColor)
                                            .strokeColor(strokeColor)
                                            .strokeWidth(activity.getResources().getDisplayMetrics().density * 1.0f)
                                            .zIndex(9)
                                            .visible(true);
                                        Circle circle = map2.addCircle(circleOptions);
                                        mapItem = new MapItem(marker, resourceId, drawableColor, circle, geoResult.place);
                                    }
                                    else {
                                        mapItem = new MapItem(marker, resourceId, drawableColor, geoResult.place);
                                    }
                                    // Keyed by marker id; later results find the item by its place
                                    // in the matching loop above.
                                    favoriteMarkers.put(marker.getId(), mapItem);
                                }
                            }
                        }
                        // Called once every place of this result is processed, after the items
                        // still in view have had their ticks raised.
                        favoriteMarkers.removeExpired();
                    }
                    // Stored for the next broadcast's zoom-crossing test.
                    lastZoom = zoom;
                }
            }
        }
    };

    /**
     * Sends the visible bounds to GeoPlacesJobIntentService as queued work; results come back
     * through resultReceiver. Returns without sending when the activity is finished, the map is
     * gone, the fragment is inactive, favorites are hidden, or the bounds or context are null.
     */
    public static void requestFavoritesInBounds(final FavoritesMapFragment fragment)
    {
        final FragmentActivity activity = fragment.getActivity();
        if (MapUtils.isActivityFinished(activity) || fragment.map2 == null || !fragment.active || !fragment.showFavorites)
            return;
        try {
            LatLngBounds bounds = fragment.getVisibleBounds();
            if (bounds == null)
                return;
            LatLonBounds latLonBounds = MapUtils.toLatLonBounds(bounds);

            Context context = fragment.getContext();
            if (context == null)
                return;

            Object lock = GeoPlacesJobIntentService.CACHE_LOCK;
            Context applicationContext = context.getApplicationContext();
            // The application context is used so the queued work does not hold on to the activity.
            Intent intent = new Intent(applicationContext, GeoPlacesJobIntentService.class);
            intent.setAction("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.action.query_in_bounds");
            intent.putExtra("com.albetia.smartbusroute4.services.broadcast.geoplaces_intent_service.extra.param_latlonbounds", latLonBounds);
            // The same fixed job id is used for every request, as JobIntentService requires for
            // one service class, so all requests go through one work queue.
            JobIntentService.enqueueWork(applicationContext, GeoPlacesJobIntentService.class, 2147475647, intent);
        }
        catch (RuntimeRemoteException ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        // Circle colors and the icon size setting are read once on attach; compactIcons is checked
        // again in onResume.
        fillColor = ContextCompat.getColor(context, R.color.colorAvoidFill);
        strokeColor = ContextCompat.getColor(context, R.color.colorAvoidStroke);
        super.onAttach(context);
        compactIcons = SettingsPrefs.isSmallPoiIcons(context);
    }

    @Override
    public void onDestroyView()
    {
        // The loader is destroyed and active cleared first, so neither a loader result nor a
        // pending refresh can send a new request once teardown begins.
        LoaderManager.getInstance(this).destroyLoader(ID_FAVORITES_RECEIVER);
        active = false;
        handler4.removeCallbacks(refreshRunnable);
        favoriteMarkers.clear();
        if (map2 != null)
            map2 = null;
        // Unregistering stops resultReceiver for a view that no longer exists; its handler would
        // also return early now, because map2 is null.
        Context context = getContext();
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Keeps a refresh scheduled by onResume from running while the fragment is paused.
        handler4.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Context context = getContext();
        if (context == null)
            return;

        // Defaults to true; if the stored preference is not a boolean, the ClassCastException is
        // swallowed and true is kept. Favorites show only when both this and the POI option are
        // on.
        showFavorites = true;
        try {
            showFavorites = MapUtils.getAppPreferences(context).getBoolean("PREFS_SHOW_FAVORITES", true);
        }
        catch (ClassCastException ignored) {
        }
        showFavorites = showFavorites && MapUtils.getAppPreferences(context).getBoolean("PREFS_MAP_OPTIONS_POIS", true);
        if (!showFavorites) {
            favoriteMarkers.clear();
        }
        // A changed icon size setting clears all markers, so the next result rebuilds them at the
        // new size.
        if (compactIcons != SettingsPrefs.isSmallPoiIcons(context)) {
            compactIcons = SettingsPrefs.isSmallPoiIcons(context);
            favoriteMarkers.clear();
        }
        // Any pending refresh is removed first, so repeated resumes schedule only one request, 200
        // ms later.
        handler4.removeCallbacks(refreshRunnable);
        handler4.postDelayed(refreshRunnable, 200);
    }

}
