package app.route.map;

import java.util.concurrent.TimeUnit;

/**
 * zoomAdjustInterval is in milliseconds, so its 10 seconds gives 10000.
 */
public final class MapDefaults {

    /**
     * After a camera update (a manual zoom), the follow camera keeps that zoom this long before it
     * adjusts the zoom to the speed again.
     */
    public static final long zoomAdjustInterval = TimeUnit.SECONDS.toMillis(10);
}
