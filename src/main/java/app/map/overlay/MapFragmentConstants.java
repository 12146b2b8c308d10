package app.map.overlay;

/**
 * Holds a shared zero constant at the end of the map fragment chain.
 */
public final class MapFragmentConstants extends WeatherLayerMapFragment {
    public static final int ZERO = 0;
}
