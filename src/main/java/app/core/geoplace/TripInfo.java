package app.core.geoplace;

/**
 * Trip figures shown by the route summary: the travel time in minutes.
 */
public final class TripInfo {
    /**
     * A double, so fractions of a minute are kept here and not rounded.
     */
    public final double travelMinutes;

    public TripInfo(final double travelMinutes) {
        this.travelMinutes = travelMinutes;
    }
}
