package app.map.overlay;

/**
 * Holds a shared zero constant at the end of the map fragment chain.
 */
public final class MapFragmentConstants extends WeatherLayerMapFragment {
    public static final int ZERO = 0;

    /**
     * Removes the weather markers along the route from the map, once the route is removed.
     */
    public void clearMarkers() {
        markers3.clear();
    }
}
