// Stand-in for the Google Maps SDK's CameraUpdateFactory (Google Play services is not on this
// machine): camera changes computed with the Web-Mercator math of Projection.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition.Builder(map.getCameraPosition()).target(target).build();
            }
        };
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                CameraPosition camera = map.getCameraPosition();
                return new CameraPosition.Builder(camera).zoom(camera.zoom - 1).build();
            }
        };
    }

    /** Fits the bounds into the map's own size less the padding; the map must be laid out. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                // Only the given padding is taken off here, and the box is centred in the whole
                // view; a Google map also fits it inside the padding set by setPadding.
                int width = map.view.getWidth();
                int height = map.view.getHeight();
                if (width == 0 || height == 0) {
                    throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. Most likely, layout has not yet occured for the map view.  Either wait until layout has occurred or use newLatLngBounds(LatLngBounds, int, int, int) which allows you to specify the map's dimensions.");
                }
                return fit(map, bounds, width, height, padding);
            }
        };
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return fit(map, bounds, width, height, padding);
            }
        };
    }

    /** The highest zoom at which the box fits width by height less padding, north up. */
    static CameraPosition fit(GoogleMap map, LatLngBounds bounds, int width, int height, int padding) {
        double[] sw = Projection.toWorld(bounds.southwest);
        double[] ne = Projection.toWorld(bounds.northeast);
        double spanX = ne[0] - sw[0];
        if (spanX < 0) spanX += 1;
        double spanY = sw[1] - ne[1];
        double zoom0 = Projection.worldSize(map.density, 0);
        double fitX = spanX == 0 ? Double.MAX_VALUE : Math.max(1, width - 2 * padding) / (spanX * zoom0);
        double fitY = spanY == 0 ? Double.MAX_VALUE : Math.max(1, height - 2 * padding) / (spanY * zoom0);
        double zoom = Math.log(Math.min(fitX, fitY)) / Math.log(2);
        zoom = Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, zoom));
        double x = sw[0] + spanX / 2;
        if (x >= 1) x -= 1;
        LatLng center = Projection.fromWorld(x, (sw[1] + ne[1]) / 2);
        return new CameraPosition(center, (float) zoom, 0f, 0f);
    }
}
